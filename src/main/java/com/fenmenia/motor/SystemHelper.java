/*
 * Static helpers that connect the engine to the Android host activity: opening a file chooser,
 * holding a Wi-Fi multicast lock, keeping display settings in volatile fields, pausing briefly,
 * syncing or releasing bitmaps, and exiting. AppHost.activity is read on each call, and the
 * activity-dependent helpers skip their Android step when it does not fit.
 */
package com.fenmenia.motor;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fenmenia.awt.AppHost;
import com.fenmenia.awt.image.BitmapImage;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

final class SystemHelper {
  static final boolean enabled = true;
  /**
   * scale stays -1 until applyConfig sets it; delay is never written in this class.
   */
  static volatile double delay, scale = -1;
  static volatile int left, top, width, height;
  static volatile boolean active;
  private static WifiManager.MulticastLock multicastLock;

  private SystemHelper() {}

  static boolean chooseFile(final String title, final Consumer<Path> callback) {
    if (AppHost.activity instanceof final Actividad actividad) {
      actividad.elegirArchivo(title, callback);
    }
    // Returns true even when the activity is not an Actividad and no chooser opens.
    return true;
  }

  static synchronized void setMulticastEnabled(final boolean enabledState) {
    try {
      if (enabledState) {
        if (multicastLock != null) return;

        final android.content.Context context = AppHost.activity;
        if (context == null) return;

        final android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
            context.getApplicationContext().getSystemService(
                android.content.Context.WIFI_SERVICE);
        if (wifi == null) return;

        multicastLock = wifi.createMulticastLock("fenmenia-lan");
        // Not reference-counted, so a single release undoes any number of acquires.
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
      } else if (multicastLock != null) {
        multicastLock.release();
        multicastLock = null;
      }
    } catch (final RuntimeException ignored) {
      // A failure drops the lock reference, so the next enable call creates a new lock.
      multicastLock = null;
    }
  }

  static void applyConfig(
      final boolean enabledState,
      final double scaleSetting,
      final int leftSetting,
      final int topSetting,
      final int widthSetting,
      final int heightSetting) {
    // Each field is written separately, so another thread can briefly see a mix of old and new
    // settings.
    active = enabledState;
    scale = scaleSetting;
    left = leftSetting;
    top = topSetting;
    width = widthSetting;
    height = heightSetting;
  }

  static void pauseBriefly() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      Thread.onSpinWait();
    else
      Thread.yield();
  }

  static void syncImage(final BitmapImage image) {
    if (image != null) image.syncBitmap();
  }

  static void exitApp(final int code) {
    final Activity activity = AppHost.activity;
    if (activity != null) {
      final CountDownLatch latch = new CountDownLatch(1);
      // finishAndRemoveTask runs on the UI thread; the latch lets this thread wait up to 1.5 s,
      // and countDown in finally ends the wait even if finishing throws.
      activity.runOnUiThread(
          () -> {
            try {
              activity.finishAndRemoveTask();
            } catch (final RuntimeException ignored) {
            } finally {
              latch.countDown();
            }
          });
      try {
        latch.await(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(150);
      } catch (final InterruptedException ignored) {
      }
    }
    // Reached even with no activity or after an interrupted wait.
    System.exit(code);
  }

  static void releaseImage(final BitmapImage image) {
    if (image != null) image.releaseArray();
  }
}
