/*
 * Parses a RIFF/WAVE header from a stream. It checks the 12-byte RIFF/WAVE preamble, then walks
 * the chunks, decoding "fmt " through parseFormat and skipping any other. On reaching "data" it
 * returns a WavDataStream at the first sample, together with the frame count. A single 40-byte
 * buffer is reused for the preamble, every chunk header and the format body. readFully reports
 * short reads as counts, and read turns the EOFException from the inner steps into a
 * WavFormatException.
 */
package com.fenmenia.sonido;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lee el encabezado de un WAV y deja el flujo al comienzo de las muestras.
 * Reconoce PCM entero, coma flotante, A-law y μ-law, también en el formato
 * extensible.
 */
final class WavReader {

    /**
     * Codes found in the first field of the fmt chunk.
     */
    private static final int FORMAT_PCM = 0x0001;
    private static final int FORMAT_IEEE_FLOAT = 0x0003;
    private static final int FORMAT_ALAW = 0x0006;
    private static final int FORMAT_MULAW = 0x0007;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    /** Los 12 bytes finales del GUID de subformato, en el extensible. */
    private static final int[] SUBFORMAT_TAIL = {0x00, 0x00, 0x10, 0x00, 0x80, 0x00, 0x00, 0xAA, 0x00, 0x38, 0x9B, 0x71};

    private WavReader() {
    }

    /** Lee el encabezado; un WAV cortado se informa como {@link WavFormatException}. */
    static WavDataStream read(InputStream in) throws WavFormatException, IOException {
        try {
            return readWav(in);
        } catch (EOFException ex) {
            throw new WavFormatException(ex.getMessage());
        }
    }

    // ================================================================
    // Bloques RIFF.
    // ================================================================

    private static int u16(byte[] b, int i) {
        // Little-endian unsigned 16-bit read.
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int u32(byte[] b, int i) {
        // The result is an int whose top bit may be set, so callers mask it with 0xFFFFFFFFL for
        // sizes and rates.
        return u16(b, i) | (u16(b, i + 2) << 16);
    }

    private static boolean tag(byte[] b, int i, String signature) {
        for (int j = 0; j < 4; j++) {
            if (b[i + j] != (byte) signature.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    private static WavDataStream readWav(InputStream in) throws WavFormatException, IOException {
        byte[] head = new byte[40];
        // The first 12 bytes must hold RIFF at 0 and WAVE at 8; the RIFF size between them is not
        // checked.
        if (readFully(in, head, 12) < 12 || !tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) {
            throw new WavFormatException("no es un WAV");
        }

        PcmFormat format = null;
        while (true) {
            // Each chunk starts with an 8-byte header: a four-byte tag, then a little-endian size.
            if (readFully(in, head, 8) < 8) {
                throw new WavFormatException(format != null
                        ? "al WAV le faltan las muestras"
                        : "al WAV le falta decir cómo vienen sus muestras");
            }
            long size = u32(head, 4) & 0xFFFFFFFFL;

            if (tag(head, 0, "fmt ")) {
                if (size < 16) {
                    throw new WavFormatException("el encabezado del WAV está cortado");
                }
                // Only the first 40 bytes of the fmt body fit in head: size 18 keeps 18 and skips
                // 0; size 41 keeps 40 and skips 1 plus 1 pad byte.
                int keep = (int) Math.min(size, head.length);
                if (readFully(in, head, keep) < keep) {
                    throw new EOFException("el WAV se corta en el encabezado");
                }
                // A later fmt chunk replaces an earlier one.
                format = parseFormat(head, keep);
                // Los bloques de largo impar llevan un byte de relleno.
                skipFully(in, size - keep + (size & 1));
            } else if (tag(head, 0, "data")) {
                if (format == null) {
                    throw new WavFormatException("al WAV le falta decir cómo vienen sus muestras");
                }
                // Frame count from the data size: 176400 bytes at 4 bytes per frame give 44100
                // frames.
                return new WavDataStream(in, format, size / format.frameBytes());
            } else {
                // Los demás bloques se saltan.
                skipFully(in, size + (size & 1));
            }
        }
    }

    private static PcmFormat parseFormat(byte[] head, int keep) throws WavFormatException {
        int tag = u16(head, 0);
        int channels = u16(head, 2);
        long rate = u32(head, 4) & 0xFFFFFFFFL;
        int blockAlign = u16(head, 12);
        int bits = u16(head, 14);

        // El extensible trae el código de formato en los 4 primeros bytes del
        // GUID de subformato; el resto del GUID tiene que ser el de siempre.
        boolean extensible = tag == FORMAT_EXTENSIBLE;
        if (extensible) {
            if (keep < 40) {
                throw new WavFormatException("el encabezado extendido del WAV está cortado");
            }
            // The real code sits at byte 24, and the 12 bytes from 28 must match SUBFORMAT_TAIL.
            tag = u32(head, 24);
            for (int i = 0; i < SUBFORMAT_TAIL.length; i++) {
                if ((head[28 + i] & 0xFF) != SUBFORMAT_TAIL[i]) {
                    // A mismatch forces an unknown code, so the check below rejects it.
                    tag = -1;
                }
            }
            // The extensible layout is accepted only with PCM or float; A-law and μ-law are read
            // only as plain codes.
            if (tag != FORMAT_PCM && tag != FORMAT_IEEE_FLOAT) {
                throw new WavFormatException("un WAV con un formato que no se sabe leer");
            }
        }

        if (channels <= 0) {
            throw new WavFormatException("un WAV sin canales");
        }
        if (bits <= 0) {
            throw new WavFormatException("un WAV sin bits por muestra");
        }

        PcmFormat.PcmEncoding encoding;
        // Sample size is rounded up to whole bytes: 24 bits in 2 channels give 3 * 2 = 6; 12 bits
        // take 2 bytes per sample.
        int frameBytes = ((bits + 7) / 8) * channels;
        switch (tag) {
            case FORMAT_PCM:
                encoding = bits == 8 ? PcmFormat.PcmEncoding.PCM_8 : PcmFormat.PcmEncoding.PCM_16;
                // El bloque manda: trae el relleno hasta el múltiplo.
                if (extensible) {
                    frameBytes = blockAlign;
                }
                break;
            case FORMAT_IEEE_FLOAT:
                encoding = PcmFormat.PcmEncoding.FLOAT;
                // For float, blockAlign gives the frame size.
                frameBytes = blockAlign;
                break;
            case FORMAT_ALAW:
                encoding = PcmFormat.PcmEncoding.ALAW;
                break;
            case FORMAT_MULAW:
                encoding = PcmFormat.PcmEncoding.MULAW;
                break;
            default:
                throw new WavFormatException("un WAV con un formato que no se sabe leer (el " + tag + ")");
        }
        // Catches a blockAlign of 0, which would otherwise divide by zero in readWav.
        if (frameBytes <= 0) {
            throw new WavFormatException("un WAV con cuadros de cero bytes");
        }
        return new PcmFormat(encoding, rate, bits, channels, frameBytes, rate, false);
    }

    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            // Loops because read may return fewer bytes than asked; at end of stream it returns
            // the short count instead of throwing.
            int got = in.read(buffer, read, length - read);
            if (got < 0) {
                break;
            }
            read += got;
        }
        return read;
    }

    private static void skipFully(InputStream in, long length) throws IOException {
        long left = length;
        while (left > 0) {
            long skipped = in.skip(left);
            // skip may return 0 before the end, so one byte is read to tell a stall from the end
            // of the stream.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("el WAV se corta antes de las muestras");
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
