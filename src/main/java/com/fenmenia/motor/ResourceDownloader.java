package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.http.HttpClient;
import com.fenmenia.http.HttpRequest;
import com.fenmenia.http.HttpResponse;
import com.fenmenia.imageio.ImageFiles;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Trae de haxball.com las imágenes y sonidos del juego: las banderas del marcador,
 * el pasto y el hormigón. Se piden una sola vez y se guardan; después se cargan sin
 * internet.
 *
 * Primero se saca de la página /play, por su iframe, en qué dirección está el juego,
 * y de esa dirección se bajan la hoja de estilos, las banderas y res.dat.
 * Todo lo bajado se valida antes de guardarlo; si algo no está donde se esperaba,
 * se dice claro qué falta.
 */
final class ResourceDownloader {
    /** Dirección base de HaxBall */
    // Termina en "/"; la propiedad motor.recursos o la variable MOTOR_RECURSOS la cambian, por
    // ejemplo por el sustituto local de stubs/recursos.
    static String baseUrl() {
        return System.getProperty("motor.recursos",
                System.getenv().getOrDefault("MOTOR_RECURSOS", "https://www.haxball.com/"));
    }

    /**
     * Sent as the User-Agent header on every request made by fetchBytes.
     */
    private static final String userAgent = "MotorFenmeNia/0.5";

    /** Las banderas son de 16 x 11 */
    static final int flagWidth = 16;
    static final int flagHeight = 11;

    /** Lugar de la hoja que se usa si la bandera no está en la lista */
    private static final int[] fallbackFlagPosition = {80, 198};

    /**
     * Written to tanda.txt only at the very end of a download, and isReady requires it to match.
     * Changing this value makes every existing install count as not ready, so it downloads again.
     */
    private static final String batchVersion = "3";

    /**
     * These fields are volatile because the worker thread assigns them while other threads read
     * them to draw.
     */
    volatile BitmapImage flagsImage;
    volatile BitmapImage grassImage;
    volatile BitmapImage concreteImage;
    volatile BitmapImage concrete2Image;

    /** typing.png; sale del mismo res.dat */
    volatile BitmapImage typingImage;
    /** En qué tanda están guardadas las imágenes; si no es la de acá, faltan bajarse */
    private volatile String batch = "";

    /** país -> en qué lugar de la hoja está */
    private volatile Map<String, int[]> flagPositions = new HashMap<>();

    /** Qué está pasando ahora; también va al log */
    volatile String status = "sin pedir";

    /**
     * Guarded by the synchronized start method.
     */
    private boolean started;

    /** Quien quiere ver qué pasa; por defecto no hace nada */
    Consumer<String> listener = message -> {};

    /** Carga lo guardado en disco; no usa internet. */
    static ResourceDownloader create() {
        ResourceDownloader res = new ResourceDownloader();
        try {
            res.loadFromDisk();
        } catch (Throwable ignored) {
            // sin lo guardado se sigue sin imágenes
        }
        return res;
    }

    /**
     * Prepara los recursos en un hilo aparte, una sola vez; con download se bajan
     * si lo guardado no alcanza.
     */
    synchronized void start(boolean download) {
        // Only one attempt is made per instance. A later call does nothing, even if the first
        // attempt failed or ran without download.
        if (started) {
            return;
        }
        started = true;
        Thread worker = new Thread(() -> prepareResources(download), "recursos-de-haxball");
        // As a daemon thread it does not keep the JVM running while it downloads.
        worker.setDaemon(true);
        worker.start();
    }

    private void prepareResources(boolean download) {
        try {
            loadFromDisk();
            if (isReady()) {
                status = "de lo guardado";
            } else if (!download) {
                status = "falta bajarlos";
            } else {
                downloadResources();
                // Reloads after the download so the fields and batch reflect the new files. If any
                // required file is still missing, the status becomes "incompletos".
                loadFromDisk();
                status = isReady() ? "recién bajados" : "incompletos";
            }
        } catch (Throwable e) {
            // no se propaga: queda el motivo en el estado
            status = "no se pudieron traer: " + ConnectionErrors.describeError(e);
        } finally {
            // Runs on the worker thread, on both success and failure, so the listener always gets
            // one final report.
            listener.accept("[recursos] " + status
                    + " \u00b7 banderas: " + (flagsImage != null ? flagPositions.size() : "no")
                    + " \u00b7 pasto: " + (grassImage != null)
                    + " \u00b7 hockey: " + (concreteImage != null && concrete2Image != null));
        }
    }

