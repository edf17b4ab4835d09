/*
 * Wraps an Android ARGB_8888 Bitmap as an image whose type code decides whether alpha is honored
 * and whether pixel data is exchanged premultiplied. Pixels are reached in two ways: per-call
 * reads and writes on the bitmap, and a shared int array from getPixels2 that callers edit in
 * place. The fields arrayBorrowed and arrayNeedsRefresh track which copy is current. The array is
 * reloaded from the bitmap only when it is not borrowed and is marked stale, and every path that
 * hands out the bitmap first writes a borrowed array back. Methods that touch this state are
 * synchronized on the image.
 */
package com.fenmenia.awt.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.DrawableImage;
import com.fenmenia.awt.LayoutConstants;
import com.fenmenia.awt.Renderer;

import java.nio.IntBuffer;

public class BitmapImage extends DrawableImage implements Sized, LayoutConstants {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_RGB = 1;
    public static final int TYPE_ARGB = 2;
    public static final int TYPE_ARGB_PRE = 3;
    public static final int TYPE_BGR = 4;
    public static final int TYPE_3BYTE_BGR = 5;
    public static final int TYPE_ABGR = 6;
    public static final int TYPE_ABGR_PRE = 7;
    public static final int TYPE_GRAY = 10;

    /**
     * True when the raw buffer copy places the red and blue bytes differently from the packed int
     * used by setPixel, in which case both raw copy paths swap them.
     */
    private static final boolean NEEDS_CHANNEL_SWAP;
    /**
     * Shared paint with SRC transfer mode, so drawing replaces destination pixels, alpha included,
     * instead of blending over them.
     */
    private static final Paint COPY_PAINT;

    static {
        // Checks whether the raw buffer copy orders the color channels differently from getPixel
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xFF112233);
        int[] out = new int[1];
        probe.copyPixelsToBuffer(IntBuffer.wrap(out));
        NEEDS_CHANNEL_SWAP = out[0] != 0xFF112233;

        COPY_PAINT = new Paint();
        COPY_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private final int width;
    private final int height;
    private final int type;
    private final Bitmap bitmap;
    /**
     * Lazily allocated width*height copy handed out by getPixels2, row-major with index y*width+x.
     */
    private int[] pixels;
    /**
     * Scratch array that copyToBitmap reuses for the converted raw copy.
     */
    private int[] convertedPixels;
    /**
     * True while a caller holds the array and may have changed it, so the bitmap must be rewritten
     * from the array before use.
     */
    private boolean arrayBorrowed;
    /**
     * True when the bitmap may have changed since the array was filled, so the next getPixels2
     * must reload it.
     */
    private boolean arrayNeedsRefresh = true;
    private ImageWriter writer;

