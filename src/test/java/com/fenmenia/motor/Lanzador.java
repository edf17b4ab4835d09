package com.fenmenia.motor;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Runs the program in its host: Actividad under Robolectric on a 1280x720 screen. Not part of the
 * default test run; the README gives the command and the properties it reads. Frames go to
 * target/lanzador/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Lanzador {

    @Test
    public void correr() throws Exception {
        int segundos = Integer.getInteger("lanzador.segundos", 10);
        // Inputs at whole or fractional seconds, e.g. "2.5:toque:640,360 4:tecla:66 5:mantener:21,3" (frame
        // pixels, Android key codes).
        String[] entradas = System.getProperty("lanzador.entrada", "").trim().split("\\s+");
        boolean[] hechas = new boolean[entradas.length];
        boolean[] soltadas = new boolean[entradas.length];
        File carpeta = new File("target/lanzador");
        carpeta.mkdirs();
        // lanzador.teclado: a device without a touchscreen, played with keys and gamepads.
        if (Boolean.getBoolean("lanzador.teclado")) shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.touchscreen", false);
        PantallaDePrueba pantalla = new PantallaDePrueba(1280, 720);
        List<Bitmap> vistos = new ArrayList<>();
        Actividad actividad = pantalla.arrancar();
        SurfaceView vista = PantallaDePrueba.vista(actividad);
        long inicio = System.currentTimeMillis();
        for (int s = 1; s <= segundos; s++) {
            while (System.currentTimeMillis() - inicio < s * 1000L) {
                PantallaDePrueba.esperar(20);
                double ahora = (System.currentTimeMillis() - inicio) / 1000.0;
                for (int i = 0; i < entradas.length; i++) {
                    String[] e = entradas[i].split(":");
                    if (e.length == 3 && !hechas[i] && Double.parseDouble(e[0]) <= ahora) {
                        hechas[i] = true;
                        entregar(actividad, vista, e[1], e[2]);
                    }
                    // "mantener:code,seconds" holds a key down for that long.
                    if (e.length == 3 && e[1].equals("mantener")) {
                        String[] cs = e[2].split(",");
                        double desde = Double.parseDouble(e[0]), hasta = desde + Double.parseDouble(cs[1]);
                        long t = SystemClock.uptimeMillis();
                        if (hechas[i] && !soltadas[i] && ahora >= hasta) {
                            soltadas[i] = true;
                            actividad.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, Integer.parseInt(cs[0]), 0));
                        }
                    }
                }
            }
            vistos.add(pantalla.ultimoCuadro());
        }
        Bitmap ultimo = pantalla.ultimoCuadro();
        int cuadros = pantalla.cuadros;
        // The PNGs are written after the run: on a busy machine each takes seconds, and the inputs
        // due in the meantime would never be sent.
        for (int s = 1; s <= segundos; s++) guardar(vistos.get(s - 1), new File(carpeta, String.format("cuadro-%02d.png", s)));
        guardar(ultimo, new File(carpeta, "ultimo.png"));
        System.out.println("lanzador: " + cuadros + " cuadros en " + segundos + " s, en " + carpeta);
        // The package installer has no screen here: the sessions handed to it and its answers are printed.
        for (PackageInstaller.SessionInfo sesion : actividad.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("lanzador: sesión " + sesion.getSessionId() + " del instalador para " + sesion.getAppPackageName());
        }
        for (Intent i; (i = Shadows.shadowOf(actividad.getApplication()).getNextStartedActivity()) != null; ) {
            if (UpdateManager.installAction.equals(i.getAction())) {
                System.out.println("lanzador: el instalador responde a " + i.getComponent().getClassName());
            }
        }
    }

    private static void entregar(Actividad actividad, SurfaceView vista, String tipo, String valor) {
        long t = SystemClock.uptimeMillis();
        if (tipo.equals("toque")) {
            String[] xy = valor.split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            vista.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            vista.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        } else if (tipo.equals("arrastre")) {
            // A finger dragged from x,y by dy pixels in ten steps, then lifted.
            String[] v = valor.split(",");
            float x = Float.parseFloat(v[0]), y = Float.parseFloat(v[1]), dy = Float.parseFloat(v[2]);
            vista.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) vista.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            vista.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        } else if (tipo.equals("mantener")) {
            actividad.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, Integer.parseInt(valor.split(",")[0]), 0));
        } else if (tipo.equals("tecla")) {
            int codigo = Integer.parseInt(valor);
            actividad.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, codigo, 0));
            actividad.dispatchKeyEvent(new KeyEvent(t, t + 60, KeyEvent.ACTION_UP, codigo, 0));
        }
    }

    private static void guardar(Bitmap cuadro, File archivo) throws Exception {
        if (cuadro == null) return;
        try (OutputStream out = new FileOutputStream(archivo)) {
            cuadro.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
