/*
 * Draws a small rounded pill at the top-left with the frame rate and, when known, the ping. For
 * six seconds it swaps that text for a warning when the device stall time or the ping crosses a
 * limit. Times come from System.nanoTime. The latest warning is also copied into a volatile field
 * so other threads can read it.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.TextFont;

final class FrameMeter {

    private static final Color panelColor = new Color(6, 12, 26, 170);
    private static final Color textColor = new Color(0xDCE6F5);
    private static final Color warnColor = new Color(0xFFD166);

    private long lastFrameTime;
    private String warning = "";
    private long warnUntil;

    volatile String warningText = "";

    void reset() {
        lastFrameTime = System.nanoTime();
        warning = "";
        warnUntil = 0;
    }

    void draw(CanvasGraphics g, Scene s, int fps, double deviceMs, double pingMs) {
        long now = System.nanoTime();
        // True once more than 3 s have passed since reset() stored lastFrameTime; draw itself does
        // not update that timestamp.
        boolean freshFrame = now - lastFrameTime > 3_000_000_000L;
        if (freshFrame && deviceMs >= 120) {
            warning = "\uD83D\uDC22 Tu equipo se trab\u00F3 " + Math.round(deviceMs) + " ms";
            warnUntil = now + 6_000_000_000L;
            warningText = warning;
        } else if (freshFrame && pingMs >= 200 && now > warnUntil) {
            warning = "\uD83C\uDF10 Tu conexi\u00F3n: ping de " + Math.round(pingMs);
            warnUntil = now + 6_000_000_000L;
            warningText = warning;
        }
        boolean showWarning = now < warnUntil;
        String text = showWarning ? warning
                : fps + " cuadros" + (pingMs >= 0 ? " \u00B7 ping " + Math.round(pingMs) : "");
        TextFont labelFont = s.font(1, 11.5);
        // Adds 22 px to the measured text width. The pill starts at x 8 and the text at x 19,
        // which leaves 11 px on each side.
        int width = s.textWidth(g, labelFont, text) + 22;
        g.setColor(panelColor);
        g.fillRoundRect(8, 6, width, 23, 23, 23);
        g.setColor(showWarning ? warnColor : textColor);
        s.drawString(g, labelFont, text, 19, Scene.centerY(g, labelFont, 6, 23));
        s.label("medidor", 8, 6, width, 23);
    }
}
