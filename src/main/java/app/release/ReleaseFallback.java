package app.release;

/**
 * Rejects values that cannot be released.
 */
public final class ReleaseFallback {
    public static void failRelease(Object value) {
        // Always throws, whatever value is, including null; it never returns normally.
        throw new IllegalArgumentException();
    }
}