    /** Baja la página del juego, las banderas y las texturas; cada archivo se valida antes de guardarse. */
    private void downloadResources() throws Exception {
        HttpClient client = HttpClient.builder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        status = "buscando dónde está el juego";
        String page = new String(
                fetchBytes(client, baseUrl() + "play"),
                StandardCharsets.UTF_8);
        Matcher match = Pattern
                .compile("<iframe[^>]*src=\"([^\"]*?)game\\.html\"")
                .matcher(page);
        if (!match.find()) {
            throw new IllegalStateException("la página de HaxBall no trae el juego (¿una verificación?)");
        }
        String gameBase = URI.create(baseUrl()).resolve(match.group(1)).toString();

        Path directory = resourceDirectory();
        Files.createDirectories(directory);

        status = "bajando las banderas";
        String stylesheet = new String(
                fetchBytes(client, gameBase + "game.css"),
                StandardCharsets.UTF_8);
        StringBuilder positions = new StringBuilder();
        // Sheet offsets are the negated CSS values. For example, .f-xx{background-position:-32px
        // -11px} is stored as the line "xx 32 11". A leading "-" in the CSS becomes a positive
        // offset.
        Matcher flag = Pattern
                .compile("\\.f-([a-z0-9]+)\\{background-position:(-?\\d+)(?:px)? (-?\\d+)(?:px)?\\}")
                .matcher(stylesheet);
        int flags = 0;
        while (flag.find()) {
            positions.append(flag.group(1)).append(' ')
                    .append(-Integer.parseInt(flag.group(2))).append(' ')
                    .append(-Integer.parseInt(flag.group(3))).append('\n');
            flags++;
        }
        // Fewer than 50 matches is treated as a changed stylesheet. Nothing has been written to
        // disk yet at this point.
        if (flags < 50) {
            throw new IllegalStateException("la hoja de estilos de HaxBall no trae las banderas donde se esperaba");
        }
        // The sheet must decode as an image before either flag file is written. flags.png is
        // written before flags.txt.
        byte[] flagsPng = fetchBytes(client, gameBase + "images/flags.png");
        if (ImageFiles.decodeStream(new ByteArrayInputStream(flagsPng)) == null) {
            throw new IllegalStateException("lo que llegó como banderas no es una imagen");
        }
        writeFileAtomically(directory.resolve("flags.png"), flagsPng);
        writeFileAtomically(directory.resolve("flags.txt"),
                positions.toString().getBytes(StandardCharsets.UTF_8));

        status = "bajando las texturas";
        byte[] resources = fetchBytes(client, gameBase + "res.dat");
        // res.dat is read as a zip archive. Entries that are neither a known image nor a known
        // sound are skipped.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resources))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                String out = null;
                if ("images/grass.png".equals(name)) {
                    out = "grass.png";
                } else if ("images/concrete.png".equals(name)) {
                    out = "concrete.png";
                } else if ("images/concrete2.png".equals(name)) {
                    out = "concrete2.png";
                } else if ("images/typing.png".equals(name)) {
                    out = "typing.png";
                }
                
                String sound = null;
                if (name.startsWith("sounds/")) {
                    String file = name.substring("sounds/".length());
                    // Only names listed in SoundEngine.SOUND_FILES, plus crowd.ogg, are kept.
                    // Other files under sounds/ are ignored.
                    for (String known : SoundEngine.SOUND_FILES) {
                        if (known.equals(file)) {
                            sound = known;
                        }
                    }
                    if ("crowd.ogg".equals(file)) {
                        sound = file;
                    }
                }
                if (sound != null) {
                    byte[] data = Streams.readBytes(zip, 3 * 1000 * 1000);
                    // solo WAV (RIFF) u Ogg (OggS)
                    boolean audio = data.length > 12
                            && ((data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
                                    || (data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S'));
                    // A sound that fails the header check is skipped silently. continue keeps
                    // sound entries out of the image path.
                    if (audio) {
                        writeFileAtomically(directory.resolve(sound), data);
                    }
                    continue;
                }
                if (out == null) {
                    continue;
                }
                byte[] data = Streams.readBytes(zip, 2 * 1000 * 1000);
                // An entry that does not decode is not saved. The missing file then shows up
                // through isReady.
                if (ImageFiles.decodeStream(new ByteArrayInputStream(data)) != null) {
                    writeFileAtomically(directory.resolve(out), data);
                }
            }
        }

        // The marker is written only after every earlier step has finished without throwing.
        writeFileAtomically(directory.resolve("tanda.txt"),
                batchVersion.getBytes(StandardCharsets.UTF_8));
    }

    private void loadFromDisk() throws Exception {
        Path directory = resourceDirectory();
        // With no directory, every field keeps its current value.
        if (!Files.isDirectory(directory)) {
            return;
        }
        // Each image is replaced even when the new value is null, so a deleted file clears the
        // image.
        flagsImage = loadImage(directory.resolve("flags.png"));
        grassImage = loadImage(directory.resolve("grass.png"));
        concreteImage = loadImage(directory.resolve("concrete.png"));
        concrete2Image = loadImage(directory.resolve("concrete2.png"));
        typingImage = loadImage(directory.resolve("typing.png"));
        try {
            // A missing or unreadable marker never matches batchVersion, so isReady stays false.
            batch = Files.isRegularFile(directory.resolve("tanda.txt"))
                    ? Files.readString(directory.resolve("tanda.txt")).trim()
                    : "";
        } catch (Exception e) {
            batch = "";
        }
        Path map = directory.resolve("flags.txt");
        if (Files.isRegularFile(map)) {
            Map<String, int[]> loaded = new HashMap<>();
            // Lines without exactly three fields, or with non-numeric offsets, are skipped. For a
            // repeated country, the later line wins.
            for (String line : Files.readAllLines(map, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 3) {
                    try {
                        loaded.put(parts[0], new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // The map is published only once it is complete, so readers see either the old map or
            // the new one, never a half-filled one.
            flagPositions = loaded;
        }
    }

    static Path resourceDirectory() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "haxball");
    }

    private boolean isReady() {
        // typingImage is not required for readiness.
        return flagsImage != null && !flagPositions.isEmpty()
                && grassImage != null && concreteImage != null && concrete2Image != null
                && batchVersion.equals(batch);
    }

    /** Escribe a un .tmp y lo mueve encima, para no dejar archivos a medias. */
    private static void writeFileAtomically(Path path, byte[] data) throws Exception {
        // The temp file sits in the same directory, for example flags.png.tmp next to flags.png.
        // Files.write truncates any .tmp left behind by an earlier run.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temp, data);
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Nunca falla: ante cualquier problema devuelve null. */
    private static BitmapImage loadImage(Path path) {
        try {
            if (!Files.isRegularFile(path)) {
                return null;
            }
            BitmapImage decoded = ImageFiles.readImageFromFile(path.toFile());
            if (decoded == null) {
                return null;
            }

            // se copia a ARGB (tipo 2), aunque venga con paleta
            BitmapImage image = new BitmapImage(decoded.getWidth(), decoded.getHeight(), 2);
            CanvasGraphics graphics = image.createRaster();
            graphics.drawImage(decoded, 0, 0, null);
            graphics.dispose();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] fetchBytes(HttpClient client, String url) throws Exception {
        HttpResponse<byte[]> response = client.send(
                HttpRequest.builderFor(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", userAgent)
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Redirects have already been followed by the client, so only the final status is checked.
        // The message names just the last path segment, for example flags.png.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HaxBall contestó " + response.statusCode()
                    + " a " + url.substring(url.lastIndexOf('/') + 1));
        }
        // The 5,000,000-byte limit is checked after the whole body has been received.
        if (response.body().length > 5 * 1000 * 1000) {
            throw new IllegalStateException("llegó algo demasiado grande");
        }
        return response.body();
    }

    /** flag: el código de país de HaxBall (se pasa a minúsculas) */
    boolean drawFlag(CanvasGraphics target, String flag, int x, int y) {
        BitmapImage sheet = flagsImage;
        if (sheet == null || flag == null) {
            return false;
        }
        // An unknown country code falls back to the fixed position rather than failing.
        int[] position = flagPositions.get(flag.toLowerCase());
        if (position == null) {
            position = fallbackFlagPosition;
        }
        // Keeps positions from flags.txt inside the sheet. The fallback {80, 198} needs a sheet at
        // least 96 wide and 209 tall.
        if (position[0] < 0 || position[1] < 0
                || position[0] + flagWidth > sheet.getWidth()
                || position[1] + flagHeight > sheet.getHeight()) {
            return false;
        }
        target.drawImage(sheet, x, y, x + flagWidth, y + flagHeight,
                position[0], position[1], position[0] + flagWidth, position[1] + flagHeight, null);
        return true;
    }

    int flagCount() {
        // Reports zero while the sheet is missing, even if positions were loaded.
        return flagsImage == null ? 0 : flagPositions.size();
    }
}
