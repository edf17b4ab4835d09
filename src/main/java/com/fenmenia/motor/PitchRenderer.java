package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Armado de canchas a partir de las imágenes de /estadios y cache de
 * miniaturas.
 */
final class PitchRenderer {
    // Medidas de cada cancha del juego: x de la línea de gol, y de la banda,
    // y de los palos, x del borde exterior y radio del círculo central.
    static final double[][] layoutTable = {
            {550, 240, 80, 590, 80},
            {700.11, 319.81, 90, 740, 106.6},
            {950, 460, 90, 990, 153.4},
            {1200, 600, 110, 1250, 180}};

    static final class PitchImage {
        String key, stadiumKey;
        BitmapImage image;    // la cancha armada
        BitmapImage shadedImage; // la misma cancha con los colores apagados
        // ancho y alto de la cancha armada en unidades del juego
        double unitWidth, unitHeight;
        int backgroundColor; // RGB del fondo de la imagen
    }

    private final List<PitchEntry> entries = new ArrayList<>();
    // cancha elegida; si no está en la lista se usa fallbackKey
    volatile String requestedKey;
    volatile String fallbackKey = "";
    // la última cancha armada
    private volatile PitchImage lastResult;
    // llave que se está armando en otro hilo
    private volatile String pendingKey;
    // estado de la última consulta:
    // "normal", "armando", "otro-mapa", "fallo" u "ok:<clave>"
    volatile String status = "normal";
    Consumer<String> logger = msg -> {};

    /**
     * Lee la lista de canchas del jar.
     */
    PitchRenderer() {
        try {
            InputStream in = PitchRenderer.class.getResourceAsStream("/estadios/canchas.json");
            // Without the resource the list stays empty.
            if (in == null) return;
            List<Object> list;
            try {
                list = JsonParser.asList(JsonParser.parse(new String(Streams.readAll(in),
                        StandardCharsets.UTF_8)));
            } finally {
                in.close();
            }
            if (list == null) return;
            for (Object o : list) {
                Map<String, Object> m = JsonParser.asMap(o);
                if (m == null) continue;
                PitchEntry e = new PitchEntry();
                e.key = JsonParser.asString(m.get("clave"), "");
                e.name = JsonParser.asString(m.get("nombre"), e.key);
                e.fileName = JsonParser.asString(m.get("archivo"), "");
                e.measures = JsonParser.asMap(m.get("medidas"));
                // Only an explicit false makes an entry paid. A missing or non-boolean value
                // counts as free.
                e.free = !Boolean.FALSE.equals(m.get("gratis"));
                if (m.get("precio") instanceof Number)
                    e.price = ((Number) m.get("precio")).doubleValue();
                // el nombre de archivo no puede salir de /estadios/
                if (e.key.isEmpty() || !e.fileName.matches("[A-Za-z0-9._-]+")) continue;
                entries.add(e);
            }
        } catch (Exception ignored) {
            // sin lista de canchas no hay canchas para elegir
        }
    }

    static final class PitchEntry {
        String key, name, fileName;
        Double price;
        boolean free = true;
        Map<String, Object> measures;
        private BitmapImage image;
        private BitmapImage thumbnail; // miniatura bajada
        private boolean imageLoaded, thumbLoading;
    }