    public BitmapImage(int width, int height, int type) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width (" + width + ") and height (" + height + ") cannot be <= 0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        this.width = width;
        this.height = height;
        this.type = type;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque types start as opaque black and mark the bitmap as having no alpha.
        if (!hasAlpha()) {
            bitmap.eraseColor(0xFF000000);
            bitmap.setHasAlpha(false);
        }
    }

    public BitmapImage(Bitmap bitmap, int type) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.type = type;
        if (!hasAlpha()) {
            bitmap.setHasAlpha(false);
        }
    }

    /**
     * Premultiplied types take the stored bytes as-is through a raw buffer copy, and other types
     * take unpremultiplied ARGB from getPixels.
     */
    private void copyFromBitmap() {
        if (isPremultipliedType()) {
            bitmap.copyPixelsToBuffer(IntBuffer.wrap(pixels));
            if (NEEDS_CHANNEL_SWAP) {
                // Swap the red and blue channels
                for (int i = 0; i < pixels.length; i++) {
                    int c = pixels[i];
                    int a = c & 0xFF;
                    int r = (c >> 16) & 0xFF;
                    // Swaps the low byte with bits 16 to 23, e.g. 0xFF332211 becomes 0xFF112233.
                    pixels[i] = (c & 0xFF00FF00) | (a << 16) | r;
                }
            }
        } else {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * ARGB, ABGR and unknown types go through setPixels; premultiplied and opaque types go through
     * a raw buffer copy after alpha forcing and any channel swap.
     */
    private void copyToBitmap() {
        if (type == TYPE_ARGB || type == TYPE_ABGR || type == TYPE_UNKNOWN) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } else {
            if (convertedPixels == null) {
                convertedPixels = new int[pixels.length];
            }
            // Zero leaves the stored alpha unchanged for types with alpha, while opaque types get
            // alpha forced to 0xFF.
            int alpha = hasAlpha() ? 0 : 0xFF000000;
            if (NEEDS_CHANNEL_SWAP) {
                // Swap the red and blue channels
                for (int i = 0; i < pixels.length; i++) {
                    int c = pixels[i] | alpha;
                    int a = c & 0xFF;
                    int r = (c >> 16) & 0xFF;
                    convertedPixels[i] = (c & 0xFF00FF00) | (a << 16) | r;
                }
            } else {
                for (int i = 0; i < pixels.length; i++) {
                    convertedPixels[i] = pixels[i] | alpha;
                }
            }
            bitmap.copyPixelsFromBuffer(IntBuffer.wrap(convertedPixels));
        }
    }

    private boolean hasAlpha() {
        return type == TYPE_ARGB || type == TYPE_ARGB_PRE || type == TYPE_ABGR || type == TYPE_ABGR_PRE || type == TYPE_UNKNOWN;
    }

    private boolean isPremultipliedType() {
        return type == TYPE_ARGB_PRE || type == TYPE_ABGR_PRE;
    }

    public void setPixel2(int x, int y, int rgb) {
        // Goes through getBitmap, so a borrowed array is written back first and the next
        // getPixels2 reloads, which keeps this write.
        getBitmap().setPixel(x, y, hasAlpha() ? rgb : (rgb | 0xFF000000));
    }

    public void setPixels(int x, int y, int w, int h, int[] pixels, int offset, int scansize) {
        Bitmap bitmap = getBitmap();
        if (hasAlpha()) {
            bitmap.setPixels(pixels, offset, scansize, x, y, w, h);
        } else {
            // Opaque types build a packed w*h copy with alpha forced to 0xFF, reading each source
            // row at offset plus yy*scansize.
            int[] data = new int[w * h];
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    data[yy * w + xx] = pixels[yy * scansize + offset + xx] | 0xFF000000;
                }
            }
            bitmap.setPixels(data, 0, w, x, y, w, h);
        }
    }

    /**
     * Ends the borrow without writing the array back, so the next getPixels2 reloads from the
     * bitmap and array edits made since the last write-back are not kept.
     */
    public synchronized void releaseArray() {
        arrayBorrowed = false;
        arrayNeedsRefresh = true;
    }

    @Override
    public int getAlignment() {
        return hasAlpha() ? 3 : 1;
    }

    @Override
    public void dispose() {}

    @Override
    public Renderer createRenderer() {
        return createRaster();
    }

    @Override
    public int getHeight2(RenderHint hint) {
        return height;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getWidth2(RenderHint hint) {
        return width;
    }

    public CanvasGraphics createRaster() {
        return new CanvasGraphics(this);
    }

    /**
     * Returns the shared array itself rather than a copy; it is reloaded only when nobody is
     * borrowing it and the bitmap may have changed, and each call marks it borrowed.
     */
    public synchronized int[] getPixels2() {
        if (pixels == null) {
            pixels = new int[width * height];
            arrayNeedsRefresh = true;
        }
        if (!arrayBorrowed && arrayNeedsRefresh) {
            copyFromBitmap();
            arrayNeedsRefresh = false;
        }
        arrayBorrowed = true;
        return pixels;
    }

    public ImageWriter getWriterIfAlpha() {
        if (hasAlpha()) {
            return getWriter();
        } else {
            return null;
        }
    }

    public ImageLayout getLayout() {
        return new ImageLayout(hasAlpha(), isPremultipliedType());
    }

    public ImageAccessor getAccessor() {
        return getWriter();
    }

    public int getRGB(int x, int y) {
        // Reads through getBitmapView so pending array edits are visible; opaque types report
        // alpha 0xFF.
        int color = getBitmapView().getPixel(x, y);
        return hasAlpha() ? color : (color | 0xFF000000);
    }

    public int[] getRGBArray(int x, int y, int w, int h, int[] array, int startindex, int scansize) {
        // A null array is sized as h rows of scansize plus startindex, e.g. h=3, scansize=4,
        // startindex=0 gives 12.
        if (array == null) {
            array = new int[h * scansize + startindex];
        }
        getBitmapView().getPixels(array, startindex, scansize, x, y, w, h);
        if (!hasAlpha()) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    array[startindex + j * scansize + i] |= 0xFF000000;
                }
            }
        }
        return array;
    }

    public ImageWriter getWriter() {
        if (writer == null) {
            writer = new ImageWriter(this);
        }
        return writer;
    }

    public BitmapImage getSubimage(int x, int y, int w, int h) {
        // Copies the region into a new bitmap of the same type, so the result shares no pixels
        // with this image.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(getBitmapView(), new Rect(x, y, x + w, y + h), new Rect(0, 0, w, h), COPY_PAINT);
        return new BitmapImage(bitmap, type);
    }

    @Override
    public String toString() {
        return "BufferedImage@" + Integer.toHexString(hashCode()) + ": type = " + type + " " + width + "x" + height; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public int getType() {
        return type;
    }

    public boolean isPremultiplied() {
        return isPremultipliedType();
    }

    /**
     * Writes a borrowed array back and ends the borrow; the array stays current, so it is not
     * reloaded.
     */
    public synchronized void syncBitmap() {
        if (arrayBorrowed) {
            copyToBitmap();
            arrayBorrowed = false;
            arrayNeedsRefresh = false;
        }
    }

    /**
     * Hands out the bitmap for possible modification: writes back and ends any borrow, then marks
     * the array stale because the caller may draw on the bitmap.
     */
    public synchronized Bitmap getBitmap() {
        if (arrayBorrowed) {
            copyToBitmap();
            arrayBorrowed = false;
        }
        arrayNeedsRefresh = true;
        return bitmap;
    }

    /**
     * For reading: writes back a borrowed array but keeps the borrow and leaves the staleness flag
     * unchanged.
     */
    public synchronized Bitmap getBitmapView() {
        if (arrayBorrowed) {
            copyToBitmap();
        }
        return bitmap;
    }
}
