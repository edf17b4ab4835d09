package com.fenmenia.motor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screen Actividad draws on when it runs under Robolectric, whose own SurfaceHolder gives no
 * canvas: lockCanvas hands out a canvas over a Bitmap, and unlockCanvasAndPost keeps a copy of
 * the posted frame.
 */
final class PantallaDePrueba implements SurfaceHolder {
    final int ancho, alto;
    private final Bitmap lienzo;
    private Bitmap mostrado;
    int cuadros;

    PantallaDePrueba(int ancho, int alto) {
        this.ancho = ancho;
        this.alto = alto;
        lienzo = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
    }

    /** Starts Actividad and hands it this screen: from here on the engine runs on its thread. */
    Actividad arrancar() {
        Actividad actividad = Robolectric.buildActivity(Actividad.class).setup().get();
        vista(actividad).layout(0, 0, ancho, alto);
        actividad.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, ancho, alto);
        return actividad;
    }

    /** Lets the main looper run what the engine posted to it, for about ms milliseconds. */
    static void esperar(long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < fin);
    }

    static SurfaceView vista(Actividad actividad) {
        return (SurfaceView) ((ViewGroup) actividad.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The last frame posted, or null before the first one. */
    synchronized Bitmap ultimoCuadro() {
        return mostrado == null ? null : mostrado.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override public Canvas lockCanvas() { return new Canvas(lienzo); }
    @Override public Canvas lockCanvas(Rect sucio) { return lockCanvas(); }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        mostrado = lienzo.copy(Bitmap.Config.ARGB_8888, false);
        cuadros++;
    }

    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Surface getSurface() { return null; }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, ancho, alto); }
}
