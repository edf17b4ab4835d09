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
    boolean isPointInside(int pointerId, float x, float y) {
        float density = AppHost.density;
        return density > 0 && TouchSupport.isPointInside(pointerId, x / density, y / density);
    }

    boolean isPointOver(int pointerId, float x, float y) {
        float density = AppHost.density;
        return density > 0 && TouchSupport.isPointOver(pointerId, x / density, y / density);
    }

    boolean isEnabled(int pointerId) {
        return TouchSupport.isEnabled(pointerId);
    }

    void clearState() {
        TouchSupport.clearState();
    }

}