    // Ajusta la foto de la cancha a las medidas del juego: cada franja entre
    // rayas, palos y bordes se estira por separado con su propia escala.
    private static void drawPitch(PitchImage result, BitmapImage shrunk, double[] layout, Map<String, Object> s) {
        double cx = readParam(s, 0), cy = readParam(s, 1);
        double lineX = readParam(s, 2), lineY = readParam(s, 3);
        double bandBandera = readParam(s, 4), bandaY = readParam(s, 5);
        double circulo = readParam(s, 6), grosor = readParam(s, 7);
        double MAX_X = layout[0], MAX_Y = layout[1];
        double DZ_W = layout[2], DZ_H = layout[3];
        double ARCO_W = layout[4];
        int layoutW = shrunk.getWidth(), layoutH = shrunk.getHeight();
        // Images 50 px or smaller on either side produce no pitch, and result.image stays null.
        if (layoutW <= 50 || layoutH <= 50) return;
        double lw = layoutW, lh = layoutH;
        // posiciones en píxeles de la imagen
        double outerX = lineY * lw;
        double leftLine = lineX * lw;
        double rightLine = (cx * 2.0 - lineX) * lw;
        double topLine = bandBandera * lh;
        double topPost = bandaY * lh;
        double bottomPost = (cy * 2.0 - bandaY) * lh;
        double bottomLine = (cy * 2.0 - bandBandera) * lh;
        // Lines, posts and edges must be in this order inside the image, or nothing is drawn.
        if (!(outerX < leftLine && leftLine < rightLine && topLine < topPost && topPost < bottomPost
                && bottomPost < bottomLine && bottomLine < lh && rightLine < lw)) return;
        double thickness = grosor * lw;
        double leftLineStart = leftLine - thickness, leftLineEnd = leftLine + thickness;
        double rightLineStart = rightLine - thickness, rightLineEnd = rightLine + thickness;
        if (!(outerX < leftLineStart && leftLineEnd < rightLineStart)) return;
        // unidades del juego por píxel entre las rayas y fuera de ellas
        double scaleX = MAX_X * 2.0 / (rightLine - leftLine);
        double scaleY = MAX_Y * 2.0 / (bottomLine - topLine);
        double thicknessUnits = thickness * scaleX;
        double lineOuterX = MAX_X + thicknessUnits;
        // The strip from the outer edge to the line is stretched so outerX lands at DZ_H. In the
        // same example this is (590 - 552.46) / (27.6 - 8.2) ≈ 1.935.
        double outerScale = (DZ_H - lineOuterX) / (leftLineStart - outerX);
        if (!(outerScale > 0.0)) return;
        double rightMargin = lw - rightLineEnd;
        double halfWidth = lineOuterX + Math.max(leftLineStart, rightMargin) * outerScale;
        double bottomMargin = lh - bottomLine;
        double halfHeight = MAX_Y + Math.max(topLine, bottomMargin) * scaleY;
        double finestScale = Math.min(scaleX, scaleY);
        double fullWidth = halfWidth * 2.0;
        // a lo sumo un píxel por píxel de la foto y nunca más de 2048 de ancho
        double zoom = Math.min(1.0 / finestScale, 2048.0 / fullWidth);
        double fullHeight = halfHeight * 2.0;
        // tipo 1: RGB sin alfa
        BitmapImage image = new BitmapImage(Math.max(1, (int) Math.round(fullWidth * zoom)),
                Math.max(1, (int) Math.round(fullHeight * zoom)), 1);
        CanvasGraphics g = image.createRaster();
        // Sampled at pixel (2, 2) with the alpha bits masked off, and kept in backgroundColor.
        int background = 0xffffff & shrunk.getRGB(2, 2);
        g.setColor(new Color(background));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setTransform(new AffineTransform(zoom, 0.0, 0.0, zoom, halfWidth * zoom, halfHeight * zoom));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        double[] rows = {0.0, topLine, topPost, bottomPost, bottomLine, lh};
        double topEdge = -MAX_Y - topLine * scaleY;
        double[] targets = {topEdge, -MAX_Y, -DZ_W, DZ_W, MAX_Y, MAX_Y + bottomMargin * scaleY};
        // Five bands run top margin, line to post, between posts, post to line, and bottom margin.
        // The side strips put the posts at ±DZ_W and the lines at ±MAX_Y.
        for (int row = 0; row < 5; row++) {
            double srcH = rows[row + 1] - rows[row];
            double dstH = targets[row + 1] - targets[row];
            // las franjas se pisan un píxel para que no queden rendijas
            double overlap = row < 4 ? 1.0 : 0.0;
            double leftW = leftLineStart + 1.0;
            double srcH1 = srcH + overlap;
            // The extra source pixel is given the same vertical scale as its band.
            double dstH1 = dstH + overlap * dstH / srcH;
            drawPart(g, shrunk, 0.0, rows[row], leftW, srcH1,
                    -lineOuterX - leftLineStart * outerScale, targets[row], leftW * outerScale, dstH1);
            double leftLineW = leftLineEnd - leftLineStart + 1.0;
            drawPart(g, shrunk, leftLineStart, rows[row], leftLineW, srcH1,
                    -lineOuterX, targets[row], leftLineW * scaleX, dstH1);
            double rightW = rightMargin + 1.0;
            drawPart(g, shrunk, rightLineEnd - 1.0, rows[row], rightW, srcH1,
                    lineOuterX - outerScale, targets[row], rightW * outerScale, dstH1);
            double rightLineW = rightLineEnd - rightLineStart + 1.0;
            // Same one pixel shift, at the scale between the lines.
            drawPart(g, shrunk, rightLineStart - 1.0, rows[row], rightLineW, srcH1,
                    MAX_X - thicknessUnits - scaleX, targets[row], rightLineW * scaleX, dstH1);
        }
        double middleW = rightLineStart - leftLineEnd;
        // The middle uses one vertical scale over the full height, so only the side strips move
        // the posts.
        drawPart(g, shrunk, leftLineEnd, 0.0, middleW, lh,
                -MAX_X + thicknessUnits, topEdge, middleW * scaleX, lh * scaleY);
        // el círculo central se estira aparte a la medida del juego
        double circleRadius = circulo * lw;
        double circleScale = ARCO_W / circleRadius;
        // The circle is redrawn only when it is stretched at least as much as the field around it.
        // With the defaults that is 80 / 56 ≈ 1.43 against 1.17.
        if (circleScale >= Math.max(scaleX, scaleY)) {
            // The 4.5 % plus 2 px margin keeps the painted circle line inside the clip. A 56 px
            // radius becomes 60.52.
            double radius = circleRadius * 1.045 + 2.0;
            Shape clip = g.getClip();
            double dstPos = -radius * circleScale;
            double size = radius * 2.0;
            double dstSize = size * circleScale;
            g.clip(new Ellipse.DoubleEllipse(dstPos, dstPos, dstSize, dstSize));
            drawPart(g, shrunk, cx * lw - radius, cy * lh - radius, size, size, dstPos, dstPos, dstSize, dstSize);
            g.setClip(clip);
        }
        g.dispose();
        // Same size as image, so p indexes the same pixel in both.
        BitmapImage shaded = new BitmapImage(image.getWidth(), image.getHeight(), 1);
        int[] src = image.getPixels2();
        int[] dst = shaded.getPixels2();
        // copia apagada: 70 % de gris y 30 % del color original
        for (int p = 0; p < src.length; p++) {
            int rgb = src[p];
            double red = rgb >> 16 & 0xff;
            double green = rgb >> 8 & 0xff;
            double blue = rgb & 0xff;
            // The weights sum to 1, so each channel stays at or below 0.3·255 + 0.7·255 = 255.
            // Pure red 255,0,0 becomes about 114,38,38.
            double gray = (0.2126 * red + 0.7152 * green + 0.0722 * blue) * 0.7;
            dst[p] = (int) Math.round(red * 0.3 + gray) << 16 | (int) Math.round(green * 0.3 + gray) << 8
                    | (int) Math.round(blue * 0.3 + gray);
        }
        SystemHelper.releaseImage(image);
        SystemHelper.syncImage(shaded);
        result.image = image;
        result.shadedImage = shaded;
        result.unitWidth = fullWidth;
        result.unitHeight = fullHeight;
        result.backgroundColor = background;
    }

