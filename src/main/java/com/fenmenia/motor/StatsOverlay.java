/*
 * Keeps and draws a small statistics panel. setFps and addPingSample update the text lines, and
 * each ping sample also paints one column into a 32-column ring-buffer graph, then copies it
 * unrolled into graphBuffer so draw shows the history with the newest sample on the right. Every
 * method is synchronized on the instance, so the text and images are read and changed under one
 * lock.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.TextMetrics;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.image.BitmapImage;

final class StatsOverlay {
    /**
     * One graph column per sample, so 32 samples show before the oldest is overwritten.
     */
    private static final int HISTORY_SIZE = 32;
    private static final int GRAPH_HEIGHT = 64;
    /**
     * A ping of MAX_PING fills the full 64-pixel height; taller bars are cut off at the top.
     */
    private static final int MAX_PING = 400;
    private static final Color BACKGROUND_COLOR = new Color(26, 33, 37, 77);
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 170);
    private static final Color FPS_COLOR = new Color(0x32FF32);
    private static final Color BAD_PING_COLOR = new Color(0xC13535);
    private static final Color HIGHLIGHT_COLOR = new Color(9, 18, 42, 115);
    private static final Color CLEAR_COLOR = new Color(0, 0, 0, 0);

    /**
     * graphImage is the ring written at historyIndex; graphBuffer is its unrolled copy that draw
     * shows.
     */
    private final BitmapImage graphImage = new BitmapImage(HISTORY_SIZE, GRAPH_HEIGHT, 2);
    private final BitmapImage graphBuffer = new BitmapImage(HISTORY_SIZE, GRAPH_HEIGHT, 2);
    private final Rectangle2D.DoubleRectangle barShape = new Rectangle2D.DoubleRectangle();
    private String pingText = "";
    private String fpsText = "";
    volatile String pingKey;
    private int historyIndex;
    private boolean hasGraph;
    boolean hidden;

    synchronized int computeHeight() {
        return 8 + ((pingText.isEmpty() ? 0 : 1) + (fpsText.isEmpty() ? 0 : 1)) * 21 + (hasGraph ? 69 : 0);
    }

    synchronized void setFps(int fps) {
        fpsText = "Fps: " + fps;
    }

    /**
     * maxPing sets the bar height, and a negative value draws a red bar at a fixed 150.
     */
    synchronized void addPingSample(int ping, int otherPing, double maxPing) {
        pingText = "Ping: " + ping + " - " + otherPing;
        pingKey = ping + "-" + otherPing;
        hasGraph = true;

        CanvasGraphics raster = graphImage.createRaster();
        int x = historyIndex;
        historyIndex = x + 1;
        if (historyIndex >= HISTORY_SIZE)
            historyIndex = 0;
        // SRC replaces the column with transparent instead of blending, erasing the bar drawn 32
        // samples earlier.
        raster.setComposite(AlphaComposite.SRC);
        raster.setColor(CLEAR_COLOR);
        raster.fillRect(x, 0, 1, GRAPH_HEIGHT);

        raster.setComposite(AlphaComposite.SRC_OVER);
        raster.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double displayPing;
        if (maxPing < 0) {
            raster.setColor(BAD_PING_COLOR);
            displayPing = 150;
        } else {
            raster.setColor(FPS_COLOR);
            displayPing = maxPing;
        }
        // For example, maxPing 100 gives 100 * 64 / 400 = 16 pixels, filled from y 48 to the
        // bottom.
        double barHeight = displayPing * GRAPH_HEIGHT / MAX_PING;
        barShape.setRect(x, GRAPH_HEIGHT - barHeight, 1, barHeight);
        raster.fill(barShape);
        raster.dispose();

        // Unroll the ring buffer so the newest column ends up on the right.
        CanvasGraphics buffer = graphBuffer.createRaster();
        buffer.setComposite(AlphaComposite.SRC);
        buffer.setColor(CLEAR_COLOR);
        buffer.fillRect(0, 0, HISTORY_SIZE, GRAPH_HEIGHT);
        buffer.setComposite(AlphaComposite.SRC_OVER);
        // Two shifted copies unroll the ring: with x = 5, the first draw puts columns 0..4 at
        // 26..30 and column 5 at 31, the second puts columns 6..31 at 0..25.
        int split = (HISTORY_SIZE - 1) - x;
        buffer.drawImage(graphImage, split, 0, null);
        buffer.drawImage(graphImage, -x - 1, 0, null);
        buffer.dispose();
    }

    synchronized void draw(CanvasGraphics graphics, Scene fonts, int boundsHeight) {
        int lineCount = (pingText.isEmpty() ? 0 : 1) + (fpsText.isEmpty() ? 0 : 1);
        int totalHeight = 8 + lineCount * 21 + (hasGraph ? 69 : 0);
        int top = boundsHeight - 4 - totalHeight;

        // hidden skips only the background box; the text and graph are still drawn.
        if (!hidden) {
            graphics.setColor(Scene.modernStyle ? HIGHLIGHT_COLOR : BACKGROUND_COLOR);
            if (Scene.modernStyle)
                graphics.fillRoundRect(4, top, 108, totalHeight, 20, 20);
            else
                graphics.fillRect(4, top, 108, totalHeight);
        }

        TextMetrics metrics = graphics.getFontMetrics(fonts.normalFont);
        // Centres the text in a 21-pixel line: the ascent plus half of the spare height.
        int textOffset = metrics.getAscent() + (21 - metrics.getAscent() - metrics.getDescent()) / 2;
        String[] lines = {pingText, fpsText};
        int y = top + 4;
        for (String line : lines) {
            if (!line.isEmpty()) {
                // The shadow is drawn twice, one pixel down and one down-right, under the white
                // text.
                graphics.setColor(SHADOW_COLOR);
                fonts.drawString(graphics, fonts.normalFont, line, 8 + 1, y + textOffset + 1);
                fonts.drawString(graphics, fonts.normalFont, line, 8, y + textOffset + 1);
                graphics.setColor(Color.WHITE);
                fonts.drawString(graphics, fonts.normalFont, line, 8, y + textOffset);
                y += 21;
            }
        }
        if (hasGraph) {
            Object previous = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // Nearest-neighbour stretches the 32 columns to 100 pixels without blending
            // neighbouring bars; the earlier hint is put back only when one was set.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST);
            graphics.drawImage(graphBuffer, 8, y, 100, GRAPH_HEIGHT, null);
            if (previous != null)
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previous);
        }

        fonts.label("estadisticas", 4, top, 108, totalHeight);
    }

    /**
     * When pingText is empty, its middle-dot separator is dropped as well.
     */
    synchronized String getDescription() {
        return (pingText.isEmpty() ? "" : pingText + " \u00b7 ") + fpsText + (hasGraph ? " \u00b7 con gr\u00e1fico" : "");
    }
}
