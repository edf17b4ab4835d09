/*
 * Contract for operations that read a source BitmapImage and return the filtered result.
 */
package com.fenmenia.awt.image;

public interface ImageFilter {
    BitmapImage filter(BitmapImage src, BitmapImage dst);
}
