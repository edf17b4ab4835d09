/*
 * Declares width and height getters, implemented here by BitmapImage.
 */
package com.fenmenia.awt.image;

public interface Sized {
    int getHeight();
    int getWidth();
}
