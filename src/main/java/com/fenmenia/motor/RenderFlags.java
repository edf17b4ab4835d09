/*
 * Caches one rendered layer in an offscreen bitmap and decides each frame whether to redraw it.
 * The caller runs prepareLayer. A non-null result is the graphics to draw the layer into, in scene
 * coordinates, and restoreState must follow. drawCached then blits the bitmap either way. While
 * the layer draws, the Scene's cursor flags, tooltip and hit regions are captured here, so frames
 * that reuse the bitmap can replay them into the Scene as if the layer had been drawn.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.image.BitmapImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Guarda el ultimo cuadro dibujado de una capa y decide si hay que volver a
 * dibujarla o si basta con reutilizar la imagen guardada.
 *
 * Cuenta cuantas veces se volvio a dibujar la capa
 * ({@link com.fenmenia.motor.RenderFlags#usageCount},
 * {@link com.fenmenia.motor.RenderFlags#activationCount}) y cuantas veces
 * se reutilizo el cuadro guardado
 * ({@link com.fenmenia.motor.RenderFlags#flushCount}).
 */
final class RenderFlags {
    static final boolean LAYERS_DISABLED;
    /**
     * Whether the int[] of the frame (FieldRenderer.pixelBuffer and the like) may be written
     * directly, by FieldRenderer's field cache, PixelBlitter and WeatherRenderer. Off: a
     * BitmapImage's array reaches its bitmap only until the next Canvas draw ends the borrow, so
     * direct writes mixed with Canvas drawing would be lost.
     */
    static volatile boolean pixelAccess;
    /**
     * Chooses the bitmap kind, and when true skips both the transparent clear and the PixelBlitter
     * path.
     */
    private final boolean software;
    int usageCount;
    int flushCount;
    int activationCount;
    private BitmapImage buffer;
    private CanvasGraphics graphics;
    private long lastRenderTime;
    /**
     * Pointer position at the last redraw. MIN_VALUE makes the first pointer read count as a move.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    /**
     * Scene rectangle the buffer covers; drawCached blits the bitmap back at cacheX, cacheY.
     */
    private int cacheX;
    private int cacheY;
    private int cacheWidth;
    private int cacheHeight;
    private boolean lastOverlayVisible;
    private boolean lastPointerCaptured;
    private boolean lastMode;
    /**
     * Hit regions recorded during the last redraw, copied into the Scene's boxes on frames that
     * reuse the bitmap.
     */
    private final Map<String, int[]> cachedEntries = new HashMap<>();
    /**
     * Cursor and tooltip state set by earlier layers, held aside while this layer draws and merged
     * back in restoreState.
     */
    private boolean carriedHandCursor;
    private boolean carriedTextCursor;
    private boolean carriedHoverChanged;
    private String cachedLabel;
    private String cachedTitle;
    private String cachedSubtitle;
    private int[] cachedOffsets;
    /**
     * Set when the pointer was pressed at the last redraw, which forces one more redraw on the
     * next call, such as the frame after release.
     */
    private boolean locked;
    /**
     * True from a redraw's prepareLayer until the next prepareLayer. exportEntries uses it to skip
     * replaying regions the Scene has just recorded live.
     */
    private boolean rendered;
    /**
     * Cursor and tooltip state this layer itself produced at its last redraw, replayed when the
     * bitmap is reused.
     */
    private boolean savedMarkA;
    private boolean savedMarkB;
    private boolean savedHoverChanged;
    private String savedText;
    private String savedStyle;
    private String savedFont;
    private int[] savedOffsets;

    static {
        // La variable de entorno se lee, pero el valor queda siempre en false.
        "no".equals(System.getenv("MOTOR_CAPAS"));
        LAYERS_DISABLED = false;
    }

    RenderFlags(boolean software) {
        this.software = software;
    }

    private boolean containsPoint(int x, int y) {
        return x >= cacheX && x < cacheX + cacheWidth && y >= cacheY && y < cacheY + cacheHeight;
    }

