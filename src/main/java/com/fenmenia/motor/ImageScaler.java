package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Bitmap scaling, EXIF orientation and circular thumbnail helpers. */
final class ImageScaler {
    /**
     * Upper bound on the side of a thumbnail made by makeThumbnail.
     */
    static final int MAX_SIZE = 256;

    /**
     * Keys are compared by identity, so two distinct images with equal pixels get separate
     * entries. Access is guarded by the synchronized getCachedScale.
     */
    private static final Map<BitmapImage, Map<Integer, BitmapImage>> scaleCache =
            new IdentityHashMap<>();

    private ImageScaler() {
    }

    /**
     * Returns a square {@code size x size} variant of {@code source}, cached per source and size.
     * Returns the source itself when it is null, the size is not positive or no rescale is needed.
     */
    static synchronized BitmapImage getCachedScale(BitmapImage source, int size) {
        if (source == null || size <= 0 || (source.getWidth() == size && source.getHeight() == size))
            return source;

        // Past 300 sources the whole cache is dropped at once rather than evicting entries one by
        // one; later calls rebuild it.
        if (scaleCache.size() > 300)
            scaleCache.clear();
        Map<Integer, BitmapImage> bySize = scaleCache.computeIfAbsent(source, k -> new HashMap<>());
        BitmapImage result = bySize.get(size);
        // The cap is checked before inserting, so one source holds at most nine sizes at a time.
        if (result == null) {
            // Cap the per-source variant count so a stream of distinct sizes cannot grow without bound.
            if (bySize.size() > 8)
                bySize.clear();
            result = scale(source, size, size);
            bySize.put(size, result);
        }
        return result;
    }

    /**
     * Produces exactly targetWidth x targetHeight, with non-positive targets treated as 1.
     * Shrinking uses area averaging only; any axis that grows goes through a bicubic draw. For
     * example, a 100x40 source scaled to 64x64 is averaged to 64x40, then stretched to 64x64.
     */
    static BitmapImage scale(BitmapImage source, int targetWidth, int targetHeight) {
        int width = Math.max(1, targetWidth);
        int height = Math.max(1, targetHeight);

        // Area-average pass down to the target size, capped at the source size...
        int preW = Math.min(width, source.getWidth());
        int preH = Math.min(height, source.getHeight());
        BitmapImage pre = areaAverage(source, preW, preH);
        // The area pass alone is enough when neither axis grows.
        if (preW == width && preH == height)
            return pre;

        // ...then a bicubic resample up to the exact target when the source is smaller.
        BitmapImage result = new BitmapImage(width, height, 2);
        CanvasGraphics graphics = result.createRaster();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(pre, 0, 0, width, height, null);
        graphics.dispose();
        return result;
    }

    /**
     * Takes the centre square of the shorter side: 300x200 gives a 200x200 square at x offset 50.
     * An odd difference rounds the offset down. A square source is returned itself.
     */
    static BitmapImage cropToSquare(BitmapImage source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int size = Math.min(w, h);
        if (w == h)
            return source;
        return source.getSubimage((w - size) / 2, (h - size) / 2, size, size);
    }

    // ---- EXIF orientation ---------------------------------------------------------------------
    // A JPEG's pixel grid may be stored rotated or mirrored relative to how it should be viewed;
    // the intended orientation is recorded in the EXIF segment as tag 0x0112. The flag is read
    // and applied to the decoded pixels here.

    /** Unsigned 16-bit read at {@code pos}, little- or big-endian. */
    private static int readShort(byte[] b, int pos, boolean little) {
        // Masking undoes Java's signed bytes, so 0x80..0xFF read as 128..255.
        int first = b[pos] & 0xFF;
        int second = b[pos + 1] & 0xFF;
        return little ? (second << 8) | first : (first << 8) | second;
    }

    /** Unsigned 32-bit read at {@code pos}, little- or big-endian. Returned as a long to stay unsigned. */
    private static long readInt(byte[] b, int pos, boolean little) {
        long lo = readShort(b, pos, little);
        long hi = readShort(b, pos + 2, little);
        return little ? (hi << 16) | lo : (lo << 16) | hi;
    }

    /**
     * Circular thumbnail of the centre square of {@code source}; its size is the shorter side
     * clamped to 16..{@link #MAX_SIZE}.
     */
    static BitmapImage makeThumbnail(BitmapImage source) {
        // For example, 1000x600 gives 256, and 10x40 gives 16, which is scaled up.
        int scale = Math.max(16, Math.min(MAX_SIZE, Math.min(source.getWidth(), source.getHeight())));
        return renderSquare(source, scale, true);
    }