    // medida de canchas.json como fracción entre 0 y 1, o su valor por defecto
    private static double readParam(Map<String, Object> s, int i) {
        Object v = s == null ? null : s.get(PARAM_KEYS[i]);
        // Only values strictly between 0 and 1 are used. Zero, one, negatives, non-numbers and
        // missing keys give the default.
        if (v instanceof Number && ((Number) v).doubleValue() > 0 && ((Number) v).doubleValue() < 1)
            return ((Number) v).doubleValue();
        return DEFAULT_PARAMS[i];
    }

    // dibuja el rectángulo (srcX, srcY, srcW, srcH) de la imagen estirado sobre
    // el rectángulo (dstX, dstY, dstW, dstH), recortado a este último
    private static void drawPart(CanvasGraphics g, BitmapImage source, double srcX, double srcY, double srcW,
            double srcH, double dstX, double dstY, double dstW, double dstH) {
        if (srcW > 0.0 && srcH > 0.0 && dstW > 0.0 && dstH > 0.0) {
            Shape clip = g.getClip();
            g.clip(new Rectangle2D.DoubleRectangle(dstX, dstY, dstW, dstH));
            AffineTransform transform = new AffineTransform();
            transform.translate(dstX, dstY);
            transform.scale(dstW / srcW, dstH / srcH);
            transform.translate(-srcX, -srcY);
            g.drawImage(source, transform, null);
            g.setClip(clip);
        }
    }

