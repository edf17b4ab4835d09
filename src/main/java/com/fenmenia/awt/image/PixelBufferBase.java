package com.fenmenia.awt.image;

/**
 * Indexed access to an image's pixels.
 */
public abstract class PixelBufferBase {
    public abstract int getPixel(int index);

    public abstract int getSize();

    public abstract void setPixel(int index, int value);
}