    CanvasGraphics prepareLayer(CanvasGraphics g, Scene f, int x, int y, int w, int h, double interval, boolean eventual) {
        long now = System.nanoTime();
        int mx = f.pointerX;
        int my = f.pointerY;
        boolean press = f.pressed;
        // Uses the old rectangle and the old pointer, so moving the pointer off the layer still
        // triggers a redraw.
        boolean coveredBefore = buffer != null && containsPoint(lastX, lastY);
        boolean sizeChanged = buffer == null || x != cacheX || y != cacheY
            || w != cacheWidth || h != cacheHeight;
        cacheX = x;
        cacheY = y;
        cacheWidth = w;
        cacheHeight = h;
        boolean mouseChanged = mx != lastX || my != lastY;
        // interval is in milliseconds, compared against nanoTime: 16 means 16,000,000 ns. Once
        // throttleRedraws is set, a redraw driven only by time waits 3x as long, 48 ms.
        boolean due = now - lastRenderTime >= interval * 1e6;
        boolean dirty = eventual || sizeChanged || f.needsRedraw || f.redrawPending ||
            f.redrawForced || f.pendingRedraws != 0 || press || locked ||
            (mouseChanged && (coveredBefore || containsPoint(mx, my))) ||
            f.overlayVisible != lastOverlayVisible || f.pointerCaptured != lastPointerCaptured
            || Scene.modernStyle != lastMode ||
            (due && (!f.throttleRedraws || now - lastRenderTime >= 3.0 * interval * 1e6))
            || savedHoverChanged;
        rendered = false;
        if (!dirty || w < 1 || h < 1) {
            // On reuse, the saved cursor and tooltip are replayed only while the pointer is over
            // the layer and no overlay shows and no capture holds the pointer.
            if (buffer != null && containsPoint(mx, my) && !f.overlayVisible && !f.pointerCaptured) {
                f.handCursor |= savedMarkA;
                f.textCursor |= savedMarkB;
                if (savedText != null) {
                    f.tooltipText = savedText;
                    f.tooltipTitle = savedStyle;
                    f.tooltipDetail = savedFont;
                    f.tooltipBounds = savedOffsets;
                }
            }
            // Null tells the caller to skip drawing. A dirty layer with an empty size also lands
            // here, without updating the pointer state.
            return null;
        }
        // Later layers sharing this Scene then need the longer 3× wait for time-only redraws.
        if (due) {
            f.throttleRedraws = true;
        }
        // The bitmap is reallocated only when its size changes; a move alone keeps it.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = new BitmapImage(w, h, software ? 1 : 3);
        }
        lastX = mx;
        lastY = my;
        locked = press;
        lastOverlayVisible = f.overlayVisible;
        lastPointerCaptured = f.pointerCaptured;
        lastMode = Scene.modernStyle;
        graphics = buffer.createRaster();
        // Clears the previous frame's pixels to transparent before the bitmap is reused.
        if (!software) {
            graphics.setComposite(AlphaComposite.CLEAR);
            graphics.fillRect(0, 0, w, h);
            graphics.setComposite(AlphaComposite.SRC_OVER);
        }
        graphics.setRenderingHints(g.getRenderingHints());
        // The translate and the clip let callers draw in scene coordinates into a bitmap whose
        // origin is (x, y).
        graphics.translate(-x, -y);
        graphics.clipRect(x, y, w, h);
        cachedEntries.clear();
        // Hit regions the layer records while drawing go into cachedEntries.
        f.hitRegionRecorder = cachedEntries;
        carriedHandCursor = f.handCursor;
        carriedTextCursor = f.textCursor;
        carriedHoverChanged = f.hoverChanged;
        cachedLabel = f.tooltipText;
        cachedTitle = f.tooltipTitle;
        cachedSubtitle = f.tooltipDetail;
        cachedOffsets = f.tooltipBounds;
        // Clears this Scene state so that restoreState sees only what this layer sets.
        f.handCursor = false;
        f.textCursor = false;
        f.hoverChanged = false;
        f.tooltipText = null;
        rendered = true;
        return graphics;
    }

    /**
     * Resetting lastX makes any pointer position count as a move. A null savedText stops tooltip
     * replay, and the saved cursor and hover flags are cleared.
     */
    void reset() {
        lastRenderTime = 0L;
        lastX = Integer.MIN_VALUE;
        savedMarkA = false;
        savedMarkB = false;
        savedHoverChanged = false;
        savedText = null;
    }

    void draw(CanvasGraphics g, Scene f) {
        drawCached(g, f, null, 0, 0);
    }

    void drawCached(CanvasGraphics g, Scene f, int[] base, int wx, int wy) {
        if (buffer == null) {
            return;
        }
        exportEntries(f);
        // Non-software layers first try the direct pixel path. If it returns false, drawImage
        // draws the bitmap instead.
        if (!software && PixelBlitter.drawBitmapClipped(g, buffer, cacheX, cacheY, base, wx, wy, 256)) {
            return;
        }
        g.drawImage(buffer, cacheX, cacheY, null);
    }

    void exportEntries(Scene f) {
        // Skipped right after a redraw, since the Scene already holds those regions. Each reuse
        // increments flushCount.
        if (buffer == null || rendered) {
            return;
        }
        f.boxes.putAll(cachedEntries);
        flushCount++;
    }

    void restoreState(Scene f) {
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
        f.hitRegionRecorder = null;
        // What this layer set is stored for replay first. Then the earlier layers' flags are ORed
        // back, and their tooltip is restored if this layer set none.
        savedMarkA = f.handCursor;
        savedMarkB = f.textCursor;
        savedHoverChanged = f.hoverChanged;
        savedText = f.tooltipText;
        savedStyle = f.tooltipTitle;
        savedFont = f.tooltipDetail;
        savedOffsets = f.tooltipBounds;
        f.handCursor |= carriedHandCursor;
        f.textCursor |= carriedTextCursor;
        f.hoverChanged |= carriedHoverChanged;
        if (f.tooltipText == null) {
            f.tooltipText = cachedLabel;
            f.tooltipTitle = cachedTitle;
            f.tooltipDetail = cachedSubtitle;
            f.tooltipBounds = cachedOffsets;
        }
        // Marks the redraw time that the next 'due' check measures from.
        lastRenderTime = System.nanoTime();
        usageCount++;
        activationCount++;

    }

}
