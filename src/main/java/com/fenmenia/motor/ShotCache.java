package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.image.BitmapImage;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fotos del juego para el mosaico del menú.
 *
 * <p>Cada foto se saca del motor mismo ({@code Match} + {@code FieldRenderer})
 * a un tamaño fijo, en algunos casos después de correr unos cuadros de la
 * partida. El render se hace en una hebra aparte y el resultado queda en
 * caché por clave.
 */
final class ShotCache {

    /** Tamaño fijo de la foto. */
    static final int FRAME_WIDTH = 720;
    static final int FRAME_HEIGHT = 360;

    /**
     * Holds only finished frames. A render that returns null stores nothing here, so that key
     * reads as not loaded.
     */
    private static final Map<String, BitmapImage> cache = new ConcurrentHashMap<>();
    /**
     * Keys already queued for rendering. A key leaves this set only when queuing it fails, so a
     * render that fails or returns null is never queued again for that key.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();

    /** Hebra aparte (daemon) donde se renderizan las fotos. */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "fotos-del-entreno");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Lets a render throw checked exceptions. loadAsync swallows them.
     */
    private interface FrameProducer { BitmapImage produce() throws Exception; }

    private ShotCache() {
    }

    // ===== Circuitos =====

    static BitmapImage renderCircuit(int number) {
        try {
            final Circuit circuit = Circuit.get(number);
            final Stadium stadium = Stadium.fromJson(circuit.toJson());
            final Match match = new Match(null, null, 3);
            match.circuitIndex = number;
            match.setMode(Match.Mode.CIRCUITO, stadium);
            final FieldRenderer fr = new FieldRenderer();
            fr.zoomMode = -2;
            fr.specialMask = circuit.fixedBits;
            fr.secondaryMask = circuit.solidBits;
            fr.frameListener = match::snapshot;
            fr.skipHud = false;
            fr.ropeSimulation.setPendingState(stadium, circuit.stationRamps());
            final BitmapImage frame = newFrame();
            final CanvasGraphics g = frame.createRaster();
            configureCanvas(g);
            // Each of the three passes draws the same state over the previous one on the same
            // canvas.
            for (int i = 0; i < 3; i++) {
                fr.drawMatch(g, FRAME_WIDTH, FRAME_HEIGHT, match.state, 0);
            }
            g.dispose();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    // ===== IA vs IA =====

    /**
     * Foto de un partido IA contra IA en el estadio grande, con la cámara
     * sobre la pelota después de correr unos cuadros.
     */
    static BitmapImage renderSimulated(NeuralNet policy, int seed) {
        try {
            final Stadium stadium = MatchSimulator.EvolutionTrainer.courtFor(7);
            // With no policy, the random genome is seeded from seed + 5, so the same seed always
            // gives the same genome.
            final NeuralNet genome = policy != null ? policy
                    : MatchSimulator.randomGenome(new Random(seed + 5));
            final MatchSimulator.MatchEngine engine = new MatchSimulator.MatchEngine(
                    stadium, genome, genome, seed + 31, null);
            engine.running = true;
            for (int i = 0; i < 360; i++) {
                engine.step();
            }
            final PhysicsBody ball = engine.match.getBall();
            final FieldRenderer fr = new FieldRenderer();
            fr.zoomMode = -3;
            // The camera is clamped to x in [-560, 560] and y in [-300, 300]. For example, a ball
            // at x = 700 gives focusX = 560.
            fr.savedCameraX = Math.max(-560, Math.min(560, ball.x));
            fr.savedCameraY = Math.max(-300, Math.min(300, ball.y));
            fr.fixedZoom = 0.52;
            fr.skipHud = false;
            final BitmapImage frame = newFrame();
            final CanvasGraphics g = frame.createRaster();
            configureCanvas(g);
            for (int i = 0; i < 3; i++) {
                fr.drawMatch(g, FRAME_WIDTH, FRAME_HEIGHT, engine.match, 0);
            }
            g.dispose();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    // ===== Modo jugada =====

    static BitmapImage renderPlay(int formationId) {
        try {
            final Stadium stadium = Stadium.fromJson(Ventana.stadiumJson("nanduti-futsal-x7"));
            final Match match = new Match(null, null, formationId + 40);
            match.formationId = formationId;
            match.useFormation = true;
            match.setMode(Match.Mode.JUGADA, stadium);

            final Formation formation = Formation.forLevel(formationId);
            // Caja de la foto: abarca las posiciones de la jugada y los
            // valores de sus acciones.
            double minX = 1e9, maxX = 1208;
            double minY = 1e9, maxY = -1e9;
            for (int k = 1; k < 7; k++) {
                minX = Math.min(minX, formation.points[k][0]);
                minY = Math.min(minY, formation.points[k][1]);
                maxY = Math.max(maxY, formation.points[k][1]);
            }
            for (Formation.PlayAction action : formation.actions) {
                // Actions of kind 2 do not widen the vertical range.
                if (action.kind != 2) {
                    minY = Math.min(minY, action.y);
                    maxY = Math.max(maxY, action.y);
                }
            }
            // The vertical range always covers at least -130 to 130.
            minY = Math.min(minY, -130);
            maxY = Math.max(maxY, 130);

            final FieldRenderer fr = new FieldRenderer();
            fr.zoomMode = -3;
            // The focus sits 40 units to the right of the box centre.
            fr.savedCameraX = (minX + maxX) / 2 + 40;
            fr.savedCameraY = (minY + maxY) / 2;
            // The tighter axis sets the zoom. With minX = 808 (width 400 + 200 = 600, 720/600 =
            // 1.2) and Y from -130 to 130 (260 + 150 = 410, 360/410 ≈ 0.88), zoom ≈ 0.88.
            final double scale = Math.min(FRAME_WIDTH / (maxX - minX + 200),
                    FRAME_HEIGHT / (maxY - minY + 150));
            fr.fixedZoom = scale;
            fr.frameListener = match::snapshot;
            fr.skipHud = false;

            final BitmapImage frame = newFrame();
            final CanvasGraphics g = frame.createRaster();
            configureCanvas(g);
            for (int i = 0; i < 3; i++) {
                fr.drawMatch(g, FRAME_WIDTH, FRAME_HEIGHT, match.state, 0);
            }
            g.dispose();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    // ===== Modo tirador =====

    static BitmapImage renderShooter(int level) {
        try {
            // Level 0 is the shootout shot, so "t0" and "tiros" hold the same picture under two
            // keys.
            if (level == 0) {
                return renderShootout();
            }
            final Stadium stadium = Stadium.fromJson(Ventana.stadiumJson("nanduti-futsal-x3"));
            final Match match = new Match(null, null, level + 20);
            match.shooterLevel = level;
            match.setMode(Match.Mode.TIRADOR, stadium);
            for (int i = 0; i < 30; i++) {
                // Avanza unos cuadros antes de sacar la foto.
                match.tick(0);
            }
            final FieldRenderer fr = new FieldRenderer();
            fr.zoomMode = -3;
            fr.savedCameraX = match.shooter.position.x - 235;
            fr.savedCameraY = 0;
            fr.fixedZoom = 1.0;
            fr.frameListener = match::snapshot;
            fr.skipHud = false;

            final BitmapImage frame = newFrame();
            final CanvasGraphics g = frame.createRaster();
            configureCanvas(g);
            for (int i = 0; i < 3; i++) {
                fr.drawMatch(g, FRAME_WIDTH, FRAME_HEIGHT, match.state, 0);
            }
            g.dispose();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    // ===== Tiros =====

    static BitmapImage renderShootout() {
        try {
            final Stadium stadium = Stadium.fromJson(Ventana.stadiumJson("nanduti-futsal-x3"));
            final Match match = new Match(null, null, 11);
            match.setMode(Match.Mode.TIRADOR, stadium);
            for (int i = 0; i < 40; i++) {
                // Avanza unos cuadros antes de sacar la foto.
                match.tick(0);
            }

            final PhysicsBody ball = match.state.getBall();
            final FieldRenderer fr = new FieldRenderer();
            fr.zoomMode = -3;
            // X is weighted two thirds toward the shooter and Y sits halfway. For example, ball x
            // = 300 and shooter x = 0 gives focusX = 100.
            fr.savedCameraX = (ball.x + match.shooter.position.x * 2) / 3;
            fr.savedCameraY = (ball.y + match.shooter.position.y) / 2;
            fr.fixedZoom = 1.45;
            fr.skipHud = false;

            final BitmapImage frame = newFrame();
            final CanvasGraphics g = frame.createRaster();
            configureCanvas(g);
            for (int i = 0; i < 3; i++) {
                fr.drawMatch(g, FRAME_WIDTH, FRAME_HEIGHT, match.state, 0);
            }
            g.dispose();
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hints affect only drawing done after they are set, so this must run before any render.
     */
    private static void configureCanvas(CanvasGraphics g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    // ===== Cache =====

    /**
     * Foto lista del circuito. <b>Nunca renderiza en línea</b>: si la foto no
     * está cargada, se encola su render y devuelve {@code null} mientras
     * tanto.
     */
    static BitmapImage getCircuit(int number) {
        // Uses the same "c" + number key as preload, so either path fills the cache for the other.
        return loadAsync("c" + number, () -> renderCircuit(number));
    }

    /**
     * Foto IA contra IA con la política por defecto; solo para el nivel 0,
     * {@code null} para cualquier otro.
     */
    static BitmapImage getSimulated(int level) {
        if (level == 0) {
            // The key "ia0" is fixed, so whichever policy is current at the first render stays
            // cached.
            return loadAsync("ia0", () -> renderSimulated(AiScreen.getDefaultPolicy(), 0));
        }
        return null;
    }

    /**
     * Foto IA contra IA con la política dada; la clave de caché agrupa las
     * semillas de a 25.
     */
    static BitmapImage getSimulatedSeeded(int level, NeuralNet policy, int nextSeed) {
        if (level == 0) {
            return getSimulated(0);
        }
        // Integer division groups seeds. Seeds 0 to 24 share "ia1:0" and seed 25 starts "ia1:1".
        // Negatives truncate toward zero, so -24 to 24 all map to 0. The first seed asked for in a
        // group decides its picture.
        return loadAsync("ia1" + ":" + nextSeed / 25, () -> renderSimulated(policy, nextSeed));
    }
    static BitmapImage getPlay(int level) {
        return loadAsync("j" + level, () -> renderPlay(level));
    }
    static BitmapImage getShooter(int level) {
        return loadAsync("t" + level, () -> renderShooter(level));
    }
    static BitmapImage getShootout() {
        return loadAsync("tiros", ShotCache::renderShootout);
    }

    private static BitmapImage newFrame() {
        return new BitmapImage(FRAME_WIDTH, FRAME_HEIGHT, 1);
    }

    /**
     * Carga en segundo plano: devuelve la foto si ya está en caché; si no,
     * encola su render (una sola vez por clave) y devuelve {@code null}.
     */
    private static BitmapImage loadAsync(String key, FrameProducer producer) {
        // pending.add succeeds for only one caller per key, so concurrent misses queue a single
        // render.
        BitmapImage frame = cache.get(key);
        if (frame == null && pending.add(key)) {
            try {
                loader.execute(() -> {
                    try {
                        final BitmapImage built = producer.produce();
                        if (built != null) {
                            cache.put(key, built);
                        }
                    } catch (Throwable ignored) {
                        // Si falla, la foto queda sin generar.
                    }
                });
            } catch (RuntimeException e) {
                // Dropping the key lets a later call try to queue it again.
                pending.remove(key); // no se pudo encolar
            }
            return null;
        }
        return frame;
    }

    /** Genera en línea todas las fotos que todavía falten en la caché. */
    static void preload() {
        for (Circuit circuit : Circuit.CIRCUITS) {
            cache.computeIfAbsent("c" + circuit.number, k -> renderCircuit(circuit.number));
        }
        cache.computeIfAbsent("tiros", k -> renderShootout());
        // Includes level 0, which renders the shootout again under "t0".
        for (int k = 0; k < Match.SHOOTER_LEVELS.length; k++) {
            final int i = k;
            cache.computeIfAbsent("t" + i, key -> renderShooter(i));
        }
        for (Formation formation : Formation.ALL) {
            cache.computeIfAbsent("j" + formation.id, k -> renderPlay(formation.id));
        }
    }
}
