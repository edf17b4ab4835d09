package com.fenmenia.motor;

import com.fenmenia.awt.AppHost;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Los controles táctiles vistos desde los dedos: qué dedo tiene cada control. Cada toque se
 * prueba contra lo que {@link LayoutSettings} dibujó en el último cuadro; un dedo que cae en un
 * control queda de ese control hasta que se levanta. Las coordenadas son las de la pantalla
 * lógica (las del dibujo).
 */
final class TouchSupport {

    /** La pantalla se toca: el programa corre en un aparato con pantalla táctil. */
    static final boolean ENABLED = AppHost.activity != null
            && AppHost.activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen");

    /** Dedo → control ("palo", "patear", "ajustes"...). */
    private static final Map<Integer, String> owners = new HashMap<>();
    /** Los botones tocados, en orden, para el cuadro. */
    private static final ConcurrentLinkedQueue<String> taps = new ConcurrentLinkedQueue<>();

    private TouchSupport() {
    }

    /** Un dedo se apoyó: true si cayó en un control, que se queda con él. */
    static synchronized boolean isPointInside(int pointerId, float x, float y) {
        if (LayoutSettings.grabAt(pointerId, x, y)) {
            owners.put(pointerId, "palo");
            return true;
        }
        String button = LayoutSettings.buttonAt(x, y);
        if (button == null) return false;
        owners.put(pointerId, button);
        // The kick is held while the finger stays; every other button acts on the touch.
        if (!button.equals("patear")) taps.add(button);
        return true;
    }

    /** Un dedo se movió: true si es de un control; el palo lo sigue. */
    static synchronized boolean isPointOver(int pointerId, float x, float y) {
        String owner = owners.get(pointerId);
        if (owner == null) return false;
        if (owner.equals("palo")) LayoutSettings.grabAt(pointerId, x, y);
        return true;
    }

    /** Un dedo se levantó: true si era de un control, que lo suelta. */
    static synchronized boolean isEnabled(int pointerId) {
        String owner = owners.remove(pointerId);
        if ("palo".equals(owner)) LayoutSettings.clearTouch();
        return owner != null;
    }

    /** Suelta todos los controles. */
    static synchronized void clearState() {
        owners.clear();
        LayoutSettings.clearTouch();
    }

    /** El próximo botón tocado, o null. */
    static String nextTap() {
        return taps.poll();
    }

    /** Lo que piden el palo y la X, con los bits de los mandos (1 arriba, 2 abajo, 4 izquierda, 8 derecha, 0x10 patear). */
    static synchronized int inputMask() {
        float[] knob = LayoutSettings.knob();
        return GamepadPoller.buildInputMask(knob[0], knob[1], false, false, false, false,
                owners.containsValue("patear"), false);
    }
}