    /**
     * Rotates/mirrors {@code image} into its correct viewing orientation according to the EXIF
     * {@code orientation} flag (1..8). Orientation 1 (or any unrecognised value) returns the image
     * unchanged.
     */
    static BitmapImage applyOrientation(BitmapImage image, int orientation) {
        if (orientation <= 1 || orientation > 8)
            return image;

        int w = image.getWidth();
        int h = image.getHeight();
        // Orientations 5..8 turn the image by a quarter, so width and height swap: a 400x300 input
        // yields a 300x400 output.
        boolean swap = orientation >= 5;
        int outW = swap ? h : w;
        int outH = swap ? w : h;

        AffineTransform transform = switch (orientation) {
            case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);                    // mirror horizontal
            case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);                   // rotate 180
            case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);                    // mirror vertical
            case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);                     // transpose
            case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);                    // rotate 90 CW
            case 7 -> new AffineTransform(0, -1, -1, 0, h, w);                   // transverse
            case 8 -> new AffineTransform(0, -1, 1, 0, 0, w);                    // rotate 270 CW
            default -> new AffineTransform();
        };

        BitmapImage output = new BitmapImage(outW, outH, 2);
        CanvasGraphics graphics = output.createRaster();
        graphics.drawImage(image, transform, null);
        graphics.dispose();
        return output;
    }

    /**
     * Decodes {@code bytes} to a BitmapImage and bakes the EXIF orientation flag into the
     * pixels so the returned image is in its correct viewing orientation. Returns {@code null} if
     * the bytes are null or cannot be decoded.
     */
    static BitmapImage readOrientedImage(byte[] bytes) throws IOException {
        if (bytes == null)
            return null;
        // Decoding comes first, so bytes that cannot be decoded return null without any EXIF
        // parsing.
        BitmapImage decoded = ImageFiles.decodeStream(new ByteArrayInputStream(bytes));
        if (decoded == null)
            return null;
        int orientation = readExifOrientation(bytes);
        return orientation > 1 ? applyOrientation(decoded, orientation) : decoded;
    }

    /**
     * Decodes the EXIF orientation flag (1..8) from a JPEG byte stream, or 1 (no transform) when
     * absent, not a supported JPEG, or unreadable. Only segment structure, TIFF header, and IFD0
     * are parsed; any offset that does not fit in the segment aborts to the safe default.
     */
    static int readExifOrientation(byte[] b) {
        try {
            // The stream must open with the JPEG start marker FF D8; anything else reports no
            // rotation.
            if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8)
                return 1;

            int pos = 2;
            // The loop bound keeps the marker and its two length bytes inside the array before
            // they are read.
            while (pos + 4 <= b.length) {
                if ((b[pos] & 0xFF) != 0xFF)
                    return 1;
                int marker = b[pos + 1] & 0xFF;
                if (marker == 0xFF) { // fill byte, advance
                    pos++;
                    continue;
                }
                if (marker == 0xDA || marker == 0xD9) // SOS/EOI: no APP1 before image data
                    return 1;
                if (marker >= 0xD0 && marker <= 0xD7 || marker == 0x01) { // RST + TEM: no length
                    pos += 2;
                    continue;
                }
                // The big-endian length counts its own two bytes but not the marker, hence segEnd
                // = pos + 2 + segLen. A value below 2 cannot even cover the length field.
                int segLen = ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
                if (segLen < 2)
                    return 1;
                int segEnd = pos + 2 + segLen;
                if (marker == 0xE1) {
                    // segLen >= 16 puts the six-byte Exif id and the eight-byte TIFF header inside
                    // the segment, so reads up to tiff + 7 need no further bounds check.
                    boolean exif = segLen >= 16 && segEnd <= b.length
                            && b[pos + 4] == 'E' && b[pos + 5] == 'x' && b[pos + 6] == 'i'
                            && b[pos + 7] == 'f' && b[pos + 8] == 0 && b[pos + 9] == 0;
                    if (exif) {
                        int tiff = pos + 10;
                        boolean little;
                        if (b[tiff] == 'I' && b[tiff + 1] == 'I')
                            little = true;
                        else if (b[tiff] == 'M' && b[tiff + 1] == 'M')
                            little = false;
                        else
                            return 1;
                        // 42 is the TIFF magic number, read in the byte order just detected.
                        if (readShort(b, tiff + 2, little) != 42)
                            return 1;
                        // The offset counts from the start of the TIFF header; a value below 8
                        // would point back into the header.
                        long ifdOffset = readInt(b, tiff + 4, little);
                        if (ifdOffset < 8)
                            return 1;

                        long entryPos = tiff + ifdOffset;
                        if (entryPos + 2 > segEnd)
                            return 1;
                        // An IFD is a two-byte entry count followed by 12-byte entries: tag, type,
                        // count and value.
                        int entries = readShort(b, (int) entryPos, little);
                        for (int i = 0; i < entries; i++) {
                            int entry = (int) entryPos + 2 + i * 12;
                            if (entry + 12 > segEnd)
                                return 1;
                            if (readShort(b, entry, little) == 0x0112) {
                                // The orientation is a 16-bit value stored at the start of the
                                // entry's four-byte value field, at entry + 8.
                                int orientation = readShort(b, entry + 8, little);
                                return orientation >= 1 && orientation <= 8 ? orientation : 1;
                            }
                        }
                        // If IFD0 lacks the tag, the search ends here; later segments are not
                        // examined.
                        return 1;
                    }
                }
                // Other segments are skipped whole; a segEnd beyond the array ends the loop.
                pos = segEnd;
            }
        } catch (RuntimeException ignored) {
            // malformed EXIF: abort to default orientation
        }
        return 1;
    }

    /**
     * Draws source as size x size user units at (x, y). Under uniform, unsheared, positive scaling
     * the image is pre-scaled to device pixels, so the final draw does no resampling.
     */
    static void drawScaled(CanvasGraphics graphics, BitmapImage source, int x, int y, int size) {
        if (source == null || size <= 0)
            return;
        AffineTransform transform = graphics.getTransform();
        double zoom = transform.getScaleX();
        boolean axisAligned = transform.getShearX() == 0
                && transform.getShearY() == 0
                && zoom > 0
                && Math.abs(zoom - transform.getScaleY()) < 1E-9;
        // For example, size 32 at zoom 1.5 gives a 48-pixel copy. With rotation or shear the copy
        // stays at size and the transform does the rest.
        int projected = Math.max(1, axisAligned ? (int) Math.round(size * zoom) : size);
        BitmapImage scaled = getCachedScale(source, projected);
        if (!axisAligned) {
            // Bilinear is set only for this draw. The old hint is restored only when one was set;
            // otherwise bilinear remains.
            Object previous = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(scaled, x, y, size, size, null);
            if (previous != null)
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previous);
            return;
        }
        if (zoom == 1.0) {
            graphics.drawImage(scaled, x, y, null);
            return;
        }
        // Uniform scale: draw the pre-scaled copy at its device position without a transform.
        CanvasGraphics identity = (CanvasGraphics) graphics.create();
        identity.setTransform(new AffineTransform());
        // Device position is the translation plus the user offset times zoom: tx 10, x 20, zoom
        // 1.5 gives 40.
        identity.drawImage(scaled,
                (int) Math.round(transform.getTranslateX() + x * zoom),
                (int) Math.round(transform.getTranslateY() + y * zoom), null);
        // Only the copy's transform was reset, so the caller's graphics keeps its own transform.
        identity.dispose();
    }

    /**
     * Area-weighted box resample from {@code source} to {@code targetWidth} x {@code targetHeight}.
     * Each destination pixel averages all source pixels overlapping it by the covered fractional
     * area, with colour channels summed in premultiplied-alpha space and un-premultiplied once.
     */
    private static BitmapImage areaAverage(BitmapImage source, int targetWidth, int targetHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // For example, 100 columns to 30 gives scaleX 3.333. Column 1 covers source [3.333,
        // 6.667): pixels 3 and 6 weigh 0.667, and pixels 4 and 5 weigh 1.
        double scaleX = (double) sourceWidth / targetWidth;
        double scaleY = (double) sourceHeight / targetHeight;

        // Accumulation buffer: premultiplied [a*w, r*w, g*w, b*w] per destination pixel.
        double[] vertical = new double[targetWidth * targetHeight * 4];
        double[] rowSum = new double[targetWidth * 4];
        int[] rowPixels = new int[sourceWidth];

        // Horizontal spans are identical for every row, so compute them once.
        int[] spanStart = new int[targetWidth];
        int[] spanEnd = new int[targetWidth];
        for (int x = 0; x < targetWidth; x++) {
            // The epsilon stops an edge that should be an exact integer from rounding into the
            // neighbour. spanEnd is at least spanStart + 1, so every column reads a pixel.
            spanStart[x] = Math.min(sourceWidth - 1, (int) Math.floor(x * scaleX + 1e-9));
            spanEnd[x] = Math.max(spanStart[x] + 1, Math.min(sourceWidth, (int) Math.ceil((x + 1) * scaleX - 1e-9)));
        }

        for (int sy = 0; sy < sourceHeight; sy++) {
            source.getRGBArray(0, sy, sourceWidth, 1, rowPixels, 0, sourceWidth);
            for (int tx = 0; tx < targetWidth; tx++) {
                double left = tx * scaleX;
                double right = left + scaleX;
                double a = 0, r = 0, g = 0, b = 0, f;
                for (int sx = spanStart[tx]; sx < spanEnd[tx]; sx++) {
                    f = Math.min(right, sx + 1) - Math.max(left, sx);
                    if (f <= 0)
                        continue;
                    int rgb = rowPixels[sx];
                    int alpha = rgb >>> 24;
                    // Colour is weighted by alpha, so fully transparent pixels add no colour to
                    // the average.
                    a += alpha * f;
                    r += ((rgb >> 16) & 0xFF) * (alpha * f);
                    g += ((rgb >> 8) & 0xFF) * (alpha * f);
                    b += (rgb & 0xFF) * (alpha * f);
                }
                rowSum[tx * 4] = a;
                rowSum[tx * 4 + 1] = r;
                rowSum[tx * 4 + 2] = g;
                rowSum[tx * 4 + 3] = b;
            }

            // Fold this row into every destination row it overlaps, weighted by vertical coverage.
            double top = sy;
            double bottom = sy + 1;
            // ty0..ty1 are the destination rows that source row [sy, sy + 1) overlaps.
            int ty0 = Math.min(targetHeight - 1, (int) Math.floor(top / scaleY + 1e-9));
            int ty1 = Math.min(targetHeight - 1, (int) Math.floor((bottom - 1e-9) / scaleY));
            for (int ty = ty0; ty <= ty1; ty++) {
                double f = Math.min((ty + 1) * scaleY, bottom) - Math.max(ty * scaleY, top);
                if (f <= 0)
                    continue;
                int base = ty * targetWidth * 4;
                for (int i = 0; i < rowSum.length; i++)
                    vertical[base + i] += rowSum[i] * f;
            }
        }

        // Un-premultiply once at the end; the total weight per destination pixel is scaleX x scaleY.
        int[] argb = new int[targetWidth * targetHeight];
        // Weights for one destination pixel sum to scaleX * scaleY, so alpha / totalWeight is the
        // mean alpha. Dividing colour by the summed alpha undoes the premultiply.
        double totalWeight = scaleX * scaleY;
        for (int i = 0; i < argb.length; i++) {
            int base = i * 4;
            double alpha = vertical[base];
            // Pixels with no accumulated alpha stay 0, fully transparent.
            if (alpha <= 0)
                continue;
            int ia = clampToByte(alpha / totalWeight);
            int ir = clampToByte(vertical[base + 1] / alpha);
            int ig = clampToByte(vertical[base + 2] / alpha);
            int ib = clampToByte(vertical[base + 3] / alpha);
            argb[i] = (ia << 24) | (ir << 16) | (ig << 8) | ib;
        }
        BitmapImage output = new BitmapImage(targetWidth, targetHeight, 2);
        output.setPixels(0, 0, targetWidth, targetHeight, argb, 0, targetWidth);
        return output;
    }

    /**
     * Renders {@code source} as a square of {@code target} pixels masked to an anti-aliased
     * circle. The source is center-cropped to a square when {@code cropOverflow}, otherwise
     * squashed to a square.
     */
    static BitmapImage renderSquare(BitmapImage source, int target, boolean cropOverflow) {
        BitmapImage squared = cropOverflow ? cropToSquare(source) : source;
        // The image is scaled to target first, so the draw below is 1:1 and lines up with the
        // disc.
        BitmapImage glow = scale(squared, target, target);

        BitmapImage output = new BitmapImage(target, target, 2);
        CanvasGraphics graphics = output.createRaster();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        // The opaque disc is the mask; its anti-aliased edge carries partial alpha.
        graphics.fill(new Ellipse.DoubleEllipse(0, 0, target, target));

        // SRC_IN keeps image pixels only where the disc has alpha, scaled by that alpha; outside
        // the disc stays transparent.
        graphics.setComposite(AlphaComposite.SRC_IN);
        graphics.drawImage(glow, 0, 0, null);
        graphics.dispose();
        return output;
    }

    /** Rounds to the nearest integer and clamps to 0..255. */
    private static int clampToByte(double value) {
        long rounded = Math.round(value);
        return rounded < 0 ? 0 : rounded > 255 ? 255 : (int) rounded;
    }

}
