/*
 * Adds per-pixel writes to ImageAccessor by packing band arrays into ARGB and storing them through
 * setPixel2.
 */
package com.fenmenia.awt.image;

public class ImageWriter extends ImageAccessor {
    ImageWriter(BitmapImage image) {
        super(image);
    }

    public void setPixel(int x, int y, int[] result) {
        // A three-band array gets alpha 0xFF; bands are shifted unmasked, so each must lie in
        // 0–255.
        image.setPixel2(x, y, ((result.length > 3 ? result[3] : 0xFF) << 24) | (result[0] << 16) | (result[1] << 8) | result[2]);
    }
}
