/*
 * Reads pixels of a BitmapImage as integer band arrays: red, green and blue, then alpha when the
 * image's layout has it. It also lazily supplies a PixelBuffer over the image's shared int array.
 */
package com.fenmenia.awt.image;

public class ImageAccessor {
    final BitmapImage image;
    /**
     * Created on the first getRaster call and reused afterwards.
     */
    private PixelBuffer cachedRaster;

    ImageAccessor(BitmapImage image) {
        this.image = image;
    }

    public PixelBufferBase getRaster() {
        if (cachedRaster == null) {
            cachedRaster = new PixelBuffer(image);
        }
        return cachedRaster;
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getNumBands() {
        return image.getLayout().getNumBands();
    }

    /**
     * A null result gets one slot per band, e.g. 0x80FF0000 on an image with alpha gives [255, 0,
     * 0, 128].
     */
    public int[] getPixel(int x, int y, int[] result) {
        int color = image.getRGB(x, y);
        int num = getNumBands();
        if (result == null) {
            result = new int[num];
        }
        result[0] = color >> 16 & 0xFF;
        result[1] = color >> 8 & 0xFF;
        result[2] = color & 0xFF;
        if (num > 3) {
            result[3] = color >>> 24;
        }
        return result;
    }

    public int getWidth() {
        return image.getWidth();
    }
}
