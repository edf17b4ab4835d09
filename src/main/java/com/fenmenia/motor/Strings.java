/*
 * Builds a string made of a given text repeated n times, rejecting negative counts.
 */
package com.fenmenia.motor;

public final class Strings {
    public static String repeat(String text, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("count is negative: " + n);
        } else {
            int len = text.length();
            if (n != 0 && len != 0) {
                if (n == 1) {
                    return text;
                } else if (text.length()
                        > 0x7fffffff / n) {
                    // Thrown when len * n would exceed the int range; e.g. len 3 and n
                    // 1,000,000,000: the integer division gives 2, and 3 > 2.
                    throw new OutOfMemoryError("Repeating " + text.length() + " bytes String " + n
                            + " times will produce a String exceeding maximum size.");
                } else {
                    StringBuilder sb = new StringBuilder(len * n);

                    for (int i = 0; i < n; i++) {
                        sb.append(text);
                    }

                    return sb.toString();
                }
            } else {
                // A zero count or empty text gives an empty string.
                return "";
            }
        }
    }

}
