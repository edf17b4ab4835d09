/*
 * Builds a growable big-endian byte buffer. Each write method reserves room through
 * ensureCapacity, appends at writePos and returns the writer, so calls can be chained. Strings are
 * written as a varint byte count followed by UTF-8 bytes; the nullable form adds one to that count
 * so that zero can stand for null. putShortAt overwrites two bytes already written, and
 * toByteArray copies out only the bytes written so far.
 */
package com.fenmenia.motor;

import java.util.Arrays;

final class ByteWriter {
    private byte[] buffer;
    private int writePos;

    ByteWriter() {
        this(64);
    }

    ByteWriter(int initialCapacity) {
        // Requests below 8, including zero or negative ones, get 8 bytes.
        this.buffer = new byte[Math.max(8, initialCapacity)];
    }

    int getSize() {
        return this.writePos;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(this.buffer, this.writePos);
    }

    ByteWriter writeByte(int value) {
        this.ensureCapacity(1);
        this.buffer[this.writePos++] = (byte)value;
        return this;
    }

    ByteWriter writeShort(int value) {
        this.ensureCapacity(2);
        this.buffer[this.writePos++] = (byte)(value >>> 8);
        this.buffer[this.writePos++] = (byte)value;
        return this;
    }

    /**
     * Only overwrites: it neither grows the buffer nor moves writePos, so offset and offset+1 have
     * to be inside the array.
     */
    ByteWriter putShortAt(int offset, int value) {
        this.buffer[offset] = (byte)(value >>> 8);
        this.buffer[offset + 1] = (byte)value;
        return this;
    }

    ByteWriter writeInt(int value) {
        this.ensureCapacity(4);
        this.buffer[this.writePos++] = (byte)(value >>> 24);
        this.buffer[this.writePos++] = (byte)(value >>> 16);
        this.buffer[this.writePos++] = (byte)(value >>> 8);
        this.buffer[this.writePos++] = (byte)value;
        return this;
    }

    ByteWriter writeFloat(float value) {
        return this.writeInt(Float.floatToRawIntBits(value));
    }

    /**
     * Keeps only the low 32 bits, so 0..4294967295 comes out as four unsigned bytes.
     */
    ByteWriter writeUnsignedInt(long value) {
        return this.writeInt((int)value);
    }

    ByteWriter writeDouble(double value) {
        long bits = Double.doubleToRawLongBits(value);
        this.ensureCapacity(8);
        int i = 7;
        while (i >= 0) {
            this.buffer[this.writePos++] = (byte)(bits >>> i * 8);
            --i;
        }
        return this;
    }

    ByteWriter writeBytesRange(byte[] data, int start, int length) {
        this.ensureCapacity(length);
        System.arraycopy(data, start, this.buffer, this.writePos, length);
        this.writePos += length;
        return this;
    }

    ByteWriter writeBytes(byte[] data) {
        return this.writeBytesRange(data, 0, data.length);
    }

    ByteWriter writeVarint(long value) {
        // The value is cut to its low 32 bits, so it needs at most five 7-bit groups, which is why
        // five bytes are reserved. The low group comes first, with 0x80 set while more follow: 300
        // becomes 0xAC 0x02.
        long remaining = value & 0xFFFFFFFFL;
        this.ensureCapacity(5);
        while (remaining >= 128L) {
            this.buffer[this.writePos++] = (byte)(remaining & 0x7FL | 0x80L);
            remaining >>>= 7;
        }
        this.buffer[this.writePos++] = (byte)remaining;
        return this;
    }

    ByteWriter writeString(String value) {
        // The prefix is the encoded byte count, not the char count, so "é" gets a prefix of 2.
        int byteLength = ByteWriter.utf8Length(value);
        this.writeVarint(byteLength);
        this.writeUtf8(value);
        return this;
    }

    ByteWriter writeNullableString(String value) {
        if (value == null) {
            return this.writeVarint(0L);
        }
        int byteLength = ByteWriter.utf8Length(value);
        // Non-null strings store length+1, so an empty string writes 1 and null writes 0.
        this.writeVarint(byteLength + 1);
        this.writeUtf8(value);
        return this;
    }

    static int utf8Length(String value) {
        int length = 0;
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            // Uses the same per-char split as writeUtf8, so the length prefix matches the bytes
            // that follow.
            length += ch < '\u0080' ? 1 : (ch < '\u0800' ? 2 : 3);
            ++i;
        }
        return length;
    }

    private void writeUtf8(String value) {
        this.ensureCapacity(ByteWriter.utf8Length(value));
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (ch < '\u0080') {
                this.buffer[this.writePos++] = (byte)ch;
            } else if (ch < '\u0800') {
                this.buffer[this.writePos++] = (byte)(192 | ch >> 6);
                this.buffer[this.writePos++] = (byte)(128 | ch & 63);
            } else {
                this.buffer[this.writePos++] = (byte)(224 | ch >> 12);
                this.buffer[this.writePos++] = (byte)(128 | ch >> 6 & 63);
                this.buffer[this.writePos++] = (byte)(128 | ch & 63);
            }
            ++i;
        }
    }

    private void ensureCapacity(int extra) {
        if (this.writePos + extra <= this.buffer.length) {
            return;
        }
        // Grows to double the capacity, or to the exact need if that is larger, so repeated small
        // writes copy the array only occasionally.
        this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.writePos + extra));
    }
}
