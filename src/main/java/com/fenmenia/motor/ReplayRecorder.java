package com.fenmenia.motor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

/**
 * Graba la repetición mientras se juega y la arma en formato {@code .hbr2}.
 */
final class ReplayRecorder {

    static final int VERSION = 3;

    /** Stream de eventos, con delta de tiempo. */
    private final ByteWriter eventStream = new ByteWriter(1000);
    /** Stream de cuadros: delta de tiempo + actor + contenido. */
    private final ByteWriter frameStream = new ByteWriter(16384);

    private final long startTime;
    private long lastFrameTime;
    private long lastEventTime;
    private int inputCount;
    int frameCount;

    /**
     * The board is written first, so every frame follows the initial state. The first deltas count
     * from now.
     */
    ReplayRecorder(BoardState board, long now) {
        this.startTime = now;
        this.lastFrameTime = now;
        this.lastEventTime = now;
        board.write(frameStream);
        eventStream.writeShort(0); // lugar para el conteo, se completa en toBytes
    }

    /**
     * Guarda la repetición en la carpeta dada (o en Descargas, o en la carpeta
     * propia si no existe) sin pisar archivos existentes; devuelve la ruta.
     */
    static Path saveReplay(byte[] bytes, Path startDir) throws Exception {
        // An explicit directory wins. Otherwise ~/Downloads is used if it exists, else
        // ~/.fenmenia/motor/repeticiones.
        final Path dir = startDir != null ? startDir
                : (Files.isDirectory(Paths.get(System.getProperty("user.home"), "Downloads"))
                        ? Paths.get(System.getProperty("user.home"), "Downloads")
                        : Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "repeticiones"));
        Files.createDirectories(dir);
        final String name = formatFileName(LocalDateTime.now());
        Path target = dir.resolve(name);
        int n = 2;
        // Tries " (2)" through " (99)". If all of those exist, the last name tried is overwritten
        // by the move below.
        while (Files.exists(target) && n < 100) {
            target = dir.resolve(name.replace(".hbr2", " (" + n + ").hbr2"));
            n++;
        }
        // Writing to .tmp first keeps a half-written file from sitting under the final name.
        final Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    static String formatFileName(LocalDateTime now) {
        // The name has minute resolution, so two saves in the same minute rely on the suffix loop.
        return String.format("HBReplay-%d-%02d-%02d-%02dh%02dm.hbr2",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute());
    }

    /** Un cuadro: delta de tiempo, actor y su contenido. */
    void recordFrame(long now, GameAction event) {
        frameStream.writeVarint(now - lastFrameTime);
        lastFrameTime = now;
        frameStream.writeShort(event.actorId);
        if (event.payload != null) {
            frameStream.writeBytes(event.payload);
        } else {
            event.write(frameStream);
        }
        frameCount++;
    }

    /** Un evento de equipo, con delta de tiempo. */
    void recordEvent(long now, Team event) {
        eventStream.writeVarint(now - lastEventTime);
        eventStream.writeByte(event.id);
        lastEventTime = now;
        inputCount++;
    }

    /** Formato: "HBR2" + versión + duración + DEFLATE(eventos + cuadros). */
    byte[] toBytes(long now) {
        // Primero los eventos, después los cuadros, en un buffer aparte: los streams siguen
        // grabando y otro toBytes no repite los cuadros.
        eventStream.putShortAt(0, inputCount);
        final ByteWriter content = new ByteWriter(eventStream.getSize() + frameStream.getSize());
        content.writeBytes(eventStream.toByteArray()).writeBytes(frameStream.toByteArray());

        final byte[] zipped = Zlib.deflate(content.toByteArray());
        final ByteWriter writer = new ByteWriter(zipped.length + 32);
        writer.writeBytes("HBR2".getBytes(StandardCharsets.US_ASCII));
        writer.writeUnsignedInt(VERSION); // versión
        // Duration is in the same units as the now values passed in.
        writer.writeUnsignedInt(now - startTime); // duración
        writer.writeBytes(zipped);
        return writer.toByteArray();
    }
}
