package com.fenmenia.motor;

import java.lang.invoke.MethodHandle;

// Resolution of the handle always fails here: it stays null, support stays
// off and the cause of the failure is kept in initError.
final class AndroidCheck {

    private static final MethodHandle handle;

    // Why the handle could not be resolved.
    static String initError = "";

    static final boolean supported;

    static {
        MethodHandle h = null;
        boolean ok = false;
        try {
            // Always thrown, so h and ok keep their initial null and false.
            throw new IllegalStateException("es Android");
        } catch (Throwable windowing) {
            Throwable root = windowing;
            // Only one level of cause is unwrapped.
            if (windowing.getCause() != null) {
                root = windowing.getCause();
            }
            initError = root.getClass().getSimpleName() + ": " + root.getMessage();
        }
        handle = h;
        supported = ok;
    }

    private AndroidCheck() {
    }

    static void probe() {
        try {
            // handle is null here, so the call throws and the catch swallows it.
            int ignored = (int) handle.invoke();
        } catch (Throwable ignored) {
        }
    }
}
