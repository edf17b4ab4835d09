package com.fenmenia.sonido;

/**
 * El WAV no se pudo leer; el mensaje dice por qué.
 */
public class WavFormatException extends Exception {

    /**
     * Serialization id. The class keeps no state beyond the message.
     */
    private static final long serialVersionUID = 1L;

    /** Sin mensaje. */
    public WavFormatException() {
    }

    /** Con el porqué del rechazo. */
    public WavFormatException(String message) {
        super(message);
    }
}
