/*
 * Convolves a BitmapImage with a Kernel into another image. filter reads the source as ARGB ints
 * and splits it into four float channels, with color premultiplied by alpha. At each position
 * where the whole kernel fits, it sums the weighted neighbors, then unpremultiplies and rounds the
 * result. The output is written to the destination with setPixels. Positions where the kernel
 * would reach past the image are either copied from the source or set to zero, depending on the
 * edge condition.
 */
package com.fenmenia.awt.image;

import com.fenmenia.awt.RenderingHints;

public class Convolver implements ImageFilter {
    /**
     * Edge pixels are written as 0.
     */
    public static final int EDGE_ZERO_FILL = 0;
    /**
     * Edge pixels keep their source ARGB value.
     */
    public static final int EDGE_NO_OP = 1;

    private final Kernel kernel;
    private final int edgeCondition;

    public Convolver(Kernel kernel) {
        this(kernel, EDGE_ZERO_FILL, null);
    }

    public Convolver(Kernel kernel, int edgeType, RenderingHints hints) {
        this.kernel = kernel;
        this.edgeCondition = edgeType;
    }

    /**
     * Rounds by adding 0.5 and truncating, then limits to 0–255, e.g. 127.5 gives 128, 300.2 gives
     * 255 and -0.3 gives 0.
     */
    private static int clamp(float v) {
        int i = (int) (v + 0.5f);
        if (i < 0) {
            return 0;
        } else if (i > 255) {
            return 255;
        } else {
            return i;
        }
    }

    @Override
    public final BitmapImage filter(BitmapImage src, BitmapImage dst) {
        if (src == dst) {
            throw new IllegalArgumentException("src image cannot be the same as the dst image"); //$NON-NLS-1$
        }
        int width = src.getWidth();
        int height = src.getHeight();
        if (dst == null) {
            dst = createCompatibleDest(src, null);
        }

        boolean srcAlpha = src.getLayout().hasAlpha();
        // Whole source as ARGB with row stride width; opaque types come back with alpha 0xFF.
        int[] pixels = src.getRGBArray(0, 0, width, height, null, 0, width);
        float[] pixels0A = new float[width * height];
        float[] pixels0R = new float[width * height];
        float[] pixels0G = new float[width * height];
        float[] pixels0B = new float[width * height];
        // Split into channels with the color premultiplied by alpha
        for (int i = 0; i < pixels.length; i++) {
            int v = pixels[i];
            float fA = v >>> 24;
            float f = fA / 255;
            pixels0A[i] = fA;
            pixels0R[i] = ((v >> 16) & 0xFF) * f;
            pixels0G[i] = ((v >> 8) & 0xFF) * f;
            pixels0B[i] = (v & 0xFF) * f;
        }

        int kernelWidth = kernel.getWidth();
        int kernelHeight = kernel.getHeight();
        int kernelXOrigin = kernel.getXOrigin();
        int kernelYOrigin = kernel.getYOrigin();
        float[] data = kernel.getData();

        int[] outPixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Window test: a 3x3 kernel has origin (1,1), so on a 5-pixel-wide image only
                // columns 0 and 4 fail horizontally.
                if (x < kernelXOrigin || y < kernelYOrigin || x + (kernelWidth - kernelXOrigin - 1) >= width || y + (kernelHeight - kernelYOrigin - 1) >= height) {
                    if (edgeCondition == EDGE_NO_OP) {
                        outPixels[i] = pixels[i];
                    } else {
                        outPixels[i] = 0;
                    }
                } else {
                    float vR = 0;
                    float vG = 0, vB = 0, vA = 0;
                    for (int ky = 0; ky < kernelHeight; ky++) {
                        // Index of the leftmost source pixel in kernel row ky of the window around
                        // (x, y).
                        int fx = (y - kernelYOrigin + ky) * width + (x - kernelXOrigin);
                        for (int kx = 0; kx < kernelWidth; kx++) {
                            int ff = ky * kernelWidth + kx;
                            float value = data[ff];
                            if (value != 0) {
                                int index = fx + kx;
                                vA = vA + value * pixels0A[index];
                                vR = vR + value * pixels0R[index];
                                vG = vG + value * pixels0G[index];
                                vB = vB + value * pixels0B[index];
                            }
                        }
                    }
                    int a = clamp(vA);
                    // Opaque sources ignore the summed alpha and write alpha 0xFF.
                    if (!srcAlpha) {
                        int r = clamp(vR);
                        int g = clamp(vG);
                        int b = clamp(vB);
                        outPixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    } else if (a != 0) {
                        long alpha = a;
                        // Divides out the rounded alpha, e.g. a=128 and vR=64 give
                        // 64*255/128=127.5, which clamps to 128.
                        float f = 255f / alpha;
                        vR *= f;
                        vG *= f;
                        vB *= f;
                        int r = clamp(vR);
                        int g = clamp(vG);
                        int b = clamp(vB);
                        outPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
                    } else {
                        // A fully transparent result is stored as 0 in every channel.
                        outPixels[i] = 0;
                    }
                }
            }
        }

        // The destination's setPixels forces alpha to 0xFF when its type is opaque.
        dst.setPixels(0, 0, width, height, outPixels, 0, width);
        return dst;
    }

    /**
     * Size and type come from src alone.
     */
    public BitmapImage createCompatibleDest(BitmapImage src, ImageLayout destModel) {
        int width = src.getWidth();
        int height = src.getHeight();
        int type = src.getType();
        return new BitmapImage(width, height, type);
    }

    public int getEdgeCondition() {
        return edgeCondition;
    }

    public final Kernel getKernel() {
        return kernel;
    }
}