    private void buildResult(String key, String stadiumKey, PitchEntry entry, double[] layout) {
        PitchImage result = new PitchImage();
        result.key = key;
        result.stadiumKey = stadiumKey;
        try {
            long t0 = System.nanoTime();
            BitmapImage desolate = loadImage(entry);
            if (desolate != null) {
                drawPitch(result, desolate, layout, entry.measures);
            }
            logger.accept(result.image == null
                    ? "[cancha] «" + stadiumKey + "» no se pudo armar"
                    : "[cancha] «" + stadiumKey + "» calzada con la cancha de "
                            + (int) layout[0] + ": " + result.image.getWidth() + "x"
                            + result.image.getHeight() + " en "
                            + ((System.nanoTime() - t0) / 1_000_000L) + " ms");
        } catch (Throwable t) {
            // A throw partway through must not leave a half set image behind.
            result.image = null;
            logger.accept("[cancha] «" + stadiumKey + "» no se pudo armar: " + t);
        }
        // Failures are stored too, so requestPitch reports "fallo" for this key instead of
        // building it again.
        lastResult = result;
        // ya no hay armado pendiente para esta llave
        if (key.equals(pendingKey)) pendingKey = null;
    }

    // carga la imagen de la cancha una sola vez
    private static BitmapImage loadImage(PitchEntry entry) {
        // Locking on the entry lets the pitch and thumbnail threads share one load.
        synchronized (entry) {
            if (!entry.imageLoaded) {
                // Set before loading, so a missing or unreadable file is not retried and keeps
                // returning null.
                entry.imageLoaded = true;
                try {
                    String path = entry.fileName;
                    try (InputStream in = PitchRenderer.class
                            .getResourceAsStream("/estadios/" + path)) {
                        BitmapImage image = in == null ? null : ImageFiles.decodeStream(in);
                        if (image != null) {
                            // Redrawn as type 1, dropping any alpha.
                            BitmapImage png = new BitmapImage(image.getWidth(), image.getHeight(), 1);
                            CanvasGraphics g = png.createRaster();
                            g.drawImage(image, 0, 0, null);
                            g.dispose();
                            entry.image = png;
                        }
                    }
                } catch (Exception ex) {
                    entry.image = null;
                }
            }
            return entry.image;
        }
    }

    // claves de las medidas en canchas.json (fracciones del ancho o alto de
    // la imagen) y sus valores por defecto
    private static final String[] PARAM_KEYS =
            {"cx", "cy", "linea", "gol", "arriba", "palo", "circulo", "grosor"};
    private static final double[] DEFAULT_PARAMS =
            {0.4997, 0.4992, 0.0297, 0.0082, 0.0762, 0.3818, 0.0560, 0.0021};

    private PitchEntry findEntry(String key) {
        // With duplicate keys the first entry in file order wins.
        for (PitchEntry e : entries) if (e.key.equals(key)) return e;
        return null;
    }

    // Arma en el hilo actual la cancha indicada para la arena dada.
    PitchImage prepare(String stadiumKey, Stadium arena) {
        double[] layout = matchLayout(arena);
        PitchEntry entry = findEntry(stadiumKey);
        if (entry == null || layout == null) return null;
        PitchImage result = new PitchImage();
        // Same "key|layout[0]" form as in requestPitch, so a pitch built here satisfies a later
        // request without a rebuild.
        result.key = stadiumKey + "|" + layout[0]; // la llave incluye la cancha del juego
        result.stadiumKey = stadiumKey;
        BitmapImage base = loadImage(entry);
        if (base != null) drawPitch(result, base, layout, entry.measures);
        // Unlike buildResult, a failed build is not stored.
        if (result.image == null) return null;
        lastResult = result;
        return result;
    }

    // lista de canchas en el orden del archivo
    List<PitchEntry> getEntries() { return entries; }

