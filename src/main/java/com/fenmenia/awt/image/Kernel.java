/*
 * Holds an immutable width-by-height grid of float weights whose origin is its center, rounded
 * down for even sizes.
 */
package com.fenmenia.awt.image;

import java.util.Arrays;

public class Kernel implements Cloneable {
    private final int width;
    private final int height;
    private final float[] data;

    public Kernel(int width, int height, float[] data) {
        if (data.length < width * height) {
            throw new IllegalArgumentException("Data array too small"); //$NON-NLS-1$
        }
        this.width = width;
        this.height = height;
        // Keeps a private copy of only the first width*height entries, so later changes to the
        // caller's array have no effect.
        this.data = Arrays.copyOf(data, width * height);
    }

    public final int getHeight() {
        return height;
    }

    public final float[] copyData(float[] data) {
        if (data == null) {
            data = new float[this.data.length];
        }
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        return data;
    }

    public final int getWidth() {
        return width;
    }

    public final int getXOrigin() {
        // E.g. width 3 gives 1, and width 4 also gives 1.
        return (width - 1) / 2;
    }

    public final int getYOrigin() {
        return (height - 1) / 2;
    }

    /**
     * Returns the internal array without copying, for package use such as Convolver.
     */
    float[] getData() {
        return data;
    }
}
