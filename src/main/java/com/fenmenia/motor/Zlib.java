package com.fenmenia.motor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresión DEFLATE cruda (sin cabecera zlib) con
 * {@code java.util.zip.Deflater} / {@code Inflater}.
 */
final class Zlib {

    /** Tope de salida al descomprimir. */
    static final int MAX_OUTPUT_BYTES = 32 * 1024 * 1024;

    private Zlib() {
    }

    /** Comprime {@code input} entero; falla si {@code input} es null. */
    static byte[] deflate(byte[] input) {
        // nowrap = true means raw DEFLATE with no zlib header or checksum. It must match
        // Inflater(true) in inflate.
        final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            deflater.setInput(input);
            deflater.finish();
            final ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2 + 32);
            final byte[] chunk = new byte[4096];
            // After finish(), looping until finished() drains all output, up to 4096 bytes per
            // call.
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            return out.toByteArray();
        } finally {
            // end() frees the native zlib memory right away, even if deflating threw.
            deflater.end();
        }
    }

    /**
     * Descomprime un array DEFLATE a su contenido original. Acumula hasta
     * {@value #MAX_OUTPUT_BYTES} bytes, para no inflar un blob malformado sin
     * límite.
     *
     * @throws IllegalStateException si el stream es corrupto o excede el tope
     * @throws NullPointerException  si {@code input} es null
     */
    static byte[] inflate(byte[] input) {
        final Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(input);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(input.length * 4 + 64);
            final byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                final int n = inflater.inflate(chunk);
                if (n == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        // Truncated input yields partial output, not an exception.
                        break; // input truncado; se devuelve lo que se pudo
                    }
                } else {
                    out.write(chunk, 0, n);
                    // Checked after each chunk, so up to MAX_OUTPUT_BYTES + 8192 bytes are held
                    // before it throws.
                    if (out.size() > MAX_OUTPUT_BYTES) {
                        throw new IllegalStateException("lo comprimido se pasa de "
                                + MAX_OUTPUT_BYTES + " bytes al abrirlo");
                    }
                }
            }
            return out.toByteArray();
        } catch (DataFormatException ex) {
            throw new IllegalStateException("no se pudo descomprimir: " + ex.getMessage());
        } finally {
            inflater.end();
        }
    }

}
