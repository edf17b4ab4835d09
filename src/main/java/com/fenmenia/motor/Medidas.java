package com.fenmenia.motor;

/**
 * Medidas que el motor publica para la actividad.
 */
final class Medidas {

    private Medidas() {
    }

    /**
     * Borde del campo de texto activo, en píxeles del cuadro (y lógica × densidad); negativo si no
     * se está escribiendo.
     */
    static volatile int yDelTexto = -1;
}
