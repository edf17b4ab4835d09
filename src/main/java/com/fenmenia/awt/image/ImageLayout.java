/*
 * Describes a pixel format by its alpha and premultiplied flags, deriving band count and bits per
 * pixel from alpha alone: four bands and 32 bits with alpha, three and 24 without.
 */
package com.fenmenia.awt.image;

public class ImageLayout {
    private final boolean alpha;
    private final boolean premultiplied;

    public ImageLayout(boolean alpha, boolean premultiplied) {
        this.alpha = alpha;
        this.premultiplied = premultiplied;
    }

    public int getNumBands() {
        return alpha ? 4 : 3;
    }

    public int getPixelSize() {
        return alpha ? 32 : 24;
    }

    public boolean hasAlpha() {
        return alpha;
    }

    public boolean isPremultiplied() {
        return premultiplied;
    }
}
