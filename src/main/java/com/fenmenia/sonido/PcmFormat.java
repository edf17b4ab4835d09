package com.fenmenia.sonido;

/**
 * Cómo vienen las muestras: codificación, frecuencia, bits, canales, bytes por
 * cuadro y orden de los bytes.
 */
public record PcmFormat(PcmEncoding encoding, float sampleRate, int bitsPerSample, int channels,
                        int frameBytes, float frameRate, boolean bigEndian) {

    /** Las codificaciones que se saben leer o sacar. */
    public enum PcmEncoding {
        /** Entero de 8 bits sin signo. */
        PCM_8,
        /** Entero con signo; el ancho lo dice {@code bitsPerSample}. */
        PCM_16,
        /** Coma flotante de 32 o 64 bits. */
        FLOAT,
        /** A-law de 8 bits. */
        ALAW,
        /** μ-law de 8 bits. */
        MULAW
    }

    /**
     * PCM entero: con signo es {@link PcmEncoding#PCM_16}, sin signo {@link PcmEncoding#PCM_8};
     * los cuadros son de canales × bits / 8 bytes, uno por muestra.
     */
    public PcmFormat(float sampleRate, int bitsPerSample, int channels, boolean signed, boolean bigEndian) {
        this(signed ? PcmEncoding.PCM_16 : PcmEncoding.PCM_8, sampleRate, bitsPerSample, channels,
                channels * ((bitsPerSample + 7) / 8), sampleRate, bigEndian);
    }
}
