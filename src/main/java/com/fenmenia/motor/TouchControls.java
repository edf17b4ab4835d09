package com.fenmenia.motor;

import com.fenmenia.awt.AppHost;

/**
 * Pasa los toques a {@link TouchSupport}, con las coordenadas divididas por
 * la densidad de pantalla.
 */
final class TouchControls {

    /**
     * Coordinates are divided by AppHost.density. A non-positive density returns false without
     * asking TouchSupport.
     */
    boolean apretar(int pointerId, float x, float y) {
        float density = AppHost.density;
        return density > 0 && TouchSupport.isPointInside(pointerId, x / density, y / density);
    }

    boolean mover(int pointerId, float x, float y) {
        float density = AppHost.density;
        return density > 0 && TouchSupport.isPointOver(pointerId, x / density, y / density);
    }

    boolean soltar(int pointerId) {
        return TouchSupport.isEnabled(pointerId);
    }

    void soltarTodos() {
        TouchSupport.clearState();
    }

}
