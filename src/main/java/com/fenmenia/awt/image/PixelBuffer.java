/*
 * Exposes a BitmapImage's shared pixel array by flat index y*width+x. Each access calls
 * getPixels2, which marks the array borrowed, so writes reach the bitmap only at the image's next
 * write-back.
 */
package com.fenmenia.awt.image;

public final class PixelBuffer extends PixelBufferBase {
    private final BitmapImage image;

    PixelBuffer(BitmapImage image) {
        this.image = image;
    }

    @Override
    public int getPixel(int value) {
        return image.getPixels2()[value];
    }

    @Override
    public int getSize() {
        return image.getWidth() * image.getHeight();
    }

    @Override
    public void setPixel(int index, int value) {
        image.getPixels2()[index] = value;
    }

    public int[] getPixels() {
        return image.getPixels2();
    }
}
