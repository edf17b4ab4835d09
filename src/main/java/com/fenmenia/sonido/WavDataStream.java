package com.fenmenia.sonido;

import java.io.IOException;
import java.io.InputStream;

/**
 * Las muestras de un sonido, con su formato. Entrega a lo sumo
 * {@code frameLength} cuadros y después da fin de flujo.
 */
public final class WavDataStream extends InputStream {

    private final InputStream in;
    private final PcmFormat format;
    /** Bytes que quedan por entregar. */
    private long left;

    WavDataStream(InputStream in, PcmFormat format, long frameLength) {
        this.in = in;
        this.format = format;
        // Example: 44100 frames of 4 bytes leave 176400 bytes to read.
        this.left = frameLength * format.frameBytes();
    }

    /** El formato de las muestras. */
    public PcmFormat getFormat() {
        return format;
    }

    @Override
    public int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            left--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (left <= 0) {
            return -1;
        }
        int got = in.read(buffer, offset, (int) Math.min(length, left));
        if (got > 0) {
            left -= got;
        }
        return got;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
