/*
 * Abstract drawing surface whose subclasses implement every drawing, clipping, colour, font and
 * image method. The only concrete member is the no-argument getFontMetrics, which reads getFont
 * and passes the result to the abstract one-argument overload. A subclass therefore supplies
 * getFont and that overload, and both forms work.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.image.RenderHint;

/**
 * Abstract drawing surface with integer-coordinate primitives. The clip accessors use Shape, the
 * colour accessors use Color and the font accessors use TextFont, so a value read from a getter
 * fits the matching setter.
 */
public abstract class Renderer {
    public abstract void setClip(int x, int y, int width, int height);

    public abstract void setClip(Shape clip);

    public abstract void setColor(Color color);

    public abstract void setFont(TextFont font);

    public abstract void translate(int x, int y);

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract Renderer create();

    public abstract void dispose();

    public abstract void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    /**
     * Coordinates come as two corner pairs, destination first and then source, unlike the
     * overloads below, which take an origin with or without a size.
     */
    public abstract boolean drawImage(DrawableImage image, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2, RenderHint observer);

    public abstract boolean drawImage(DrawableImage image, int x, int y, int width, int height, RenderHint observer);

    public abstract boolean drawImage(DrawableImage image, int x, int y, RenderHint observer);

    public abstract void clearRect(int x, int y, int width, int height);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    /**
     * nPoints says how many entries of xPoints and yPoints are used.
     */
    public abstract void fillPolygon(int[] xPoints, int[] yPoints, int nPoints);

    public abstract void drawPolygon(int[] xPoints, int[] yPoints, int nPoints);

    public abstract void drawOval(int x, int y, int width, int height);

    public abstract void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract void drawString(String s, int x, int y);

    public abstract void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public abstract void fillOval(int x, int y, int width, int height);

    public abstract void drawPolyline(int[] xPoints, int[] yPoints, int nPoints);

    public abstract void clipRect(int x, int y, int width, int height);

    public abstract void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract Shape getClip();

    public abstract Rectangle getClipBounds();

    public abstract Color getColor();

    public abstract TextFont getFont();

    /**
     * Fetches metrics for whatever getFont returns, passing null straight on to
     * getFontMetrics.
     */
    public TextMetrics getFontMetrics() {
        return (getFontMetrics(getFont()));
    }

    /**
     * This receives null when it is called through the no-argument overload while getFont returns
     * null.
     */
    public abstract TextMetrics getFontMetrics(TextFont font);
}
