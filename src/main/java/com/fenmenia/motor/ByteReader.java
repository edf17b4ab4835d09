/*
 * Reads big-endian numbers, varints and length-prefixed UTF-8 strings from a byte array slice,
 * moving a cursor forward after each read. Each read that consumes bytes first calls require,
 * which throws IllegalStateException when fewer bytes than needed remain before the end bound,
 * leaving the cursor where it was.
 */
package com.fenmenia.motor;

import java.util.Arrays;

final class ByteReader {
  private final byte[] src;
  private int p;
  private final int limit;

  ByteReader(byte[] data) {
    this(data, 0, data.length);
  }

  ByteReader(byte[] data, int offset, int end) {
    src = data;
    p = offset;
    limit = end;
  }

  private void require(int n) {
    // Comparing against limit - p rather than p + n avoids int overflow, and a negative n, such as
    // a corrupt length, is rejected too.
    if (n < 0 || n > limit - p) {
      throw new IllegalStateException("se pidió leer " + n + " bytes y quedan " + (limit - p));
    }
  }

  int getPosition() {
    return p;
  }

  int remaining() {
    return limit - p;
  }

  byte[] readBytes(int n) {
    require(n);
    byte[] out = Arrays.copyOfRange(src, p, p + n);
    p += n;
    return out;
  }

  byte[] readRemaining() {
    return readBytes(limit - p);
  }

  int readByte() {
    require(1);
    // The byte is sign-extended, so the result runs from -128 to 127.
    return src[p++];
  }

  int readUnsignedByte() {
    return readByte() & 0xff;
  }

  int readShort() {
    // E.g. 0xFF 0xFE reads as 65534 unsigned, and the cast gives -2.
    return (short) readUnsignedShort();
  }

  int readUnsignedShort() {
    require(2);
    int v = ((src[p] & 0xff) << 8) | (src[p + 1] & 0xff);
    p += 2;
    return v;
  }

  int readInt() {
    require(4);
    int v =
        ((src[p] & 0xff) << 24)
            | ((src[p + 1] & 0xff) << 16)
            | ((src[p + 2] & 0xff) << 8)
            | (src[p + 3] & 0xff);
    p += 4;
    return v;
  }

  long readUnsignedInt() {
    return readInt() & 0xffffffffL;
  }

  float readFloat() {
    return Float.intBitsToFloat(readInt());
  }

  double readDouble() {
    require(8);
    long bits = 0;
    for (int i = 0; i < 8; i++) bits = (bits << 8) | (src[p++] & 0xff);
    return Double.longBitsToDouble(bits);
  }

  int readVarInt() {
    int shift = 0, count = 0, b;
    do {
      b = readUnsignedByte();
      // Seven low bits per byte, least significant first, while the high bit is set; e.g. 0xAC
      // 0x02 gives 44 + 2 * 128 = 300. Groups after the fifth are consumed but ignored.
      if (shift < 35) count |= (b & 0x7f) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return count;
  }

  String readUtf8(int n) {
    require(n);
    int end = p + n;
    StringBuilder out = new StringBuilder(n);
    while (p < end) {
      int first = src[p] & 0xff;
      int cp;
      int bytes;
      if ((first & 0x80) == 0) {
        cp = first;
        bytes = 1;
      } else if ((first & 0xe0) == 0xc0) {
        cp = first & 0x1f;
        bytes = 2;
      } else if ((first & 0xf0) == 0xe0) {
        cp = first & 0x0f;
        bytes = 3;
      } else if ((first & 0xf8) == 0xf0) {
        cp = first & 0x07;
        bytes = 4;
      } else if ((first & 0xfc) == 0xf8) {
        cp = first & 0x03;
        bytes = 5;
      } else {
        cp = first & 0x01;
        bytes = 6;
      }
      if (p + bytes > end) throw new IllegalStateException("texto cortado al medio");
      // Each continuation byte adds its low six bits; e.g. 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9,
      // which is é.
      for (int i = 1; i < bytes; i++) cp = (cp << 6) | (src[p + i] & 0x3f);
      p += bytes;
      if (Character.isValidCodePoint(cp)) out.appendCodePoint(cp);
      else out.append('\uFFFD');
    }
    return out.toString();
  }

  String readByteString() {
    return readUtf8(readUnsignedByte());
  }

  String readVarString() {
    return readUtf8(readVarInt());
  }

  String readNullableString() {
    int marker = readVarInt();
    // A marker of 0 means null; otherwise the length is marker - 1, so 1 reads an empty string.
    return marker <= 0 ? null : readUtf8(marker - 1);
  }

  byte[] copyRange(int from, int to) {
    // Uses absolute indexes into the whole array, ignoring the cursor and the end bound.
    return Arrays.copyOfRange(src, from, to);
  }
}
