package com.fenmenia.sonido;

/**
 * No se pudo abrir la salida de audio; el mensaje dice por qué.
 */
public class AudioOutputException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Con el porqué. */
    public AudioOutputException(String message) {
        super(message);
    }
}
