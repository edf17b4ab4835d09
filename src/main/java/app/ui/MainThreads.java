package app.ui;

import com.fenmenia.awt.AppHost;

/** Main-thread dispatch helpers. */
public final class MainThreads {
    private MainThreads() {}

    /** Runs {@code task} through the host and waits; runtime failures are wrapped in InvocationTargetException. */
    public static void runOnMainThreadAndWait(Runnable task)
            throws InterruptedException, java.lang.reflect.InvocationTargetException {
        try {
            AppHost.runOnUiThreadAndWait(task);
        } catch (RuntimeException e) {
            // The original exception becomes the target, so callers unwrap it with
            // getTargetException; Errors pass through unwrapped.
            throw new java.lang.reflect.InvocationTargetException(e);
        }
    }

    /** Queue {@code task} on the Android main thread. */
    public static void runOnMainThread(Runnable task) {
        AppHost.runOnUiThread(task);
    }

    /** True when no host activity is set or the caller is on the Android main thread. */
    public static boolean isMainThread() {
        // With no host activity every thread counts as main, so this returns true off the Looper
        // main thread too.
        return AppHost.activity == null || android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
    }
}
