/*
 * Base for images drawable by a Renderer: subclasses provide createRenderer and the width and
 * height queries. getScaledImage builds a scaled copy by creating a new BitmapImage, drawing this
 * image onto that bitmap's CanvasGraphics at the target size, and disposing the graphics before
 * returning the bitmap. The FLAG constants are bit values combined in the flags argument, and only
 * FLAG_4 and FLAG_16 are read here.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.RenderHint;

public abstract class DrawableImage {
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public abstract Renderer createRenderer();

    public abstract int getWidth2(RenderHint observer);

    public abstract int getHeight2(RenderHint observer);

    public void dispose() {}

    public DrawableImage getScaledImage(int width, int height, int flags) {

            BitmapImage image;
            int refWidth = getWidth2(null);
            int refHeight = getHeight2(null);

            int scaledWidth;
            int scaledHeight;
            if (width >= 0 || height >= 0) {
                // a negative dimension is derived from the other one, keeping the aspect ratio
                if (width < 0) {
                    // Example: a 200x100 image with width -1 and height 50 gives round(200 * 50 /
                    // 100) = 100; Math.max stops a very small result from rounding to 0.
                    scaledWidth = Math.max(1, (int)Math.round((double)refWidth * (double)height/ (double)refHeight));
                    scaledHeight = height;
                } else if (height < 0) {
                    scaledWidth = width;
                    scaledHeight = Math.max(1, (int)Math.round((double)refHeight * (double)width/ (double)refWidth));
                } else {
                    scaledWidth = width;
                    scaledHeight = height;
                }
                width = scaledWidth;
                height = scaledHeight;
            } else {
                // both dimensions negative: keep the current size
                width = refWidth;
                height = refHeight;
            }

        image = new BitmapImage(width, height, 2);
        CanvasGraphics g = image.createRaster();
        // Either FLAG_4 or FLAG_16 switches interpolation to bilinear; with neither, the graphics
        // keeps its default hint.
        if ((flags & (DrawableImage.FLAG_4 | DrawableImage.FLAG_16)) != 0) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        g.drawImage(this, 0, 0, width, height, null);
        g.dispose();
        return image;

    }
}
