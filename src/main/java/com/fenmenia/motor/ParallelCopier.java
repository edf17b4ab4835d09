package com.fenmenia.motor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Copia rectangulos de pixeles entre arreglos. Cada copia arma un pedido
 * ({@link com.fenmenia.motor.ParallelCopier.CopyJob}) con de donde sale y a
 * donde cae, y los hilos lo parten en pedazos de 32 filas.
 *
 * Si el rectangulo es chico la copia no se manda a varios hilos: la hace solo
 * el hilo que llama. Los hilos se despiertan con LockSupport y {@link #copy}
 * espera a que terminen.
 */
final class ParallelCopier {
    /**
     * Each claim takes 32 rows. With 100 rows, the chunks start at 0, 32, 64 and 96, and the last
     * one holds 4 rows.
     */
    private static final int CHUNK_SIZE = 32;
    private final Thread[] workers;
    private volatile CopyJob currentJob;
    ParallelCopier(int workerCount) {
        // A negative count gives no workers, so every copy runs on the caller. Workers are daemon
        // threads and never exit.
        workers = new Thread[Math.max(0, workerCount)];
        for (int i = 0; i < workers.length; i++) {
            final int id = i + 1;
            Thread worker = new Thread(this::workerLoop, "copiador-" + id);
            worker.setDaemon(true);
            worker.start();
            workers[i] = worker;
        }
    }

    private void workerLoop() {
        CopyJob offered = null;
        while (true) {
            CopyJob job = currentJob;
            // A worker remembers the last job it ran, so the job left in currentJob after copy
            // returns is not run again. It parks until a new job appears.
            if (job == null || job == offered) {
                LockSupport.park(this);
                continue;
            }
            try {
                job.runChunks();
            } catch (RuntimeException ignored) {
            }
            offered = job;
        }
    }
    /**
     * Cuantos hilos de copia usar segun la cantidad de procesadores.
     */
    static int threadsForCpus() {
        int cpus = Runtime.getRuntime().availableProcessors();
        // 8 or more CPUs gives 2 workers, 4 to 7 gives 1, and fewer gives none.
        return cpus >= 8 ? 2 : cpus >= 4 ? 1 : 0;
    }

    /**
     * Mueve un rectangulo de pixeles de src a dst. Si el rectangulo es grande y hay
     * hilos, ayudan; si no, lo copia solo el hilo que llama, con un arraycopy por fila.
     *
     * @param srcW ancho en pixeles del src
     * @param srcX columna del src  donde empieza el recorte
     * @param srcY linea  del src donde empieza el recorte
     * @param dstW ancho en pixeles d dst
     * @param dstX columna de dst donde cae el rectángulo
     * @param dstY linea de dst donde cae el rectángulo
     * @param columns columnas que se toman de cada línea
     * @param rows    líneas (empieza desde srcY)
     */
    void copy(int[] src, int srcW, int srcX, int srcY,
              int[] dst, int dstW, int dstX, int dstY, int columns, int rows) {
        if (columns <= 0 || rows <= 0) {
            return;
        }
        CopyJob job = new CopyJob(src, srcW, srcX, srcY, dst, dstW, dstX, dstY, columns, rows);
        // Workers help only from 400,000 pixels and 128 rows, which is 4 chunks. 1000×400
        // qualifies, 4000×100 does not. The long product avoids int overflow.
        if (workers.length > 0 && (long) columns * rows >= 400_000L && rows >= 128) {
            currentJob = job;
            for (Thread worker : workers) {
                LockSupport.unpark(worker);
            }
        }
        // The caller claims chunks too, so the copy finishes even if no worker wakes.
        job.runChunks();
        // Spins until every thread that entered runChunks has left.
        while (job.activeWorkers.get() != 0) {
            SystemHelper.pauseBriefly();
        }
    }

    private static final class CopyJob {
        final int[] src;
        final int srcStride;
        final int srcOffset;
        final int srcRow;
        final int[] dst;
        final int dstStride;
        final int dstOffset;
        final int dstRow;
        final int rowLength;
        final int rowCount;
        final AtomicInteger nextChunk = new AtomicInteger();
        final AtomicInteger activeWorkers = new AtomicInteger();
        CopyJob(int[] src, int srcStride, int srcOffset, int srcRow, int[] dst, int dstStride, int dstOffset, int dstRow, int rowLength, int rowCount) {
            this.src = src;
            this.srcStride = srcStride;
            this.srcOffset = srcOffset;
            this.srcRow = srcRow;
            this.dst = dst;
            this.dstStride = dstStride;
            this.dstOffset = dstOffset;
            this.dstRow = dstRow;
            this.rowLength = rowLength;
            this.rowCount = rowCount;
        }

        void runChunks() {
            // Counting in before the first claim is what makes the wait in copy sound. Any thread
            // holding a chunk is already counted.
            activeWorkers.incrementAndGet();
            try {
                // getAndAdd hands each block of rows to exactly one thread.
                for (int start = nextChunk.getAndAdd(CHUNK_SIZE); start < rowCount; start = nextChunk.getAndAdd(CHUNK_SIZE)) {
                    int end = Math.min(rowCount, start + CHUNK_SIZE);
                    for (int row = start; row < end; row++) {
                        System.arraycopy(src, (srcRow + row) * srcStride + srcOffset,
                            dst, (dstRow + row) * dstStride + dstOffset, rowLength);
                    }
                }
            } finally {
                activeWorkers.decrementAndGet();
            }
        }

    }

}
