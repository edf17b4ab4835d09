package com.fenmenia.motor;

/**
 * Textos de la interfaz según el idioma elegido. El programa trae sus textos en castellano y es
 * el único idioma que hay, así que cada texto vuelve tal cual.
 */
final class Translator {

    /** Idiomas que se pueden elegir, en el mismo orden que {@link #CODES}. */
    static final String[] NAMES = {"Español"};
    /** Código de cada idioma, el que se guarda en "nh_idioma". */
    static final String[] CODES = {"es"};

    private Translator() {
    }

    /** Índice en {@link #NAMES} del idioma en uso. */
    static int currentIndex() {
        return 0;
    }

    /** El texto en el idioma en uso; null vuelve null. */
    static String translate(String text) {
        return text;
    }
}