    /**
     * Devuelve la miniatura de la entrada si ya está lista; si no, la arma
     * en un hilo aparte y devuelve null.
     */
    BitmapImage loadThumbnail(PitchEntry entry, int width) {
        synchronized (entry) {
            if (entry.thumbnail != null) return entry.thumbnail;
            // thumbLoading is never reset here, so if the image cannot load the thumbnail stays
            // null for good.
            if (entry.thumbLoading) return null;
            entry.thumbLoading = true;
        }
        Thread thread = new Thread(() -> {
            BitmapImage base = loadImage(entry);
            if (base == null) return;
            // Keeps the aspect ratio. For a 1000x600 image at width 200, this gives 120.
            int thumbHeight = Math.max(1, (int) Math.round((double) width * base.getHeight() / base.getWidth()));
            BitmapImage step, shrunk;
            int stepW = base.getWidth(), stepH = base.getHeight();
            step = base;
            // se baja a la mitad por pasos mientras no quede más angosta que la miniatura
            while (stepW / 2 >= width) {
                stepW /= 2;
                stepH = Math.max(1, stepH / 2);
                BitmapImage half = new BitmapImage(stepW, stepH, 1);
                CanvasGraphics g = half.createRaster();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(step, 0, 0, stepW, stepH, null);
                g.dispose();
                step = half;
            }
            shrunk = step;
            BitmapImage thumb = new BitmapImage(width, thumbHeight, 1);
            CanvasGraphics g = thumb.createRaster();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(shrunk, 0, 0, width, thumbHeight, null);
            g.dispose();
            synchronized (entry) { entry.thumbnail = thumb; }
        }, "miniatura-de-cancha");
        thread.setDaemon(true);
        thread.start();
        return null;
    }

    PitchImage requestPitch(Stadium arena) {
        String key = requestedKey;
        // An unknown requestedKey falls back silently.
        if (key == null || findEntry(key) == null) key = fallbackKey;
        if (key == null || key.isEmpty()) { status = "normal"; return null; }
        double[] layout = matchLayout(arena);
        if (layout == null) { status = "otro-mapa"; return null; } // la base tiene que calzar con la cancha
        PitchEntry entry = findEntry(key);
        if (entry == null) {
            // la cancha por defecto no está en la lista
            status = "fallo"; return null;
        }
        String wanted = key + "|" + layout[0]; // otra cancha del juego da otra llave
        String wantedDebugName  = key;
        PitchImage last = lastResult;
        // A result for a different key or layout is never returned. A failed build stays "fallo"
        // while it is the last result.
        if (last != null && last.key.equals(wanted)) {
            status = last.image != null ? "ok:" + key : "fallo";
            return last.image != null ? last : null; // el armado quedó vacío
        }
        // Only one build thread is started per key. A new key starts another thread even if an
        // older build is still running.
        if (!wanted.equals(pendingKey)) {
            pendingKey = wanted;
            Thread thread = new Thread(() -> buildResult(wanted, wantedDebugName, entry, layout), "armar-la-cancha");
            thread.setDaemon(true);
            thread.start();
        }
        status = "armando";
        return null;
    }

    // resultado de matchLayout por arena
    private final IdentityHashMap<Stadium, double[]> pointsCache = new IdentityHashMap<>();

    /** Las medidas de layoutTable cuyos cuatro palos están en la arena, o null
     *  si no calza ninguna. El resultado se guarda por arena. */
    double[] matchLayout(Stadium arena) {
        if (arena == null) return null;
        synchronized (pointsCache) {
            double[] cached = pointsCache.get(arena);
            // emptyDoubles marks an arena already checked with no match, so that result is cached
            // too instead of looking like a missing entry.
            if (cached != null) return cached == emptyDoubles ? null : cached;
            double[] layout = emptyDoubles;
            for (double[] L : layoutTable) {
                int sides = 0;
                for (PhysicsBody p : arena.discs) {
                    // Only discs with a radius from 0 up to but not including 8 count as posts.
                    // Any other disc is ignored.
                    if (p.radius >= 8 || p.radius < 0) continue;
                    if (Math.abs(Math.abs(p.x) - L[0]) < 2.5) {
                        double d = Math.abs(Math.abs(p.y) - L[2]);
                        // un bit por cada palo: izquierda/derecha, arriba/abajo
                        if (d < 2.5) sides |= (p.x < 0 ? 1 : 2) << (p.y < 0 ? 0 : 2);
                    }
                }
                // The first layout in table order that matches wins.
                if (sides == 15) { layout = L; break; }
            }
            // The whole cache is dropped past 40 arenas to bound its size. It is keyed by
            // identity, so an equal but distinct arena gets checked again.
            if (pointsCache.size() > 40) pointsCache.clear();
            pointsCache.put(arena, layout);
            return layout == emptyDoubles ? null : layout;
        }
    }

    private static final double[] emptyDoubles = new double[0];
}
