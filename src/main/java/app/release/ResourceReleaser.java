/*
 * Releases an object using the cleanup its runtime type supports: close, a blocking executor
 * shutdown, recycle, or release. Any other type is rejected with an IllegalArgumentException.
 */
package app.release;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceReleaser {

    /**
     * Releases a resource of a known type.
     * Throws IllegalArgumentException for unsupported types.
     */
    public static void release2(Object val) throws Exception {
        // This branch is checked first, so a value matching several branches is closed and never
        // reaches a later one.
        if (val instanceof AutoCloseable) {
            ((AutoCloseable) val).close();
        } else if (val instanceof ExecutorService) {
            ExecutorUtils.awaitShutdown((ExecutorService) val);
        } else if (val instanceof TypedArray) {
            ((TypedArray) val).recycle();
        } else if (val instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) val).release();
        } else if (val instanceof MediaDrm) {
            ((MediaDrm) val).release();
        } else {
            // A null value fails every instanceof test and also ends up here.
            ReleaseFallback.failRelease(val);
        }
    }
}
