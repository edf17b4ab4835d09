/*
 * Single shared environment for display queries: it counts as headless whenever AppHost has no
 * canvas surface, offers a fixed list of font families and one display device, and takes its
 * screen bounds from ToolkitProvider.
 */
package com.fenmenia.awt;

public class DisplayEnvironment {
    private static final DisplayEnvironment INSTANCE = new DisplayEnvironment();

    public static DisplayEnvironment getInstance() {
        return INSTANCE;
    }

    public static boolean isHeadless() {
        return AppHost.canvasSurface == null;
    }

    public String[] getFontFamilyNames() {
        return new String[]{"Dialog", "Monospaced", "SansSerif", "Serif"};
    }

    public DisplayDevice getDefaultDisplayDevice() {
        return new DisplayDevice();
    }

    public Rectangle getDefaultScreenBounds() {
        return ToolkitProvider.INSTANCE.getScreenBounds();
    }

    /**
     * Holds one device, built fresh on each call, as getDefaultDisplayDevice also does.
     */
    public DisplayDevice[] getDisplayDevices() {
        return new DisplayDevice[]{new DisplayDevice()};
    }

    public boolean supportsTransform(TextFont font) {
        return true;
    }
}
