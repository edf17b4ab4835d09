/*
 * Reports the display mode from AppHost's canvas surface, falling back to 1280x720 at 60 when
 * there is none; there is no window, setWindow ignores its argument, and full-screen is not
 * supported.
 */
package com.fenmenia.awt;

public class DisplayDevice {
    public ToolkitProvider getToolkit() {
        return ToolkitProvider.INSTANCE;
    }

    public PixelFormat getDisplayMode() {
        AppHost.CanvasSurface canvasSurface = AppHost.canvasSurface;
        // The refresh rate is rounded to the nearest whole number, so 59.94 Hz gives 60.
        return canvasSurface == null
                ? new PixelFormat(1280, 720, 32, 60)
                : new PixelFormat(canvasSurface.ancho(), canvasSurface.alto(), 32, Math.round(canvasSurface.hz()));
    }

    public Widget getWindow() {
        return null;
    }

    public boolean isFullScreenSupported() {
        return false;
    }

    public void setWindow(Widget window) {
    }
}
