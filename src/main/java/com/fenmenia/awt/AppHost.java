package com.fenmenia.awt;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;

import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.event.MouseEvent;
import com.fenmenia.awt.event.MouseWheelEvent;
import com.fenmenia.awt.event.WindowEvent;

import java.util.concurrent.CountDownLatch;

/**
 * Enlace estático con la actividad de Android: superficie de dibujo, densidad, envío de eventos
 * de entrada y ejecución en el hilo de la interfaz.
 */
public final class AppHost {

    /** Componente que recibe los eventos de entrada. */
    public static volatile Component inputListener;

    /** Actividad anfitriona; {@code null} si no hay ninguna. */
    public static volatile Activity activity;

    /** Superficie de dibujo. */
    public static volatile CanvasSurface canvasSurface;

    /** Destino de los eventos de ventana. */
    public static volatile Widget screen;

    /** Factor entre píxeles del dispositivo y coordenadas lógicas. */
    public static volatile float density = 1.0f;

    private AppHost() {
    }

    /**
     * Alto de la superficie en coordenadas lógicas, al menos 1; 0 sin superficie.
     */
    public static int getCanvasHeight() {
        // The volatile field is read once into a local, so the null check and the use see the same
        // surface.
        CanvasSurface cs = canvasSurface;
        if (cs == null) return 0;
        // Example: 1080 pixels at density 2.625 gives 411. The max keeps a very small surface from
        // reporting 0.
        return Math.max(1, (int) Math.floor(cs.alto() / density));
    }

    /**
     * Ancho de la superficie en coordenadas lógicas, al menos 1; 0 sin superficie.
     */
    public static int getCanvasWidth() {
        CanvasSurface cs = canvasSurface;
        if (cs == null) return 0;
        return Math.max(1, (int) Math.floor(cs.ancho() / density));
    }

    /** Envía a {@link #screen} el evento de ventana 201. */
    public static void shutdown() {
        Widget s = screen;
        // Nothing is sent when no screen is set.
        if (s != null) s.queueEvent(new WindowEvent(s, 201));
    }

    /**
     * Ejecuta la tarea en el hilo de la interfaz; sin actividad, la ejecuta directamente.
     *
     * @param action Tarea a ejecutar
     */
    public static void runOnUiThread(Runnable action) {
        Activity current = activity;
        // Without an activity, the task runs on the caller's thread before this method returns.
        if (current == null) { action.run(); return; }
        current.runOnUiThread(action);
    }

    /** Envía a {@link #screen} el evento de ganancia (207) o pérdida (208) del foco. */
    public static void postFocusChange(boolean gained) {
        Widget s = screen;
        if (s == null) return;
        int id = gained ? 207 : 208;
        s.queueEvent(new WindowEvent(s, id));
    }

    /** Envía un evento de tecla escrita (400). */
    public static void postKeyTyped(char keyChar) {
        Component c = inputListener;
        // Typed events carry only the character, with the key code and modifiers set to 0.
        if (c != null) c.dispatchEvent(new KeyEvent2(c, 400,
                System.currentTimeMillis(), 0, 0, keyChar));
    }

    /** Envía un evento de ratón con las coordenadas pasadas a unidades lógicas. */
    public static void postPointerButton(int id, float xPx, float yPx, int androidButton) {
        Component c = inputListener;
        if (c == null) return;
        int modifiers = 0;
        // Only ids 506 and 501 get a button modifier: 4096 for Android button 3 and 1024 for any
        // other button.
        if (id == 506 || id == 501) {
            modifiers = androidButton == 3 ? 4096 : 1024;
        }
        // Coordinates are divided by density and truncated toward zero. Example: 301 px at density
        // 2 gives 150.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers,
                (int) (xPx / density), (int) (yPx / density),
                1, false, androidButton));
    }

    /**
     * Envía un evento de rueda con las coordenadas pasadas a unidades lógicas.
     */
    public static void postScroll(float xPx, float yPx, double units) {
        Component c = inputListener;
        if (c != null) c.dispatchEvent(new MouseWheelEvent(c, System.currentTimeMillis(), 0,
                (int) (xPx / density), (int) (yPx / density), units));
    }

    /** Envía un evento de tecla pulsada (401) o soltada (402). */
    public static void postKeyEvent(boolean press, int code, char keyChar, int modifiers) {
        Component c = inputListener;
        if (c != null) c.dispatchEvent(new KeyEvent2(c,
                press ? 401 : 402,
                System.currentTimeMillis(), modifiers, code, keyChar));
    }

    /**
     * Como {@link #runOnUiThread(Runnable)}, pero espera a que la tarea termine. Sin actividad o
     * si ya se está en el hilo principal, la ejecuta directamente.
     *
     * @param r tarea a ejecutar
     * @throws InterruptedException si se interrumpe la espera
     */
    public static void runOnUiThreadAndWait(Runnable r) throws InterruptedException {
        Activity current = activity;
        // On the main thread the task runs inline, so the main thread never waits on the latch.
        if (current == null || Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        current.runOnUiThread(() -> {
            // Counting down in finally releases the waiting thread even if the task throws. The
            // exception stays on the UI thread and is not passed to the caller.
            try { r.run(); }
            finally { latch.countDown(); }
        });
        // This wait has no timeout, and only completion of the task or an interruption ends it.
        latch.await();
    }


    /**
     * Superficie sobre la que se dibuja.
     */
    public interface CanvasSurface {

        /** Ancho en píxeles del dispositivo. */
        int ancho();

        /** Alto en píxeles del dispositivo. */
        int alto();

        /** Pide un {@link Canvas} para dibujar. */
        Canvas pedir();

        /** Muestra el {@link Canvas} dibujado. */
        void mostrar(Canvas canvas);

        /** Frecuencia de refresco. */
        float hz();

    }

}
