/*
 * Copies the given cutout mode unchanged into the window layout parameters.
 */
package com.fenmenia.motor;

import android.view.WindowManager;

public final class DisplayCutoutCompat {
    public static void applyCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
