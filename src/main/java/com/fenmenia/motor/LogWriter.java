package com.fenmenia.motor;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.concurrent.LinkedBlockingQueue;

// The file logger. Writes one timestamped line per event, with rotation.
// Every call feeds a bounded queue and a background thread writes it out,
// so no logging call blocks or touches the disk directly.
final class LogWriter {

    private static final long maxBytes = 2000000;   // rotate past 2 MB

    private final Path file;
    /**
     * Holds at most 4000 lines; once full, log() drops new lines instead of blocking.
     */
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(4000);

    LogWriter(Path file) {
        this.file = file;
        Thread t = new Thread(() -> this.writeLoop(), "registro");
        // Daemon, so the logger never keeps the JVM alive; lines still queued at exit are lost.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void writeLoop() {
        try {
            Files.createDirectories(file.getParent());
        } catch (Exception ignored) {
        }
        // Rotation runs once at start, then only every 120th batch.
        rotate();
        int writes = 0;
        while (true) {
            try {
                String first = queue.take();
                writes++;
                // writes counts batches, one per take(), so with the 900 ms pause this runs every
                // two minutes or more.
                if (writes % 120 == 0) rotate();
                try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    w.write(first);
                    w.newLine();
                    String more;
                    // Drains the rest of the queue so one open and close covers the whole batch.
                    while ((more = queue.poll()) != null) {
                        w.write(more);
                        w.newLine();
                    }
                }
                Thread.sleep(900); // batch the runs instead of opening the file per line
            } catch (InterruptedException e) {
                return;
            } catch (Exception ignored) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // Renames the current file to .viejo.log when it grows too large, replacing
    // the previous backup; the next write starts a fresh file.
    private void rotate() {
        try {
            if (Files.exists(file) && Files.size(file) > maxBytes) {
                // For example, "motor.log" becomes "motor.viejo.log".
                Path backup = file.resolveSibling(
                        file.getFileName().toString().replace(".log", ".viejo.log"));
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {
        }
    }

    void log(String message) {
        LocalTime now = LocalTime.now();
        // For example, "09:05:03 msg". The result of offer is ignored, so a full queue loses the
        // line.
        queue.offer(String.format("%02d:%02d:%02d %s",
                now.getHour(),
                now.getMinute(),
                now.getSecond(), message));
    }
}
