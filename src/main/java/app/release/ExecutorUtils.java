package app.release;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Shared utility for safe {@link ExecutorService} shutdown.
 */
public final class ExecutorUtils {

    /**
     * Shuts down {@code executor} (unless it is the common pool or already terminated) and blocks
     * until it terminates. On the first interrupt it calls shutdownNow, and the calling thread is
     * re-interrupted afterwards.
     */
    public static void awaitShutdown(ExecutorService executor) {
        // The common pool never terminates, so awaiting it would loop forever. A null executor
        // throws NullPointerException here.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated()) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (true) {
            try {
                // The one-day timeout only bounds each wait; the loop repeats until termination,
                // so this can block indefinitely.
                if (executor.awaitTermination(1, TimeUnit.DAYS)) {
                    break;
                }
            } catch (InterruptedException e) {
                // Only the first interrupt forces shutdownNow; later interrupts just keep waiting.
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // Restores the interrupt status cleared by catching InterruptedException.
            Thread.currentThread().interrupt();
        }
    }
}
