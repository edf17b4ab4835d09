/*
 * Builds WAV files in memory and checks that AudioFactory turns each sample encoding into
 * little-endian signed 16-bit PCM. It also checks that AndroidAudioOutput passes written bytes
 * unchanged to Robolectric's AudioTrack. pcm16 opens the stream, keeps its rate and channels, and
 * converts only the sample encoding.
 */
package com.fenmenia.sonido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** A WAV made here is read, turned into 16-bit PCM and played through AndroidAudioOutput. */
@RunWith(RobolectricTestRunner.class)
public class AudioFactoryTest {

    /** A WAV with format tag {@code tag}, {@code bits} per sample and the given sample bytes. */
    static byte[] wav(int tag, int channels, int bits, byte[] data) {
        // Bytes per frame, for example 2 channels × 24 bits / 8 = 6.
        int frame = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The rate is fixed at 8000 Hz, so the byte rate is 8000 × frame.
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) tag).putShort((short) channels).putInt(8000).putInt(8000 * frame)
                .putShort((short) frame).putShort((short) bits).put("data".getBytes()).putInt(data.length)
                .put(data);
        return b.array();
    }

    static short[] pcm16(byte[] wav) throws Exception {
        try (WavDataStream in = AudioFactory.openStream(new ByteArrayInputStream(wav))) {
            PcmFormat f = in.getFormat();
            // Same rate and channels, 16 bits, signed, and not big-endian, which matches the
            // little-endian read below.
            PcmFormat target = new PcmFormat(f.sampleRate(), 16, f.channels(), true, false);
            ByteBuffer b = ByteBuffer.wrap(AudioFactory.convert(target, in).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            short[] s = new short[b.remaining() / 2];
            b.asShortBuffer().get(s);
            return s;
        }
    }

    /**
     * The expected values trace each rule: for 8-bit, 255 becomes (255 − 128) × 256 = 32512 and 0
     * becomes −32768; for 24-bit, the bytes 56 34 12 keep their top two bytes, 0x1234.
     */
    @Test
    public void wavFormatsBecome16BitPcm() throws Exception {
        // 8-bit unsigned: 128 is silence.
        assertArrayEquals(new short[]{0, 32512, -32768}, pcm16(wav(1, 1, 8, new byte[]{(byte) 128, (byte) 255, 0})));
        // 24-bit stereo keeps the top 16 bits.
        assertArrayEquals(new short[]{0x1234, -2}, pcm16(wav(1, 2, 24, new byte[]{0x56, 0x34, 0x12, 0, (byte) 0xFE, (byte) 0xFF})));
        // 32-bit float, clamped at full scale.
        ByteBuffer f = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(-1f).putFloat(3f);
        // 0.5 × 32767 = 16383.5 rounds to 16384, −1 maps to −32767, and 3 is clamped to 32767.
        assertArrayEquals(new short[]{16384, -32767, 32767}, pcm16(wav(3, 1, 32, f.array())));
        // μ-law 0xFF and A-law 0xD5 are silence; μ-law 0x80 is the loudest positive value.
        assertArrayEquals(new short[]{0, 32124}, pcm16(wav(7, 1, 8, new byte[]{(byte) 0xFF, (byte) 0x80})));
        // In G.711 A-law, 0xD5 decodes to 8, the smallest positive step, not to exactly 0.
        assertArrayEquals(new short[]{8}, pcm16(wav(6, 1, 8, new byte[]{(byte) 0xD5})));
    }

    @Test
    public void pcmPlaysThroughTheAndroidOutput() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.writeBytes(data));
        PcmFormat format = new PcmFormat(44100, 16, 2, true, false);
        AudioOutput out = AudioFactory.openOutput(format);
        // Opens with an 8192-byte buffer in the same format the output was created for.
        out.openWithBuffer(format, 8192);
        out.start();
        byte[] block = new byte[2048];
        // Bytes i × 7 wrap modulo 256, giving a varied pattern in which any reordering or loss
        // would show.
        for (int i = 0; i < block.length; i++) block[i] = (byte) (i * 7);
        // write must accept the whole block in one call and return its length.
        assertEquals(block.length, out.write(block, 0, block.length));
        assertEquals(true, out.isRunning());
        out.close();
        // After close, every written byte must have reached the track, in order.
        assertArrayEquals(block, heard.toByteArray());
    }
}
