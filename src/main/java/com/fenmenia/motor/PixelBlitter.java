/*
 * Composites packed ARGB int pixels onto an int destination buffer with source-over blending,
 * treating the source as premultiplied: each source colour channel is added to the destination
 * channel scaled by 256 minus source alpha. blendRows copies an axis-aligned rectangle, and
 * drawTransformed draws a uniformly scaled, bilinearly filtered copy centred on a point. The two
 * drawBitmap methods check preconditions, return false unless the image exposes a PixelBuffer and
 * the graphics transform is a whole-number translation, and otherwise clip and delegate to those
 * two. Blended pixels carry no alpha byte.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Rectangle;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.PixelBuffer;

final class PixelBlitter {
  /**
   * Scratch rows shared by every blendRows call; they only grow, to the widest width requested,
   * and are always replaced together.
   */
  private static int[] srcRow = new int[0];
  private static int[] dstRow = new int[0];

  // Runs both blend paths repeatedly on small scratch buffers.
  static void drawTestPattern() {
    final int sw = 64, sh = 6;
    final int[] source = new int[sw * sh];
    final int[] target = new int[sw * sh];

    for (int i = 0; i < source.length; i++) {
      final int blue = (i * 37) & 0xff;
      // The top byte (i * 37) & 0xff takes every value from 0 to 255 across the buffer, so samples
      // range from transparent to opaque.
      source[i] = (blue << 24) | ((blue / 2) << 16) | ((blue / 3) << 8) | blue / 4;
      target[i] = 0x336699 + i;
    }

    for (int frame = 0; frame < 3000; frame++) {
      // Even frames use 256, which skips the alpha-scaling pass; odd frames use 40 + (frame &
      // 127), which is 41 to 167 because the low bit is set.
      final int solidAlpha = (frame & 1) == 0 ? 256 : 40 + (frame & 127);
      blendRows(source, sw, 0, 0, target, sw, 0, 0, sw, sh, solidAlpha);

      final double centerX = sw / 2.0;
      final double centerY = sh / 2.0;
      // Scale steps from 0.86 to 1.05 in 0.01 increments and repeats every 20 frames.
      final double scale = 0.86 + (frame % 20) * 0.01;
      final int alpha = (frame & 2) == 0 ? 256 : 30 + (frame & 127);
      drawTransformed(source, sw, sh, target, sw, centerX, centerY, scale, alpha, 0, 0, sw, sh);
    }
  }

  /**
   * Draws source scaled by scale so its centre lands on (centerX, centerY), sampled bilinearly in
   * 16.16 fixed point, into target rows of targetStride pixels, limited to the half-open box
   * left..right by top..bottom. Both axes step by the same deltaX, so scaling is uniform.
   */
  static void drawTransformed(
      final int[] source,
      final int sourceWidth,
      final int sourceHeight,
      final int[] target,
      final int targetStride,
      final double centerX,
      final double centerY,
      final double scale,
      final int alpha,
      int left,
      int top,
      int right,
      int bottom) {
    // The negated comparison also rejects a NaN scale; images need at least two columns and rows
    // because every sample reads a 2x2 block.
    if (!(scale > 0.05) || alpha <= 0 || sourceWidth < 2 || sourceHeight < 2) {
      return;
    }

    final double inverse = 1.0 / scale;
    // startX and startY are target coordinates of the scaled image's top-left corner; with scale
    // 1, width 64 and centerX 32, startX is 0.
    final double startX = centerX - sourceWidth * scale / 2.0;
    final double startY = centerY - sourceHeight * scale / 2.0;
    // Source step per target pixel in 16.16; scale 2 gives 32768, half a source pixel.
    final int deltaX = (int) Math.round(65536.0 * inverse);
    final double interior = 0.5 * scale;
    // Keeps only target pixels whose centres map between the centres of the first and last source
    // pixels, and makes right and bottom inclusive.
    left = Math.max(left, (int) Math.ceil(startX + interior - 0.5));
    right =
        Math.min(
            right - 1, (int) Math.floor(startX + (sourceWidth - 0.5) * scale - 0.5));
    top = Math.max(top, (int) Math.ceil(startY + interior - 0.5));
    bottom =
        Math.min(
            bottom - 1, (int) Math.floor(startY + (sourceHeight - 0.5) * scale - 0.5));
    if (left > right || top > bottom) {
      return;
    }

    // Source position of the first pixel centre in 16.16, shifted half a pixel so integer values
    // fall on source pixel centres.
    long sourceX =
        Math.round((left + 0.5 - startX) * inverse * 65536.0 - 65536.0 * 0.5);
    // Rounding can leave the estimates a step outside the image; these loops trim until the first
    // sample is non-negative and the last integer column is at most sourceWidth - 2, keeping sx +
    // 1 in the row. With scale 1 and width 64, sourceX is 0 and right starts at 63; (63 * 65536)
    // >> 16 = 63 exceeds 62, so right drops to 62.
    while (left <= right && sourceX < 0) {
      left++;
      sourceX += deltaX;
    }
    while (left <= right
        && ((sourceX + (long) (right - left) * deltaX) >> 16) > sourceWidth - 2) {
      right--;
    }
    long sourceY =
        Math.round((top + 0.5 - startY) * inverse * 65536.0 - 65536.0 * 0.5);
    while (top <= bottom && sourceY < 0) {
      top++;
      sourceY += deltaX;
    }
    while (top <= bottom
        && ((sourceY + (long) (bottom - top) * deltaX) >> 16) > sourceHeight - 2) {
      bottom--;
    }

    while (top <= bottom) {
      final int y = (int) (sourceY >> 16);
      final int rowStart = y * sourceWidth;
      final int nextRow = rowStart + sourceWidth;
      // The top eight fractional bits give the row weight; adding bit 7 maps 255 to 256, so
      // weights span 0..256 and weight1 + weight2 is always 256.
      final int yFraction = ((int) (sourceY >> 8)) & 0xff;
      final int yWeight2 = yFraction + (yFraction >> 7);
      final int yWeight1 = 256 - yWeight2;
      int target0 = top * targetStride + left;
      long currentX = sourceX;
      for (int x = left; x <= right; x++) {
        final int sx = (int) (currentX >> 16);
        final int sample0 = rowStart + sx;
        final int rgb00 = source[sample0];
        final int rgb01 = source[sample0 + 1];
        final int sample1 = nextRow + sx;
        final int rgb10 = source[sample1];
        final int rgb11 = source[sample1 + 1];

        // Four zero samples are fully transparent, so the target pixel is left unchanged.
        if ((rgb00 | rgb01 | rgb10 | rgb11) != 0) {
          final int xFraction = ((int) (currentX >> 8)) & 0xff;
          final int xWeight2 = xFraction + (xFraction >> 7);
          final int xWeight1 = 256 - xWeight2;

          // Red and blue are interpolated together in 16-bit lanes of one int; each weighted lane
          // stays at most 0xff00, so lanes never carry into each other.
          int rb =
              ((((rgb00 & 0xff00ff) * xWeight1 + (rgb01 & 0xff00ff) * xWeight2) >>> 8)
                          & 0xff00ff)
                      * yWeight1
                  + ((((rgb10 & 0xff00ff) * xWeight1 + (rgb11 & 0xff00ff) * xWeight2) >>> 8)
                          & 0xff00ff)
                      * yWeight2;
          rb = (rb >>> 8) & 0xff00ff;

          // Alpha and green are shifted into the same lane layout and interpolated alike, leaving
          // alpha in bits 16-23 and green in bits 0-7.
          int ag =
              (((((rgb00 >>> 8) & 0xff00ff) * xWeight1
                              + ((rgb01 >>> 8) & 0xff00ff) * xWeight2)
                          >>> 8)
                      & 0xff00ff)
                  * yWeight1
                  + (((((rgb10 >>> 8) & 0xff00ff) * xWeight1
                              + ((rgb11 >>> 8) & 0xff00ff) * xWeight2)
                          >>> 8)
                      & 0xff00ff)
                      * yWeight2;
          ag = (ag >>> 8) & 0xff00ff;

          // A partial alpha scales all four channels, so colour stays proportional to the reduced
          // alpha.
          if (alpha < 256) {
            rb = ((rb * alpha) >>> 8) & 0xff00ff;
            ag = ((ag * alpha) >>> 8) & 0xff00ff;
          }

          // Maps alpha 0..255 to 0..256, so a fully opaque sample gives inverseAlpha 0 and
          // replaces the destination.
          final int sourceAlpha = (ag >>> 16) + (ag >>> 23);
          final int inverseAlpha = 256 - sourceAlpha;
          final int base = target[target0];
          // Interpolated colour plus destination red/blue and green scaled by inverseAlpha; no
          // alpha byte is written back.
          target[target0] =
              (rb | ((ag & 0xff) << 8))
                  + ((((base & 0xff00ff) * inverseAlpha) >>> 8) & 0xff00ff)
                  + ((((base & 0xff00) * inverseAlpha) >>> 8) & 0xff00);
        }
        currentX += deltaX;
        target0++;
      }
      sourceY += deltaX;
      top++;
    }
  }

  /**
   * Draws image unscaled with its top-left at (x, y) in user space. Requires
   * RenderFlags.pixelAccess, a type-3 image backed by a PixelBuffer and a transform that is only a
   * whole-number translation; otherwise it returns false having drawn nothing.
   */
  static boolean drawBitmapClipped(
      final CanvasGraphics target,
      final BitmapImage image,
      final int x,
      final int y,
      final int[] destination,
      final int destinationWidth,
      final int destinationHeight,
      final int alpha) {
    if (!RenderFlags.pixelAccess
        || destination == null
        || image == null
        || image.getType() != 3
        || !(image.getWriter().getRaster() instanceof PixelBuffer)) {
      return false;
    }
    final AffineTransform transform = target.getTransform();
    if (transform.getScaleX() != 1.0
        || transform.getScaleY() != 1.0
        || transform.getShearX() != 0.0
        || transform.getShearY() != 0.0
        || transform.getTranslateX() != Math.rint(transform.getTranslateX())
        || transform.getTranslateY() != Math.rint(transform.getTranslateY())) {
      return false;
    }

    // The image rectangle is clipped in user space to the graphics clip, then to the destination
    // buffer shifted back by the translation. Example: x = -10, width 50, no clip, offset 0 and
    // destinationWidth 100 give clippedLeft 0, source column 10 and a copy width of 40.
    final int width = image.getWidth();
    final int height = image.getHeight();
    int destinationLeft = x;
    int destinationTop = y;
    int destinationRight = x + width;
    int destinationBottom = y + height;
    final Rectangle bounds = target.getClipBounds();
    if (bounds != null) {
      destinationLeft = Math.max(destinationLeft, bounds.x);
      destinationTop = Math.max(destinationTop, bounds.y);
      destinationRight = Math.min(destinationRight, bounds.x + bounds.width);
      destinationBottom = Math.min(destinationBottom, bounds.y + bounds.height);
    }

    final int offsetX = (int) transform.getTranslateX();
    final int offsetY = (int) transform.getTranslateY();
    final int clippedLeft = Math.max(destinationLeft, -offsetX);
    final int clippedTop = Math.max(destinationTop, -offsetY);
    final int clippedRight = Math.min(destinationRight, destinationWidth - offsetX);
    final int clippedBottom = Math.min(destinationBottom, destinationHeight - offsetY);
    if (clippedRight > clippedLeft && clippedBottom > clippedTop) {
      final int[] source = ((PixelBuffer) image.getWriter().getRaster()).getPixels();
      blendRows(
          source,
          width,
          clippedLeft - x,
          clippedTop - y,
          destination,
          destinationWidth,
          clippedLeft + offsetX,
          clippedTop + offsetY,
          clippedRight - clippedLeft,
          clippedBottom - clippedTop,
          Math.min(256, alpha));
    }
    // True also when clipping leaves nothing to draw.
    return true;
  }

  /**
   * Scaled counterpart of drawBitmapClipped: (x, y) is the centre of the scaled image, and the
   * clip is moved into device space by adding the translation before being intersected with the
   * buffer.
   */
  static boolean drawBitmapTransformed(
      final CanvasGraphics target,
      final BitmapImage image,
      final double x,
      final double y,
      final double scale,
      final int[] destination,
      final int destinationWidth,
      final int destinationHeight,
      final int alpha) {
    if (!RenderFlags.pixelAccess
        || destination == null
        || image == null
        || image.getType() != 3
        || !(image.getWriter().getRaster() instanceof PixelBuffer)) {
      return false;
    }
    final AffineTransform transform = target.getTransform();
    if (transform.getScaleX() != 1.0
        || transform.getScaleY() != 1.0
        || transform.getShearX() != 0.0
        || transform.getShearY() != 0.0
        || transform.getTranslateX() != Math.rint(transform.getTranslateX())
        || transform.getTranslateY() != Math.rint(transform.getTranslateY())) {
      return false;
    }

    final int offsetX = (int) transform.getTranslateX();
    final int offsetY = (int) transform.getTranslateY();
    int left = 0;
    int top = 0;
    int right = destinationWidth;
    int bottom = destinationHeight;
    final Rectangle bounds = target.getClipBounds();
    if (bounds != null) {
      left = Math.max(left, bounds.x + offsetX);
      top = Math.max(top, bounds.y + offsetY);
      right = Math.min(right, bounds.x + bounds.width + offsetX);
      bottom = Math.min(bottom, bounds.y + bounds.height + offsetY);
    }
    // An empty visible area still returns true.
    if (right <= left || bottom <= top) {
      return true;
    }

    final int[] source = ((PixelBuffer) image.getWriter().getRaster()).getPixels();
    drawTransformed(
        source,
        image.getWidth(),
        image.getHeight(),
        destination,
        destinationWidth,
        x + offsetX,
        y + offsetY,
        scale,
        Math.min(256, alpha),
        left,
        top,
        right,
        bottom);
    return true;
  }

  /**
   * Composites a width by height block from source at (sourceX, sourceY) onto destination at
   * (destinationX, destinationY); strides are row lengths. There are no bounds checks, so
   * System.arraycopy throws IndexOutOfBoundsException if any row leaves either array.
   */
  static void blendRows(
      final int[] source,
      final int sourceStride,
      final int sourceX,
      final int sourceY,
      final int[] destination,
      final int destinationStride,
      final int destinationX,
      final int destinationY,
      final int width,
      final int height,
      final int alpha) {
    if (width <= 0 || height <= 0 || alpha <= 0) {
      return;
    }
    // Both scratch rows are grown together, so checking one length covers both.
    if (srcRow.length < width) {
      srcRow = new int[width];
      dstRow = new int[width];
    }
    final int[] s = srcRow;
    final int[] d = dstRow;
    for (int row = 0; row < height; row++) {
      final int destinationOffset = (destinationY + row) * destinationStride + destinationX;
      // Each row is copied into scratch, blended there and copied back, so the alpha scaling below
      // rewrites s rather than the caller's source array.
      System.arraycopy(source, (sourceY + row) * sourceStride + sourceX, s, 0, width);
      System.arraycopy(destination, destinationOffset, d, 0, width);
      if (alpha < 256) {
        for (int i = 0; i < width; i++) {
          final int color = s[i];
          // Scales all four channels by alpha/256; masking the AG product with ~0xff00ff keeps it
          // in place. Example: 0x80402010 at alpha 128 becomes 0x40201008.
          s[i] =
              (((color & 0xff00ff) * alpha) >>> 8) & 0xff00ff
                  | (((color >>> 8) & 0xff00ff) * alpha) & ~0xff00ff;
        }
      }

      for (int i = 0; i < width; i++) {
        final int sourceColor = s[i];
        final int destinationColor = d[i];
        // Adding the top bit maps alpha 255 to 256, so an opaque source gives inverseAlpha 0.
        final int sourceAlpha = (sourceColor >>> 24) + (sourceColor >>> 31);
        final int inverseAlpha = 256 - sourceAlpha;
        // Source RGB is added to destination red/blue and green scaled by inverseAlpha; neither
        // alpha byte is carried into the result.
        d[i] =
            (sourceColor & 0xffffff)
                + (((destinationColor & 0xff00ff) * inverseAlpha) >>> 8 & 0xff00ff)
                + (((destinationColor & 0xff00) * inverseAlpha) >>> 8 & 0xff00);
      }
      System.arraycopy(d, 0, destination, destinationOffset, width);
    }
  }

  private PixelBlitter() {}
}
