package com.fenmenia.motor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads InputStreams into byte arrays.
final class Streams {

    private Streams() {
    }

    // Reads up to length bytes, stopping early at EOF.
    static byte[] readBytes(InputStream in, int length) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        // A length of zero or less returns an empty array. Each read is capped at the 16 KiB
        // chunk.
        while (length > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, length));
            if (read < 0) break;
            buf.write(chunk, 0, read);
            length -= read;
        }
        return buf.toByteArray();
    }

    // Read until EOF.
    static byte[] readAll(InputStream in) throws IOException {
        // Integer.MAX_VALUE serves as "no limit", so this stops only at EOF.
        return readBytes(in, Integer.MAX_VALUE);
    }
}
