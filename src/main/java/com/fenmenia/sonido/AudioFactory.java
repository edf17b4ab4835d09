package com.fenmenia.sonido;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * La entrada al sonido del equipo: abre un WAV como muestras, las pasa a PCM de
 * 16 bits y abre la salida de audio.
 */
public final class AudioFactory {

    private AudioFactory() {
    }

    /** Lee el encabezado del WAV y deja el flujo en sus muestras. */
    public static WavDataStream openStream(InputStream in) throws WavFormatException, IOException {
        return WavReader.read(in);
    }

    /**
     * Pasa las muestras a {@code target}: PCM con signo de 16 bits, con los mismos canales y la
     * misma frecuencia. Lee PCM de 8 bits sin signo, entero con signo de 9 a 32 bits, coma
     * flotante de 32 o 64 bits, A-law y μ-law; el relleno al final de cada cuadro se salta.
     */
    public static WavDataStream convert(PcmFormat target, WavDataStream source) throws IOException {
        PcmFormat from = source.getFormat();
        PcmFormat.PcmEncoding encoding = from.encoding();
        if (target.encoding() != PcmFormat.PcmEncoding.PCM_16 || target.bitsPerSample() != 16
                || target.channels() != from.channels() || target.sampleRate() != from.sampleRate()) {
            throw new IllegalArgumentException("no se sabe pasar " + from + " a " + target);
        }
        if (encoding == PcmFormat.PcmEncoding.FLOAT && from.bitsPerSample() != 32 && from.bitsPerSample() != 64) {
            throw new IllegalArgumentException("no se sabe leer coma flotante de " + from.bitsPerSample() + " bits");
        }
        int channels = from.channels();
        int frameBytes = from.frameBytes();
        // Each sample takes whole bytes. For example 24 bits take 3, and A-law or μ-law take 1.
        int sampleBytes = (from.bitsPerSample() + 7) / 8;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int got;
        while ((got = source.read(chunk, 0, chunk.length)) >= 0) {
            data.write(chunk, 0, got);
        }
        byte[] in = data.toByteArray();
        // A trailing partial frame is dropped.
        int frames = in.length / frameBytes;
        byte[] out = new byte[frames * channels * 2];
        int o = 0;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int value = sample16(in, f * frameBytes + c * sampleBytes, sampleBytes, encoding, from.bigEndian());
                if (target.bigEndian()) {
                    out[o++] = (byte) (value >> 8);
                    out[o++] = (byte) value;
                } else {
                    out[o++] = (byte) value;
                    out[o++] = (byte) (value >> 8);
                }
            }
        }
        return new WavDataStream(new ByteArrayInputStream(out), target, frames);
    }

    /** Abre la salida de audio del equipo; {@code format} es el que usa {@link AudioOutput#open()}. */
    public static AudioOutput openOutput(PcmFormat format) {
        return new AndroidAudioOutput(format);
    }

    /** Una muestra como entero de 16 bits con signo. */
    private static int sample16(byte[] b, int p, int size, PcmFormat.PcmEncoding encoding, boolean bigEndian) {
        switch (encoding) {
            case PCM_8:
                // Unsigned: 128 is silence.
                return ((b[p] & 0xFF) - 128) << 8;
            case ALAW:
                return alaw(b[p] & 0xFF);
            case MULAW:
                return mulaw(b[p] & 0xFF);
            case FLOAT: {
                long bits = 0;
                for (int i = 0; i < size; i++) {
                    int k = bigEndian ? i : size - 1 - i;
                    bits = (bits << 8) | (b[p + k] & 0xFF);
                }
                double v = size == 8 ? Double.longBitsToDouble(bits) : Float.intBitsToFloat((int) bits);
                // Out-of-range floats saturate. NaN becomes silence.
                if (!(v == v)) {
                    return 0;
                }
                return (int) Math.round(Math.max(-1.0, Math.min(1.0, v)) * 32767);
            }
            default: {
                // Signed integer: the two most significant bytes are kept, since WAV samples are
                // aligned to the top of their bytes. Example: 24-bit LE bytes 0x56 0x34 0x12 give
                // 0x1234.
                int high = bigEndian ? p : p + size - 1;
                if (size == 1) {
                    return b[high] << 8;
                }
                int low = bigEndian ? p + 1 : p + size - 2;
                return (b[high] << 8) | (b[low] & 0xFF);
            }
        }
    }

    /** G.711 μ-law a 16 bits. */
    private static int mulaw(int u) {
        u = ~u & 0xFF;
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
        return (u & 0x80) != 0 ? -magnitude : magnitude;
    }

    /** G.711 A-law a 16 bits. */
    private static int alaw(int a) {
        a ^= 0x55;
        int exponent = (a >> 4) & 7;
        int magnitude = exponent == 0
                ? ((a & 0x0F) << 4) + 8
                : (((a & 0x0F) << 4) + 0x108) << (exponent - 1);
        // In A-law a set sign bit means positive.
        return (a & 0x80) != 0 ? magnitude : -magnitude;
    }
}
