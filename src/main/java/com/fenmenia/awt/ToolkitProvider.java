/*
 * Toolkit singleton that creates BitmapImage instances and reports the screen bounds and the
 * default scale from AppHost's canvas size and density.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.image.BitmapImage;

public class ToolkitProvider {
    static final ToolkitProvider INSTANCE = new ToolkitProvider();

    public BitmapImage createImage(int width, int height) {
        return new BitmapImage(width, height, 1);
    }

    public BitmapImage createImageOfType(int width, int height, int type) {
        // Any type other than 1 maps to 3, so type 2 also yields a type 3 bitmap.
        return new BitmapImage(width, height, type != 1 ? 3 : 1);
    }

    public Rectangle getScreenBounds() {
        // Each side is at least 1, even if the canvas reports 0.
        return new Rectangle(0, 0, Math.max(1, AppHost.getCanvasWidth()), Math.max(1, AppHost.getCanvasHeight()));
    }

    public AffineTransform getDefaultTransform() {
        return AffineTransform.createScale(AppHost.density, AppHost.density);
    }

    public DisplayDevice createDisplayDevice() {
        return new DisplayDevice();
    }
}
