/*
 * Runs the AI tab: a two-card carousel chooses between the bundled network and one the user
 * trains, then a match plays on the pitch under a scoreboard, with a training panel in training
 * mode. loadNet reads the bundled network and its results against the rules bot from a resource
 * once, and keeps them in static fields shared by every screen. getTrainer (one per screen) and
 * trainerFor (one per card count) each wrap an EvolutionTrainer in an AiTrainer, which runs
 * generations on a low-priority daemon thread. That thread publishes the champion, counters and
 * history through volatile fields and synchronized copies, and reset and load requests reach it as
 * a pending task it runs between generations. tick steps the match and puts in a newer champion
 * when the trainer's generation changes; drawLevelSelector and drawScoreboard paint the UI and
 * report clicks as a ScreenResult.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.motor.Match.ScreenResult;
import com.fenmenia.motor.MatchSimulator.EvolutionTrainer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * La pestaña de la IA: el carrusel para elegir entre la IA de la casa y la
 * propia, el partido en cancha y el panel de entrenamiento.
 */
final class AiScreen {

    /**
     * Cached result of loadNet. It stays null when the resource is absent or any step of the read
     * throws.
     */
    private static EvolutionTrainer loadedNet;
    /**
     * Set on the first loadNet call, so a failed or missing resource is not read again.
     */
    private static boolean netLoadAttempted;
    /**
     * Five numbers from the resource's "contra" line, printed by drawLevelCard as wins, ties,
     * losses and the two goal totals. They are used for the best network, and the field is null
     * when no such line exists.
     */
    static int[] rulesBotStats;
    /**
     * One five-number row per level, filled from "contranivel" lines and indexed by level. A row
     * stays null when its line is missing or names a level outside the array.
     */
    static final int[][] generationStats =
            new int[MatchSimulator.LEVEL_NAMES.length][];

    /**
     * Trainers handed out by trainerFor, keyed by card count. Every caller asking for the same
     * size gets the same instance and therefore the same worker thread.
     */
    private static final Map<Integer, AiTrainer> trainers = new HashMap<>();


    /** Carga una sola vez la IA que viene con el programa y sus resultados contra el bot de reglas. */
    static synchronized EvolutionTrainer loadNet() {
        // The method is synchronized and checks the attempted flag first, so concurrent first
        // calls still read the resource once. Every later call returns the cached network, or
        // null.
        if (netLoadAttempted) return loadedNet;
        netLoadAttempted = true;
        try (InputStream in = AiScreen.class.getResourceAsStream("/ia/nanduti.txt")) {
            if (in != null) {
                String source = new String(Streams.readAll(in), StandardCharsets.UTF_8);
                // The bundled network is rebuilt with the fixed seed 1. The result lines are then
                // scanned separately from the same text.
                loadedNet = EvolutionTrainer.fromSave(null, source, 1L);
                // Each line is split on single spaces after trimming. For example, "contra 12 3 5
                // 40 21" becomes rulesBotStats {12, 3, 5, 40, 21}.
                for (String line : source.split("\n")) {
                    String[] f = line.trim().split(" ");
                    if (line.startsWith("contra ")) {
                        rulesBotStats = new int[]{
                                Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                                Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                                Integer.parseInt(f[5])
                        };
                    }
                    // The level number comes first and five numbers follow. For example,
                    // "contranivel 2 …" fills generationStats[2]; levels outside the array are
                    // skipped.
                    if (line.startsWith("contranivel ")) {
                        int level = Integer.parseInt(f[1]);
                        if (level >= 0 && level < generationStats.length) {
                            generationStats[level] = new int[]{
                                    Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                                    Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                                    Integer.parseInt(f[6])
                            };
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception ends with no network, even one raised after the network itself parsed,
            // such as a result line with too few fields. Rows stored before the exception are
            // kept.
            loadedNet = null;
        }
        return loadedNet;
    }

    /** La mejor red de la IA de la casa, o null si no viene en el programa. */
    static NeuralNet getDefaultPolicy() {
        EvolutionTrainer t = loadNet();
        // Only the champion is returned; per-level nets are reached through currentPolicy.
        return t != null ? t.champion : null;
    }

    static boolean hasLevel(int level) {
        EvolutionTrainer net = loadNet();
        // Indices at or past LEVEL_NAMES.length stand for the overall champion, so they count as
        // available whenever the network loaded. Lower indices need a saved net for that level.
        return net != null && (level >= MatchSimulator.LEVEL_NAMES.length
                || net.levelNets[level] != null);
    }


    static String formatSteps(long steps) {
        // Converts the count to millions. For example, 2,000,000 gives 2.0, which is formatted
        // with one decimal; the separator becomes a comma and a trailing ",0" is dropped, giving
        // "2 M", while 1,500,000 gives "1,5 M". From 100 million up no decimal is printed, so
        // 150,000,000 gives "150 M".
        double m = steps / 1_000_000.0;
        String txt = m >= 100 ? String.format("%.0f", m) : String.format("%.1f", m);
        return txt.replace('.', ',').replace(",0", "") + " M";
    }

    /** A qué nivel llegó esta IA, para mostrarlo. */
    static String levelName(long steps) {
        // levelFor returns a negative value below the first threshold, which is shown as SIN
        // NIVEL. Otherwise the value indexes levelNames.
        int l = MatchSimulator.levelFor(steps);
        return l < 0 ? "SIN NIVEL" : levelNames[l];
    }

    /**
     * Una IA entrenable por tamaño, guardada en bots-x{n}.txt y arrancada desde
     * la que viene en el programa. Sin MOTOR_IA_DIR, con preview no se guarda
     * y la semilla es fija. MOTOR_IA_DIR cambia el directorio.
     */
    static synchronized AiTrainer trainerFor(int cards, boolean preview) {
        // The cache check and the insert below run under the same class lock, so one trainer
        // exists per card count.
        AiTrainer existing = trainers.get(cards);
        if (existing != null) return existing;

        // With MOTOR_IA_DIR set, the file always lives there, even in preview. Without it, preview
        // gets no file, so nothing is loaded or saved, and other runs use the home folder.
        String override = System.getenv("MOTOR_IA_DIR");
        String fileName = "bots-x" + cards + ".txt";
        Path file = override != null
                ? Paths.get(override, fileName)
                : preview ? null
                : Paths.get(System.getProperty("user.home"),
                        ".fenmenia", "motor", "ia", fileName);

        // A bundled save with the same file name becomes the starting point when no usable local
        // file exists. Read errors simply leave it null.
        String baked = null;
        try (InputStream in = AiScreen.class.getResourceAsStream("/ia/" + fileName)) {
            if (in != null) {
                baked = new String(Streams.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            baked = null;
        }

        // Preview trainers get the repeatable seed cards + 17, and others seed from nanoTime. The
        // card count becomes netId, and the thread limit of 1 keeps these trainers to a single
        // evaluation thread.
        AiTrainer trainer = new AiTrainer(file,
                preview ? cards + 17 : System.nanoTime(), cards, 1, baked);
        trainers.put(cards, trainer);
        return trainer;
    }

    /** Pasos simulados del nivel guardado de la IA de la casa; si no está,
     *  los de la mejor. */
    static long stepsOf(int level) {
        EvolutionTrainer net = loadNet();
        if (net == null) return 0;
        // A level with a saved net reports that net's step count. Otherwise, including indices
        // past the level list, the champion's total simulated steps are used.
        if (level < MatchSimulator.LEVEL_NAMES.length && net.levelNets[level] != null) {
            return net.levelSteps[level];
        }
        return net.simulatedSteps;
    }

    /**
     * Screen states set by the card buttons. MIRAR is the watch button, JUGAR puts the user on the
     * red team and ENTRENAR starts the worker and shows the training panel.
     */
    enum AiMode {MIRAR, JUGAR, ENTRENAR}

    /**
     * Labels for the level buttons, also indexed by levelFor results and selectedLevel. Index 3 is
     * the default selection.
     */
    static final String[] levelNames = {"PRINCIPIANTE", "NORMAL", "AVANZADO", "MÁXIMO"};

    /**
     * Owns one trainable network and the thread that evolves it. Only the worker should change net
     * while it is alive; other threads read the volatile fields and getHistory copies that
     * syncFromNet publishes.
     */
    static final class AiTrainer {

        /**
         * Where the state is loaded from and saved to; null means it is never read or written.
         */
        final Path file;
        private final long seed;
        /**
         * The match size this trainer evolves for. A save whose matchSize differs is ignored at
         * construction.
         */
        final int netId;
        /**
         * Caps the evaluation threads; 0 leaves only the core-based limit in runTraining.
         */
        final int threadLimit;

        /**
         * Replaced wholesale by resetNet and replaceNet, which therefore must run where
         * runOnWorker puts them.
         */
        private EvolutionTrainer net;
        private Thread worker;
        /**
         * Copy of the network's generation log, guarded by this object's lock. Each entry is read
         * as wins at [3], ties at [4], goals for at [5] and against at [6].
         */
        private final List<double[]> history = new ArrayList<>();

        /**
         * A copy() of the champion, taken on each sync, for the match to play with.
         */
        volatile NeuralNet policy;
        volatile int generation;
        /**
         * Holds the network's matchCount, which the UI prints as matches played.
         */
        volatile long steps;
        /**
         * Holds the network's simulatedSteps, which levelFor turns into a level.
         */
        volatile long epoch;
        /**
         * Matches per second measured over the last finished generation.
         */
        volatile double stepRate;
        /**
         * Set from the UI. The worker then sleeps in 80 ms slices but still handles stop requests
         * and pending tasks.
         */
        volatile boolean paused;
        volatile boolean running;  // el worker está vivo
        volatile boolean training; // una generación evaluando ahora mismo
        volatile String statusMessage;
        /**
         * Checked once per loop pass, so a stop waits for the current generation to finish.
         */
        private volatile boolean stopRequested;
        /**
         * One slot only: a second request made before the worker picks up the first replaces it.
         */
        private volatile Runnable pendingTask;

        /** Cada cuántas generaciones se guarda al disco. */
        int saveEvery = 10;

        AiTrainer(Path file, long seed) {
            // Defaults for the screen's own trainer: size 7, no thread cap and no bundled starting
            // point.
            this(file, seed, 7, 0, null);
        }

        AiTrainer(Path file, long seed, int netId, int threadLimit,
                  String baked) {
            this.file = file;
            this.seed = seed;
            this.netId = netId;
            this.threadLimit = threadLimit;
            EvolutionTrainer loaded = null;
            // Load order: a readable local save of the right size, then the bundled save, then a
            // fresh network.
            if (file != null) {
                try {
                    if (Files.exists(file)) {
                        loaded = EvolutionTrainer.fromSave(null,
                                new String(Files.readAllBytes(file), StandardCharsets.UTF_8), seed);
                    }
                } catch (Exception ignored) {
                    loaded = null; // archivo ilegible: se arranca de cero
                }
            }
            // Una guardada de otro tamaño no vale
            if (loaded != null && loaded.matchSize != netId) loaded = null;
            // Sin archivo local, se arranca desde la que viene en el programa
            if (loaded == null && baked != null) {
                EvolutionTrainer bakedNet = null;
                try {
                    bakedNet = EvolutionTrainer.fromSave(null, baked, seed);
                } catch (Exception ignored) {
                }
                if (bakedNet != null && bakedNet.matchSize == netId) {
                    // The bundled save is cloned under this trainer's seed. Its generation log is
                    // kept so the chart continues, and its champion is added to the clone's
                    // history.
                    loaded = EvolutionTrainer.cloneTrainer(null, bakedNet, seed);
                    loaded.generationLog.addAll(bakedNet.generationLog);
                    loaded.history.add(bakedNet.champion.copy());
                }
            }
            net = (loaded != null) ? loaded : new EvolutionTrainer(null, seed, netId);
            // Publishing right away gives the match a policy and generation before any worker
            // thread has started.
            syncFromNet();
        }

        /** Solo corre en el thread del worker. */
        private void runTraining() {
            int cores = Runtime.getRuntime().availableProcessors();
            // Leaves three cores free and uses at most three threads. For example, 8 cores give
            // min(5, 3) = 3, and 2 cores give max(1, -1) = 1.
            int workers = Math.max(1, Math.min(cores - 3, 3));
            if (threadLimit > 0) workers = Math.min(workers, threadLimit);
            ExecutorService pool = MatchSimulator.newWorkerPool(workers);
            boolean stopped = false;
            try {
                // Runs before the loop, so an exception here lands in the generic catch and sets
                // statusMessage.
                EvolutionTrainer.courtFor(netId);
                while (!stopRequested) {
                    Runnable task = pendingTask;
                    if (task != null) {
                        // The slot is cleared before running, so a request arriving during the
                        // task is kept for the next pass.
                        pendingTask = null;
                        task.run();
                        // The task may have swapped the network, so the published copies are
                        // refreshed at once.
                        syncFromNet();
                    }
                    if (paused) {
                        Thread.sleep(80);
                        continue;
                    }
                    long genStart = System.nanoTime();
                    // Snapshot for the rate. For example, 400 more matches over 2 seconds gives
                    // stepRate 200.
                    long stepsAtGenStart = net.matchCount;
                    // The finally clears training even when runGeneration throws.
                    training = true;
                    try {
                        net.runGeneration(pool);
                    } finally {
                        training = false;
                    }
                    double seconds = (System.nanoTime() - genStart) / 1_000_000_000.0;
                    stepRate = seconds > 0 ? (net.matchCount - stepsAtGenStart) / seconds : 0;
                    syncFromNet();
                    // Saves only on multiples of saveEvery; a final save happens when the loop
                    // ends.
                    if (net.generation % saveEvery == 0) saveToFile();
                }
                // Marks a normal exit, which is the only case the finally block may restart from.
                stopped = true;
                // A task queued just before the stop still runs, so its reset or load is saved
                // below.
                Runnable task = pendingTask;
                if (task != null) {
                    pendingTask = null;
                    task.run();
                    syncFromNet();
                }
                saveToFile();
            } catch (InterruptedException ignored) {
                // An interrupt also saves, but it leaves stopped false, so no restart follows.
                saveToFile();
            } catch (Exception e) {
                // Other failures only report the message; nothing is saved and the thread ends.
                statusMessage = "No se pudo seguir entrenando: " + e.getMessage();
            } finally {
                pool.shutdownNow();
                // Shares the lock with startWorker. A call that saw this thread alive and only
                // cleared stopRequested is detected here.
                synchronized (this) {
                    running = false;
                    // A start that came in after the loop ended runs training again on a new thread.
                    if (stopped && !stopRequested) {
                        // Clearing the reference makes startWorker build a new thread instead of
                        // treating this ending one as alive.
                        worker = null;
                        startWorker();
                    }
                }
            }
        }

        /** Escribe a un .tmp y lo mueve encima del archivo. */
        private void saveToFile() {
            // Trainers without a file keep their state only in memory.
            if (file == null) return;
            try {
                Files.createDirectories(file.getParent());
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                // Writing to a sibling .tmp first and then moving it over the target means a
                // failed write leaves the previous save as it was.
                Files.write(tmp, net.exportState(false).getBytes(StandardCharsets.UTF_8));
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // The panel shows this message above its buttons.
                statusMessage = "No se pudo guardar tu IA: " + e.getMessage();
            }
        }

        private void resetNet() {
            // Mixing nanoTime into the seed makes each reset start from a different random
            // network.
            net = new EvolutionTrainer(null, seed ^ System.nanoTime(), netId);
            saveToFile();
        }

        /** Reemplaza esta IA por una copia de la dada y la guarda. */
        private void replaceNet(EvolutionTrainer incoming) {
            // The clone gets its own seed, so this trainer and the source evolve independently
            // afterwards.
            net = EvolutionTrainer.cloneTrainer(null, incoming,
                    seed ^ System.nanoTime());
            saveToFile();
        }

        /** Copia el estado del entrenador a los campos que leen los otros hilos. */
        private synchronized void syncFromNet() {
            policy = net.champion.copy();
            generation = net.generation;
            steps = net.matchCount;
            epoch = net.simulatedSteps;
            history.clear();
            history.addAll(net.generationLog);
        }

        synchronized void startWorker() {
            // The thread is still in its loop, so cancelling the pending stop is enough to keep it
            // training.
            if (worker != null && worker.isAlive() && running) {
                stopRequested = false;
                return;
            }
            stopRequested = false;
            running = true;
            worker = new Thread(this::runTraining, "ia-que-aprende-entrenador");
            // As a daemon the thread does not keep the program alive, and it runs at minimum
            // priority.
            worker.setDaemon(true);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }

        /** Ganados y empates de las últimas generaciones, y cuántos partidos son (cuatro por generación). */
        double[] recentStats(int games) {
            List<double[]> h = getHistory();
            // Uses the last games entries, at most the whole history. For example, games = 10 with
            // 25 entries reads indices 15 to 24 and reports 40 matches.
            int from = Math.max(0, h.size() - games);
            double w = 0, t = 0, n = 0;
            for (int i = from; i < h.size(); i++) {
                w += h.get(i)[3];
                t += h.get(i)[4];
                n++;
            }
            return new double[]{w, t, n * 4};
        }

        void requestReset() {
            // Queued so the network is replaced between generations rather than during
            // runGeneration.
            runOnWorker(this::resetNet);
        }

        /** Arranca esta IA desde una copia de la que viene en el programa. */
        void requestLoad() {
            // Does nothing when the program has no bundled network.
            if (getDefaultPolicy() == null) return;
            EvolutionTrainer incoming = loadNet();
            runOnWorker(() -> replaceNet(incoming));
        }

        void requestStop() {
            // Only sets the flag; runTraining finishes the current generation, saves and exits.
            stopRequested = true;
        }

        /** Corre algo donde puede tocar a la IA sin carreras: dentro del
         *  worker si está vivo, directo si no. */
        void runOnWorker(Runnable task) {
            // While the worker thread is alive the task is left for it. Otherwise it runs on the
            // calling thread and its result is published here.
            if (worker != null && worker.isAlive()) {
                pendingTask = task;
                return;
            }
            task.run();
            syncFromNet();
        }

        synchronized List<double[]> getHistory() {
            // Returns a new list, so callers can iterate while the worker replaces history.
            return new ArrayList<>(history);
        }
    }

    /**
     * When true and MOTOR_IA_DIR is unset, the screen's trainer uses seed 11 and no file.
     */
    boolean seedFixed;
    /**
     * Which card was chosen: 0 is the bundled network, 1 is the user's trainer.
     */
    int aiMode;
    MatchSimulator.MatchEngine match;
    Player controlledPlayer;

    /**
     * Carousel card titles; the card count and the selection range come from this array's length.
     */
    static final String[] modeNames = {"LA IA DE ÑANDUTÍHAX", "TU IA"};

    /** 1: contra el bot de reglas. 0: la IA contra sí misma. */
    int opponentMode = 1;

    /**
     * Created lazily by getTrainer, and read by tick only when already present.
     */
    private AiTrainer trainer;
    AiMode mode = AiMode.MIRAR;

    private void toggleOpponent() {
        // Flips between 0 and 1. A running match changes its blue side at once: null for the rules
        // bot, or the red genome for a mirror match.
        opponentMode = 1 - opponentMode;
        if (match == null) return;
        match.blueGenome =
                opponentMode == 1 ? null : match.redGenome;
    }

    int generation = -1; // generación de la IA en cancha; -1 obliga a refrescarla
    int selectedLevel = 3; // arranca en MÁXIMO

    /** Hasta cuándo vale el segundo toque que confirma borrar o recargar. */
    private long resetConfirmUntil, loadConfirmUntil;
    /**
     * scrollPos is the continuous carousel position in cards and eases toward selection. selection
     * always holds a whole card index despite its type.
     */
    double scrollPos, selection;
    /**
     * A press becomes a drag only once it has moved past the threshold; until then the press is
     * left for clicks.
     */
    private boolean dragging, dragMoved;
    private double dragStartPos;
    /**
     * When set, the next drawLevelSelector opens the selected card and clears the flag.
     */
    boolean pendingSwitch;

    private final Match game;

    AiScreen(Match game) {
        this.game = game;
    }


    /** Arranca un partido nuevo con la policy del modo (y nivel) actual. */
    void startGame(Stadium stadium) {
        // The same policy goes to blue unless the opponent is the rules bot, in which case blue
        // gets null.
        NeuralNet policy = currentPolicy();
        String[] names = new String[7];
        // Only index 6 gets a name, and only when playing; the host name wins and "Vos" is the
        // fallback.
        if (mode == AiMode.JUGAR) names[6] = game.hostName != null && !game.hostName.isEmpty() ? game.hostName : "Vos";
        match = new MatchSimulator.MatchEngine(stadium, policy,
                opponentMode == 1 ? null : policy, System.nanoTime(), names);
        // The match is created stopped.
        match.running = false;
        // Recording the generation now stops tick from swapping the policy again on the first
        // frame.
        generation = currentGeneration();
        controlledPlayer = null;
        if (mode == AiMode.JUGAR) {
            // Red player 6 is given control 1 and followed by the camera and HUD. The tooltip
            // calls this player number 7.
            controlledPlayer = match.redPlayers[6];
            controlledPlayer.control = 1;
            controlledPlayer.name = game.playerName != null ? game.playerName : controlledPlayer.name;
            match.focusPlayer = controlledPlayer;
            game.hudPlayer = controlledPlayer;
        } else {
            // Watch and train modes give the HUD a spectator player with control -9 instead of a
            // player on the pitch.
            Player hidden = new Player(null, Team.ESPECTADOR);
            hidden.control = -9;
            game.hudPlayer = hidden;
        }
        game.hudOpponent = match.bluePlayers[0];
        // Toques y goles pasan al partido y suenan
        game.state = match.match;
        // The listener is installed after game.state points at the new match, so hits and goals
        // reach the engine and play sounds.
        game.state.listener =
                new MatchState.MatchListener() {
                    @Override
                    public void onHit(Player player) {
                        if (match != null) match.handlePlayerTouch(player);
                        if (game.sound != null) game.sound.playEvent(2);
                    }

                    @Override
                    public void onGoal(Team team) {
                        if (match != null) match.onMatchOver(team);
                        if (game.sound != null) game.sound.playEvent(3);
                        Player me = game.hudPlayer;
                        // The crowd sound plays only when the HUD player's team is the one passed
                        // to onGoal.
                        if (game.sound != null && me != null && me.team == team) game.sound.playCrowdGoal();
                    }
                };
        // Training starts with the match; watch and play modes never start the worker.
        if (mode == AiMode.ENTRENAR) getTrainer().startWorker();
    }

    /** Crea tu IA la primera vez que se pide; no arranca el entrenamiento. */
    AiTrainer getTrainer() {
        if (trainer == null) {
            // Same path rules as trainerFor, but with the file tu-ia.txt, and seedFixed takes the
            // place of preview.
            String override = System.getenv("MOTOR_IA_DIR");
            Path f = override != null
                    ? Paths.get(override, "tu-ia.txt")
                    : seedFixed ? null : Paths.get(System.getProperty("user.home"),
                    ".fenmenia", "motor", "ia", "tu-ia.txt");
            // Uses the two-argument constructor, so this trainer has size 7, no thread cap and no
            // bundled starting point.
            trainer = new AiTrainer(f,
                    seedFixed ? 11 : System.nanoTime());
        }
        return trainer;
    }

    /** Generación de la IA elegida. */
    int currentGeneration() {
        // Mirrors currentPolicy: a level with a saved net reports that net's generation, and any
        // other level falls back to the champion's.
        if (aiMode == 1) return getTrainer().generation;
        EvolutionTrainer net = loadNet();
        if (net == null) return 0;
        int level = selectedLevel;
        if (level < MatchSimulator.LEVEL_NAMES.length && net.levelNets[level] != null) {
            return net.levelGenerations[level];
        }
        return net.generation;
    }

    /** Mueve la carta elegida sin salirse del carrusel. */
    void moveSelection(int dir) {
        // Clamps to the cards. With two cards, moving −1 from 0 stays at 0 and moving +1 from 1
        // stays at 1.
        selection = Math.max(0, Math.min(modeNames.length - 1, selection + dir));
    }

    void tick(int step) {
        if (match == null) return;
        // Passes the step value to the human player before the engine advances.
        if (controlledPlayer != null) controlledPlayer.setFlags(step);
        // Si la IA mejoró mientras el partido corría, la nueva entra a la cancha
        if (aiMode == 1 && trainer != null) {
            // Any change in generation, including the −1 set after a reset or load, puts the
            // newest policy in red and also in blue during a mirror match.
            if (trainer.generation != generation) {
                match.redGenome = trainer.policy;
                if (opponentMode == 0) match.blueGenome = trainer.policy;
                generation = trainer.generation;
            }
        }
        match.step();
    }


    /**
     * Paints the carousel, its arrows and dots, handles drag, wheel and click input, and returns
     * the result of the centre card's buttons, or IA when pendingSwitch opens a card.
     */
    Match.ScreenResult drawLevelSelector(CanvasGraphics g, int width, int height, double ui) {
        Scene scene = game.scene;
        ScreenResult result = ScreenResult.NADA;
        int cards = modeNames.length;
        int listCardTop = Match.scaled(height * 0.23);
        int spacing = Match.scaled(70 * ui);
        int slotSize = Math.max(Match.scaled(300 * ui), height - listCardTop - spacing);
        int maxCardW = Match.scaled(420 * ui);
        // The card is 80% of the slot, capped at the scaled 420 width. step, the distance between
        // card centres, is 78% of the card, so neighbours overlap; a 420-wide card gives a step of
        // 327.6.
        int cardW = Math.min(maxCardW, (int) (slotSize * 0.8));
        double step = cardW * 0.78;

        // Arrastrar sobre la banda del carrusel lo corre; al soltar queda en la carta más cercana
        boolean inList = scene.pointerY >= listCardTop
                && scene.pointerY < listCardTop + slotSize && scene.pointerX >= 0;
        // Dragging is ignored while another widget has captured the pointer or an overlay is open.
        if (scene.pressed && inList && !scene.pointerCaptured && !scene.overlayVisible) {
            if (!dragging) {
                dragging = true;
                dragMoved = false;
                dragStartPos = scrollPos;
            }
            int move = scene.pointerX - scene.pressX;
            // Movement under the scaled 10 px threshold keeps the press a click.
            if (Math.abs(move) > Match.scaled(10 * ui))
            {
                dragMoved = true;
            }
            // Moving the pointer left scrolls right. For example, from position 0 with step 300, a
            // 150 px move left gives 0.5; the range is clamped to −0.4 … cards − 0.6.
            if (dragMoved) scrollPos = Math.max(-0.4, Math.min(cards - 0.6, dragStartPos - move / step));
        }
        else if (dragging) {
            dragging = false;
            if (dragMoved) {
                // On release the nearest card is selected, and the click is swallowed so that
                // letting go over a card does not also press it.
                selection = (int) Math.max(0, Math.min(cards - 1, Math.round(scrollPos)));
                scene.swallowClick();
            }
        }

        int clicks = scene.wheelRotation;
        if (clicks != 0 && !dragging) {
            // Each wheel event moves exactly one card, whatever its size, and is then consumed.
            moveSelection(clicks > 0 ? 1 : -1);
            scene.wheelRotation = 0;
        }

        if (!dragging) {
            double distance = selection - scrollPos;
            // Eases 22% of the remaining distance per frame and snaps once under 0.002. From a
            // distance of 1 the position moves 0.22, then about 0.17.
            scrollPos = Math.abs(distance) < 0.002 ? selection : scrollPos + distance * 0.22;
        }
        // Keeps frames coming until the carousel settles.
        if (dragging || Math.abs(selection - scrollPos) > 0.001) scene.needsRedraw = true;

        game.layout = game.computeLayout(cards, scrollPos, step, cardW, slotSize, width, listCardTop);

        // Las más lejanas primero, para que la del centro quede arriba
        Integer[] drawOrder = new Integer[cards];
        for (int i = 0; i < cards; i++) drawOrder[i] = i;
        double center = scrollPos;
        // Sorts by distance from the position, farthest first, so the nearest card is painted last
        // and lies on top.
        Arrays.sort(drawOrder, (first, second) ->
                Double.compare(Math.abs(second - center), Math.abs(first - center)));

        for (int index : drawOrder) {
            double gap = index - scrollPos;
            // Cards shrink 13% per card of distance, down to 67.5% at 2.5 cards. For example, a
            // gap of 1 gives 0.87.
            double shrink = 1.0 - Math.min(Math.abs(gap), 2.5) * 0.13;
            int currentCardH = Match.scaled(cardW * shrink);
            int currentCardW = Match.scaled(slotSize * shrink);
            // Places the card's horizontal centre at the screen middle plus its gap times step, so
            // neighbours sit one step to either side.
            int cardY = Match.scaled(width / 2.0 + gap * step - currentCardH / 2.0);
            int cardX = listCardTop + (slotSize - currentCardW) / 2;
            // Only the card matching selection and less than half a card from the position counts
            // as centred, so buttons are hidden while it slides.
            boolean selected = index == (int)
                    selection && Math.abs(gap) < 0.5;
            ScreenResult result1 = drawLevelCard(g, index, cardY, cardX, currentCardH, currentCardW, ui * shrink, selected, Math.abs(gap));
            // Side cards return NADA, so the result here comes from the centred card's buttons.
            if (result1 != ScreenResult.NADA) result = result1;
        }

        int arrowSize = Match.scaled(56 * ui);
        int arrowTop = Match.scaled(56 * ui);
        int arrowX = listCardTop + (slotSize - arrowTop) / 2;
        int ventralStart = width / 2;
        int dorsalFinsY = cardW / 2;
        // The arrows sit half a card width left and right of the screen centre, on the slot's
        // vertical middle.
        int caudalFinX = ventralStart - dorsalFinsY - arrowSize / 2;
        int anchorX = ventralStart + dorsalFinsY - arrowSize / 2;
        TextFont arrowFont = scene.font(4, 30 * ui);
        Color[] arrowColors = new Color[]{
                new Color(12, 30, 66), new Color(28, 91, 214), new Color(18, 60, 150)
        };

        // No arrow is drawn at either end, so an arrow click always moves the selection.
        if (selection > 0) {
            if (scene.button(g, caudalFinX, arrowX, arrowSize, arrowTop, true, arrowColors, "entrenamiento:ia:izq")) {
                moveSelection(-1);
            }
            g.setColor(Match.TEXT_LIGHT);
            scene.drawCentered(g, arrowFont, "‹", caudalFinX, arrowSize, Scene.centerY(g, arrowFont, arrowX, arrowTop) + scene.textOffset);
        }

        if (selection < cards - 1) {
            if (scene.button(g, anchorX, arrowX, arrowSize, arrowTop, true, arrowColors, "entrenamiento:ia:der")) moveSelection(1);
            g.setColor(Match.TEXT_LIGHT);
            scene.drawCentered(g, arrowFont, "›", anchorX, arrowSize, Scene.centerY(g, arrowFont, arrowX, arrowTop) + scene.textOffset);
        }

        int column = Match.scaled(9 * ui);
        int gap = Match.scaled(10 * ui);
        int groupContentW = cards * column + (cards - 1) * gap;
        int xVec = (width - groupContentW) / 2;
        int yVec = listCardTop + slotSize + Match.scaled(14 * ui);

        for (int i = 0; i < cards; i++) {
            int vecStartX = xVec + i * (column + gap);
            // The selected dot gets the accent colour and the others are translucent white.
            g.setColor(i == (int) selection ? Match.ACCENT : new Color(255, 255, 255, 150));
            g.fillOval(vecStartX, yVec, column, column);
            int barTicksH = gap / 2;
            int engineH = column * 3;
            // The hit area is wider and three dots tall, so the small dots are easy to hit.
            if (scene.isHovered(vecStartX - barTicksH, yVec - column, column + gap, engineH)
                    && scene.clicked(vecStartX - barTicksH, yVec - column, column + gap, engineH)) selection = i;
            scene.label("entrenamiento:puntoia:" + i, vecStartX - barTicksH, yVec - column, column + gap, engineH);
        }

        // Card 0 opens watch mode and card 1 opens training mode; the flag is consumed so this
        // happens once.
        if (pendingSwitch) {
            pendingSwitch = false;
            aiMode = (int) selection;
            if (aiMode == 0) {
                mode = AiMode.MIRAR;
                return ScreenResult.IA;
            }
            mode = AiMode.ENTRENAR;
            return ScreenResult.IA;
        }
        return result;
    }

    /**
     * laneIdx and top are the card's left and top edges, and width and height its size. fromCenter
     * is its distance from the carousel position.
     */
    private ScreenResult drawLevelCard(CanvasGraphics g, int index, int laneIdx,
                                       int top, int width, int height, double ui, boolean center, double fromCenter) {
        Scene scene = game.scene;
        // Opacity drops 28% per card of distance, to no less than 35%; one card away gives 0.72.
        float alpha = (float) Math.max(0.35, 1.0 - fromCenter * 0.28);
        game.drawCardFrame(g, laneIdx, top, width, height, ui, center);

        // The picture area is as wide as the content and half as tall.
        int padding = Match.scaled(14 * ui), laneContentX = width - padding * 2, yVec = laneContentX / 2;
        int contentX = laneIdx + padding;
        int contentY = top + padding;
        Match perspective = game;
        // Card 0 shows a fixed shot. Card 1 is drawn from the user's current champion and
        // generation.
        BitmapImage image = index == 0 ? ShotCache.getSimulated(0) : ShotCache.getSimulatedSeeded(1, getTrainer().policy, getTrainer().generation);
        perspective.drawImageInCard(g, image, contentX, contentY, laneContentX, yVec, Match.scaled(16 * ui), alpha);

        boolean hasEngine = getDefaultPolicy() != null;
        // The badge shows the bundled network's generation, 0 when it is missing, or the user's
        // trainer generation.
        int vecEndX = index == 0 ? hasEngine ? loadNet().generation : 0 : getTrainer().generation;

        TextFont smallFont = scene.font(4, 12 * ui);
        String engageTitle = "GEN " + vecEndX;
        int vecEndY = scene.textWidth(g, smallFont, engageTitle);
        int tileW = vecEndY + Match.scaled(22 * ui);
        int tileH = Match.scaled(26 * ui);
        int tileX = contentX + Match.scaled(10 * ui);
        int tileY = contentY + Match.scaled(10 * ui);
        g.setColor(new Color(7, 23, 47, 220));
        g.fillRoundRect(tileX, tileY, tileW, tileH, tileH, tileH);
        g.setColor(Match.ACCENT);
        scene.drawCentered(g, smallFont, engageTitle, tileX, tileW, scene.centerY(g, smallFont, tileY, tileH));

        int y = contentY + yVec + Match.scaled(26 * ui);
        TextFont tagFont = scene.font(4, 12 * ui);
        TextFont titleFont = scene.font(4, 24 * ui);
        TextFont fonosFont = scene.font(0, 13 * ui);
        TextFont statusFont = scene.font(2, 12 * ui);

        int a = (int) (alpha * 255);
        g.setColor(new Color(Match.ACCENT.getRed(), Match.ACCENT.getGreen(), Match.ACCENT.getBlue(), a));
        g.setFont(tagFont);
        g.drawString(index == 0 ? "ENTRENADA ACÁ  ·  GRATIS" : "LA ENTRENÁS VOS  ·  GRATIS", contentX, y);
        y += Match.scaled(28 * ui);
        g.setColor(new Color(255, 255, 255, a));
        g.setFont(titleFont);
        g.drawString(game.ellipsize(g, titleFont, modeNames[index], laneContentX), contentX, y);
        y += Match.scaled(22 * ui);
        // Side cards get a darker veil with distance, alpha min(170, 45·d + 70), so one card away
        // gives 115. Clicking one selects it, and it returns before any button is drawn.
        if (!center) {
            g.setColor(new Color(4, 10, 28, (int) Math.min(170, 45 * fromCenter +
                    70)));
            g.fillRoundRect(laneIdx, top, width, height, Match.scaled(26 * ui), Match.scaled(26 * ui));
            scene.label("entrenamiento:carta:ia"
                    + index, laneIdx, top, width, height);
            if (!game.isOverlayOpen() && scene.isHovered(laneIdx, top, width, height)
                            && scene.clicked
                    (laneIdx, top, width, height)
            )
                selection = index;
            return ScreenResult.NADA;
        }
        // The centred card's label covers only its top strip.
        scene.label("entrenamiento:carta:ia" + index, laneIdx, top, width, Match.scaled(40 * ui));

        String copy = index == 0
                ? "Una red neuronal que aprendió sola: jugó "
                + (hasEngine ? String.format("%,d", loadNet().matchCount).replace(',', '.') : "muchos")
                + " partidos contra el bot de reglas, generación tras generación. Mirala o jugá con ella."
                : "Arranca sin saber nada y aprende mientras la mirás: miles de partidos de fondo, y en la cancha el campeón de la última generación.";
        g.setColor(Match.TEXT_DIM);
        for (String line : scene.wrapLines(g, fonosFont, copy, laneContentX)) {
            g.setFont(fonosFont);
            g.drawString(line, contentX, y);
            y += Match.scaled(18 * ui);
        }
        y += Match.scaled(4 * ui);

        TextFont indexFont = scene.font(4, 10 * ui);
        int badgeH = Match.scaled(20 * ui);
        // The level row appears only on the bundled card and only when the network loaded.
        if (index == 0 && hasEngine) {
            int levelCount = levelNames.length;
            int gap = Match.scaled(5 * ui);
            // Four equal buttons with three gaps between them; for example, 392 px of content and
            // 5 px gaps give 94 px buttons.
            int lx = (laneContentX - (levelCount - 1) * gap) / levelCount;
            int ly = Match.scaled(26 * ui);
            for (int m = 0; m < levelCount; m++) {
                int levelLaneX = contentX + (lx + gap) * m;
                boolean future2 = hasLevel(m);
                boolean droneActive = m == selectedLevel;
                String futureId = "ia:nivel:" + levelNames[m].toLowerCase();
                if (future2) {
                    // Clicking the already active level changes nothing.
                    if (scene.button(g, levelLaneX, y, lx, ly, true, droneActive ? Match.BUTTON_SELECTED : Match.BUTTON_IDLE, futureId) && !droneActive)
                        selectedLevel = m;
                    // Levels inside LEVEL_NAMES show their own steps and generation; the last one
                    // describes the overall champion.
                    scene.tooltip(futureId, m < MatchSimulator.LEVEL_NAMES.length ?
                            "Como jugaba a los " + formatSteps(stepsOf(m)) + " de pasos " + "(generación " + loadNet().levelGenerations[m] + ")" : "La mejor: la de todas las generaciones", null, levelLaneX, y, lx, ly);
                } else {
                    // Levels without a saved net are drawn as a faint pill and cannot be clicked.
                    g.setColor(new Color(255, 255, 255, 18));
                    g.fillRoundRect(levelLaneX, y, lx, ly, ly, ly);
                }
                g.setColor(droneActive ? Match.ACCENT_PICK : future2 ? Match.TEXT_LIGHT : new Color(255, 255, 255, 80));
                scene.drawCentered(g, scene.font(4, 9.5 * ui), levelNames[m], levelLaneX, lx, scene.centerY(g, indexFont, y, ly) + (future2 ? scene.textOffset : 0));
            }
            y += ly + Match.scaled(18 * ui);
            g.setColor(Match.TEXT_DIM);
            g.setFont(statusFont);
            // The step count and generation follow the selected level, falling back as stepsOf and
            // currentGeneration do.
            g.drawString(game.ellipsize(g, statusFont, formatSteps(stepsOf(selectedLevel)) + " de pasos simulados  ·  generación " + currentGeneration(), laneContentX), contentX, y);
            y += Match.scaled(18 * ui);
        } else {
            String[] chips = new String[]{"7 VS 7", "RED NEURONAL", "EVOLUCIÓN", "SIN SALA"};
            int chipX = contentX;
            for (int m = 0; m < 4; m++) {
                String chipName = chips[m];
                int tagW = scene.textWidth(g, indexFont, chipName) + Match.scaled(16 * ui);
                // Chips that would pass the card's right padding are left out, together with every
                // chip after them.
                if (chipX + tagW > laneIdx + width - padding) break;
                g.setColor(new Color(56, 182, 255, 60));
                g.fillRoundRect(chipX, y, tagW, badgeH, badgeH, badgeH);
                g.setColor(Match.TEXT_LIGHT);
                scene.drawCentered(g, indexFont, chipName, chipX, tagW, scene.centerY(g, indexFont, y, badgeH));
                chipX += tagW + Match.scaled(6 * ui);
            }
            y += badgeH + Match.scaled(20 * ui);
            if (index == 1) {
                long runSteps = getTrainer().epoch;
                // The accent colour shows once the run has reached any level.
                g.setColor(MatchSimulator.levelFor(runSteps) >= 0 ? Match.ACCENT :
                        Match.TEXT_DIM);
                g.setFont(statusFont);
                g.drawString(game.ellipsize(g, statusFont, "Nivel " + levelName(runSteps).toLowerCase() + "  ·  " + formatSteps(runSteps) + " de pasos simulados", laneContentX), contentX, y);
                y += Match.scaled(18 * ui);
            }
        }

        g.setFont(statusFont);
        if (index == 0) {
            // Per-level rows are used for saved levels and the overall row for the last level; a
            // null row prints as not measured.
            int[] stats = selectedLevel < MatchSimulator.LEVEL_NAMES.length
                    ? generationStats[selectedLevel] : rulesBotStats;
            g.setColor(stats != null ? Match.ACCENT_ON : Match.TEXT_DIM);
            String resultNote = stats == null
                    ? (hasEngine ? "Contra el bot de reglas: sin medir" : "No viene en este programa: entrená la tuya")
                    : "Al bot de reglas: " + stats[0] + " ganados, " + stats[1] + " empates, " + stats[2] + " perdidos (" + stats[3] + "-" + stats[4] + ")";
            g.drawString(game.ellipsize(g, statusFont, resultNote, laneContentX), contentX, y);
        } else {
            AiTrainer trainer = getTrainer();
            // Wins over the last ten generations, out of four matches each.
            double[] form = trainer.recentStats(10);
            g.setColor(Match.TEXT_DIM);
            String resultNote = String.format("%,d partidos jugados", trainer.steps).replace(',', '.')
                    + (form[2] > 0 ? "  ·  ganó " + (int) form[0] + " de " + (int) form[2] + " al bot de reglas" : "");
            g.drawString(game.ellipsize(g, statusFont, resultNote, laneContentX), contentX, y);
        }

        int buttonH = Match.scaled(50 * ui);
        int buttonY = top + height - padding - buttonH;
        int contentGap = Match.scaled(8 * ui);
        // Two buttons share the bottom row, with one gap between them.
        int choiceW = (laneContentX - contentGap) / 2;
        TextFont actionTitle = scene.font(4, 14 * ui);
        TextFont actionBody = scene.font(2, 10 * ui);
        ScreenResult result = ScreenResult.NADA;

        if (index == 0) {
            // Without a bundled network only a notice is drawn, and neither watch nor play is
            // offered.
            if (!hasEngine) {
                g.setColor(Match.TEXT_DIM);
                scene.drawCentered(g,
                        statusFont, "Esta versión no trae la IA entrenada", contentX, laneContentX, buttonY + buttonH / 2);
                return result;
            }
            if (scene.button(g, contentX, buttonY, choiceW, buttonH, true, Match.BUTTON_MAIN, "ia:mirar")) {
                aiMode = 0;
                mode = AiMode.MIRAR;
                result = ScreenResult.IA;
            }
            scene.tooltip("ia:mirar", "Los catorce son la IA (o el azul, el bot de " + "reglas)", "Enter", contentX, buttonY, choiceW, buttonH);
            g.setColor(Match.TEXT_LIGHT);
            scene.drawCentered(g, actionTitle, "MIRAR", contentX, choiceW, Scene.centerY(g, actionTitle, buttonY, buttonH) - Match.scaled(5 * ui) + scene.textOffset);
            g.setColor(new Color(255, 255, 255, 190));
            scene.drawCentered(g, actionBody, "juega sola", contentX, choiceW, buttonY + buttonH - Match.scaled(8 * ui) + scene.textOffset);
        } else {
            if (scene.button(g, contentX, buttonY, choiceW, buttonH, true, Match.BUTTON_PLAY, "ia:entrenar")) {
                aiMode = 1;
                mode = AiMode.ENTRENAR;
                result = ScreenResult.IA;
            }
            scene.tooltip("ia:entrenar", "Aprende de fondo mientras mirás al campeón de cada generación", "Enter", contentX, buttonY, choiceW, buttonH);
            g.setColor(Match.TEXT_LIGHT);
            scene.drawCentered(g, actionTitle, "ENTRENAR", contentX, choiceW, Scene.centerY(g,
                    actionTitle, buttonY, buttonH) - Match.scaled(5 * ui)
                    + scene.textOffset);
            g.setColor(new Color(255, 255, 255, 200));
            scene.drawCentered(g, actionBody, "y mirarla aprender", contentX, choiceW, buttonY + buttonH - Match.scaled(8 * ui) + scene.textOffset);
        }
        if (scene.button(g, contentX + choiceW + contentGap, buttonY, choiceW, buttonH, true, index == 0 ? Match.BUTTON_PLAY : Match.BUTTON_MAIN, "ia:jugar")) {
            // Play keeps the card's choice of network: index 0 plays with the bundled one, 1 with
            // the user's.
            aiMode = index;
            mode = AiMode.JUGAR;
            result = ScreenResult.IA;
        }
        scene.tooltip("ia:jugar", "Sos el 7 del rojo: tus compañeros y los rivales son la IA", null, contentX + choiceW + contentGap, buttonY, choiceW, buttonH);
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, actionTitle, "JUGAR", contentX + choiceW + contentGap, choiceW, Scene.centerY(g, actionTitle, buttonY, buttonH)
                - Match.scaled(5 * ui) + scene.textOffset);
        g.setColor(new Color(255, 255, 255, 200));
        scene.drawCentered(g, actionBody, "con ella", contentX + choiceW + contentGap, choiceW, buttonY + buttonH - Match.scaled(8 * ui) + scene.textOffset);

        return result;
    }

    /** ¿Le gana al bot de reglas en las últimas 20 generaciones? Si ganados y
     *  perdidos empatan, deciden los goles. */
    static boolean isWinning(AiTrainer trainer) {
        List<double[]> h = trainer.getHistory();
        // Needs at least 20 generations of history; fewer always counts as not winning.
        if (h.size() < 20) return false;
        double w = 0, t = 0, gf = 0, ga = 0, n = 0;
        for (int i = h.size() - 20; i < h.size(); i++) {
            double[] g = h.get(i);
            w += g[3];
            t += g[4];
            gf += g[5];
            ga += g[6];
            n++;
        }
        // Each generation is four matches, so losses are what remains. For example, 20 generations
        // with 35 wins and 10 ties leave 35 losses; that tie is then decided by goals for against
        // goals against.
        double lose = n * 4 - w - t;
        return w > lose || (w == lose && gf > ga);
    }

    void reset() {
        AiTrainer t = trainer;
        // Asks the worker to stop and drops the match; the trainer object is kept for the next
        // visit.
        if (t != null) t.requestStop();
        match = null;
        controlledPlayer = null;
    }

    NeuralNet currentPolicy() {
        // The user's card plays the latest published champion. The bundled card plays the selected
        // level's net, or the champion when that level has none.
        if (aiMode == 1) return getTrainer().policy;
        EvolutionTrainer net = loadNet();
        if (net == null) return null;
        int i = selectedLevel;
        if (i < MatchSimulator.LEVEL_NAMES.length && net.levelNets[i] != null) {
            return net.levelNets[i];
        }
        return net.champion;
    }

    /**
     * Draws the score box, the line-up banner, the exit and rival buttons, and timed highlight
     * banners. It then adds either the training panel or a caption, and returns VOLVER when the
     * exit button is clicked.
     */
    Match.ScreenResult drawScoreboard(CanvasGraphics g, int width, int height, double ui, boolean sidebarVisible) {
        ScreenResult result = ScreenResult.NADA;
        Scene scene = game.scene;
        // Nothing is drawn before a match exists.
        if (match == null) return result;
        MatchState matchState = match.match;

        int boxWidth = Match.scaled(470 * ui), boxHeight = Match.scaled(58 * ui);
        int boxX = (width - boxWidth) / 2;
        int boxY = Match.scaled(10 * ui);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, Match.scaled(20 * ui), Match.scaled(20 * ui));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new DashedStroke((float) (1.2 * ui)));
        g.drawRoundRect(boxX, boxY, boxWidth - 1, boxHeight - 1, Match.scaled(20 * ui), Match.scaled(20 * ui));

        TextFont labelFont = scene.font(2, 11 * ui);
        TextFont numberFont = scene.font(4, 26 * ui);
        TextFont statusFont = scene.font(4, 18 * ui);

        // Fifth-width columns: red name, red goals, time, blue goals and blue name.
        int sectionWidth = boxWidth / 5;
        g.setColor(new Color(15035990));
        scene.drawCentered(g, scene.font(4, 15 * ui), "ROJO", boxX, sectionWidth, boxY + Match.scaled(36 * ui));
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, numberFont, "" + matchState.redGoals, boxX +
                sectionWidth, sectionWidth, boxY + Match.scaled(42 * ui));
        int seconds = (int) matchState.elapsedSeconds;
        g.setColor(Match.TEXT_DIM);
        scene.drawCentered(g, labelFont, "TIEMPO", boxX + sectionWidth * 2, sectionWidth, boxY + Match.scaled(20 * ui));
        g.setColor(Match.ACCENT);
        // Minutes and zero-padded seconds; for example, 65 seconds reads 1:05.
        scene.drawCentered(g, statusFont, (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, boxX + sectionWidth * 2, sectionWidth, boxY + Match.scaled(44 * ui));
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, numberFont, "" + matchState.blueGoals, boxX + sectionWidth * 3, sectionWidth, boxY + Match.scaled(42 * ui));
        g.setColor(new Color(5671397));
        scene.drawCentered(g, scene.font(4, 15 * ui), "AZUL", boxX + sectionWidth * 4, sectionWidth, boxY + Match.scaled(36 * ui));
        scene.label("ia:marcador:" + matchState.redGoals + ":" + matchState.blueGoals, boxX, boxY, boxWidth, boxHeight);

        TextFont queueFont = scene.font(4, 12 * ui);
        String aiNoun = (aiMode == 0 ? "IA DE ÑANDUTÍHAX · " + levelNames[selectedLevel] : "TU IA") + " · GEN " + generation;
        // Blue repeats the red description unless the rules bot is playing.
        String status = "ROJO: " + aiNoun + (controlledPlayer != null ? " + VOS" : "") + "   ·   AZUL: " + (opponentMode == 1 ? "BOT DE REGLAS" : aiNoun);
        int statusWidth = scene.textWidth(g, queueFont, status) + Match.scaled(28 * ui);
        int bannerHeight = Match.scaled(24 * ui);

        int cancelX = (width - statusWidth) / 2;
        int cancelY = boxY + boxHeight + Match.scaled(6 * ui);
        g.setColor(new Color(28, 91, 214, 230));
        g.fillRoundRect(cancelX, cancelY, statusWidth, bannerHeight, bannerHeight, bannerHeight);
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, queueFont, status, cancelX, statusWidth, scene.centerY(g, queueFont, cancelY, bannerHeight));
        scene.label("ia:enCancha:gen" + generation + ":" + (opponentMode == 1 ? "reglas" : "misma"), cancelX, cancelY, statusWidth, bannerHeight);

        int exitWidth = Match.scaled(132 * ui), exitHeight = Match.scaled(40 * ui);
        // With the sidebar visible the buttons go to the right edge and the Esc hint is dropped;
        // otherwise they go to the left.
        int exitX = sidebarVisible ? width - exitWidth - Match.scaled(16 * ui) : Match.scaled(16 * ui);
        int exitY = Match.scaled(14 * ui);
        Color[] exitColors = Match.BUTTON_IDLE;
        if (scene.button(g, exitX, exitY, exitWidth, exitHeight, true, exitColors, "entrenamiento:salir")) result = ScreenResult.VOLVER;
        scene.tooltip("entrenamiento:salir", "Volver a elegir la IA", sidebarVisible ? null : "Esc", exitX, exitY, exitWidth, exitHeight);
        TextFont navFont = scene.font(4, 14 * ui);
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, navFont, "‹  VOLVER", exitX, exitWidth, scene.centerY(g, navFont, exitY, exitHeight) + scene.textOffset);

        int rivalWidth = Match.scaled(200 * ui), rivalHeight = Match.scaled(40 * ui);
        int rivalX = sidebarVisible ? width - rivalWidth - Match.scaled(16 * ui) : Match.scaled(16 * ui);
        int rivalY = exitY + exitHeight + Match.scaled(10 * ui);
        if (scene.button(g, rivalX, rivalY, rivalWidth, rivalHeight, true, exitColors, "ia:rival")) toggleOpponent();
        scene.tooltip("ia:rival", opponentMode == 1 ? "Que juegue contra ella misma" : "Que juegue contra el bot de reglas (escrito a mano)", null, rivalX, rivalY, rivalWidth, rivalHeight);
        g.setColor(Match.ACCENT);
        scene.drawCentered(g, scene.font(4, 12 * ui), "RIVAL: " + (opponentMode == 1 ? "BOT DE REGLAS" : "ELLA MISMA"), rivalX, rivalWidth, Scene.centerY(g, queueFont, rivalY, rivalHeight) + scene.textOffset);

        // The touch banner lasts 90 ticks, and only while the latest touch is newer than the
        // previous one. Otherwise, a recent previous touch shows one of the two shot banners.
        boolean beingTouch = match.tickNow - match.lastTouchTick < 90 && match.lastTouchTick > match.previousTouchTick;
        if (beingTouch || match.tickNow - match.previousTouchTick < 90) {
            TextFont vueltaFont = scene.font(4, 34 * ui);
            String vuelta = beingTouch ? "¡PASE POR LA PARED!" : match.shotOnTarget ?
                    "¡OLÉ!" : "¡PICÓ EN LA PARED!";
            int vueltaWidth = scene.textWidth(g, vueltaFont, vuelta) + Match.scaled(50 * ui);
            int vueltaHeight = Match.scaled(56 * ui);
            int compadreX = (width - vueltaWidth) / 2;
            int compadreY = Match.scaled(height * 0.22);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(compadreX, compadreY, vueltaWidth, vueltaHeight, vueltaHeight, vueltaHeight);
            g.setColor(Match.ACCENT);
            scene.drawCentered(g, vueltaFont, vuelta, compadreX, vueltaWidth, scene.centerY(g, vueltaFont, compadreY, vueltaHeight));
            scene.label("ia:ole:" + (beingTouch ? "pared" : match.shotOnTarget ? "ole" : "picada"), compadreX, compadreY, vueltaWidth, vueltaHeight);
            // Banners fade out by time, so frames keep being requested while one is shown.
            scene.needsRedraw = true;
        }

        // The play name stays for 120 ticks, below the touch banner's spot.
        if (match.tickNow - match.lastPlayTick < 120 && match.lastPlayName != null) {
            TextFont reseauFont = scene.font(4, 24 * ui);
            String reseau = "JUGADA · " + match.lastPlayName.toUpperCase();
            int reseauWidth = scene.textWidth(g, reseauFont, reseau) + Match.scaled(44 * ui);
            int reseauHeight = Match.scaled(44 * ui);
            int finestreX = (width - reseauWidth) / 2;
            int finestreY = Match.scaled(height * 0.22) + Match.scaled(64 * ui);
            g.setColor(new Color(7, 23, 47, 220));
            g.fillRoundRect(finestreX, finestreY, reseauWidth, reseauHeight, reseauHeight, reseauHeight);
            g.setColor(Match.ACCENT_PLAY);
            scene.drawCentered(g, reseauFont, reseau, finestreX, reseauWidth, scene.centerY(g, reseauFont, finestreY, reseauHeight));
            scene.label("ia:jugada:" + match.lastPlayName, finestreX, finestreY, reseauWidth, reseauHeight);
            scene.needsRedraw = true;
        }

        // Training mode shows the panel in place of the bottom caption.
        if (mode == AiMode.ENTRENAR) {
            drawTrainingPanel(g, width, height, ui);
            return result;
        }

        TextFont systemFont = scene.font(2, 13 * ui);
        String nodo = controlledPlayer != null ? "Sos el 7 (la punta, en el rojo): tus seis compañeros y los siete rivales son la IA" : "Una red neuronal maneja a " + "los catorce: cada uno " + "ve la cancha desde su lugar y decide para dónde correr y cuándo patear";
        // The caption box fits its text but stays 40 scaled px narrower than the screen, and
        // longer text is cut with an ellipsis.
        int muroWidth = Math.min(width - Match.scaled(40 * ui), scene.textWidth(g, systemFont, nodo) + Match.scaled(32 * ui));
        int muroHeight = Match.scaled(30 * ui);
        int muroX = (width - muroWidth) / 2;
        int muroY = height - muroHeight - Match.scaled(14 * ui);
        g.setColor(new Color(7, 23, 47, 200));
        g.fillRoundRect(muroX, muroY, muroWidth, muroHeight, muroHeight, muroHeight);
        g.setColor(Match.TEXT_DIM);
        scene.drawCentered(g, systemFont, game.ellipsize(g, systemFont, nodo, muroWidth - Match.scaled(24 * ui)), muroX, muroWidth, Scene.centerY(g, systemFont, muroY, muroHeight));
        return result;
    }

    /**
     * Right-side panel with status, counters, the level line, recent form, a win-rate chart, an
     * explanation and three buttons: pause, reset and load.
     */
    private void drawTrainingPanel(CanvasGraphics g, int width, int height, double ui) {
        Scene scene = game.scene;
        AiTrainer ian = getTrainer();

        int panelWidth = Match.scaled(360 * ui);
        // The panel's height is capped at 560 scaled px and shrinks to fit short screens.
        int panelHeight = Math.min(Match.scaled(560 * ui), height - Match.scaled(110 * ui));
        int panelX = width - panelWidth - Match.scaled(16 * ui);
        int panelY = Match.scaled(96 * ui);
        g.setColor(new Color(7, 23, 47, 228));
        g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, Match.scaled(22 * ui), Match.scaled(22 * ui));
        g.setColor(new Color(56, 182, 255, 110));
        g.setStroke(new DashedStroke((float) (1.6 * ui)));
        g.drawRoundRect(panelX, panelY, panelWidth - 1, panelHeight - 1, Match.scaled(22 * ui), Match.scaled(22 * ui));

        int padding = Match.scaled(18 * ui);
        int x = panelX + padding;
        int y = panelY + Match.scaled(30 * ui);
        int contentWidth = panelWidth - padding * 2;

        // A live worker that is not paused counts as learning; a live paused one as paused;
        // otherwise the trainer is shown as stopped.
        boolean learning = ian.running && !ian.paused;
        g.setColor(learning ? Match.ACCENT_ON : Match.ACCENT);
        g.setFont(scene.font(4, 12 * ui));
        String phase;
        if (learning) phase = "● APRENDIENDO";
        else if (ian.running) phase = "❚❚ EN PAUSA";
        else phase = "○ DETENIDA";
        g.drawString(phase, x, y);

        y += Match.scaled(36 * ui);
        g.setColor(Match.TEXT_LIGHT);
        g.setFont(scene.font(4, 30 * ui));
        g.drawString("GENERACIÓN " + ian.generation, x, y);
        scene.label("ia:generacion:" + ian.generation, x, y - Match.scaled(30 * ui), contentWidth, Match.scaled(34 * ui));

        y += Match.scaled(22 * ui);
        g.setColor(Match.TEXT_DIM);
        TextFont statsFont = scene.font(2, 12 * ui);
        g.setFont(statsFont);
        // The rate appears only while learning and after one generation has been timed.
        String totalPlayed = String.format("%,d partidos jugados", ian.steps).replace(',', '.') + (learning && ian.stepRate > 0 ? String.format("  ·  %.0f por segundo", ian.stepRate) : "");
        g.drawString(game.ellipsize(g, statsFont, totalPlayed, contentWidth), x, y);

        y += Match.scaled(20 * ui);
        int level = MatchSimulator.levelFor(ian.epoch);
        // Names the next level and its step threshold. Below the first level, levelFor's −1 makes
        // that level 0; at the top level the hint is left out.
        String jump = level + 1 < MatchSimulator.LEVEL_NAMES.length ? "  ·  " + levelNames[level + 1].toLowerCase() + " a los " + formatSteps(MatchSimulator.LEVEL_STEPS[level + 1]) : "";
        g.setColor(level >= 0 ? Match.ACCENT : Match.TEXT_DIM);
        g.drawString(game.ellipsize(g, statsFont, "NIVEL " + levelName(ian.epoch) + "  ·  " + formatSteps(ian.epoch) + " de pasos" + jump, contentWidth), x, y);
        scene.label("ia:nivel:" + (level < 0 ? "ninguno" : MatchSimulator.LEVEL_NAMES[level].toLowerCase()), x, y - Match.scaled(14 * ui), contentWidth, Match.scaled(18 * ui));

        y += Match.scaled(28 * ui);
        double[] form = ian.recentStats(10);
        g.setColor(Match.TEXT_LIGHT);
        g.setFont(scene.font(4, 13 * ui));
        g.drawString("CONTRA EL BOT DE REGLAS", x, y);
        y += Match.scaled(20 * ui);
        // Shown in the accent colour when more than half the recent matches were won.
        g.setColor(form[2] > 0 && form[0] > form[2] / 2 ? Match.ACCENT_ON : Match.TEXT_DIM);
        g.setFont(statsFont);
        // With no history, form[2] is 0, so the waiting message is shown instead of the counts.
        String formText = form[2] == 0 ? "Todavía no jugó: arranca en la primera generación" : "Ganó " + (int) form[0] + " y empató " + (int) form[1] + " de los últimos " + (int) form[2] + " partidos";
        g.drawString(formText, x, y);

        y += Match.scaled(14 * ui);
        int chartH = Match.scaled(130 * ui);
        g.setColor(new Color(255, 255, 255, 18));
        g.fillRoundRect(x, y, contentWidth, chartH, Match.scaled(10 * ui), Match.scaled(10 * ui));
        g.setColor(new Color(255, 255, 255, 50));
        // Dashed midline marking 50%.
        g.setStroke(new DashedStroke((float) ui, 0, 0, 10f, new float[]{(float) (4 * ui), (float) (4 * ui)}, 0f));
        g.drawLine(x, y + chartH / 2, x + contentWidth, y + chartH / 2);
        g.setFont(scene.font(2, 9 * ui));
        g.drawString("100%", x + Match.scaled(4 * ui), y + Match.scaled(11 * ui));
        g.drawString("50%", x + Match.scaled(4 * ui), y + chartH / 2 - Match.scaled(3 * ui));

        // Curva del rendimiento promedio de las últimas 10 generaciones
        List<double[]> hist = ian.getHistory();
        // A line needs two points, so at least two generations are required.
        if (hist.size() >= 2) {
            int n = hist.size();
            GeneralPath2 path = new GeneralPath2.DoublePathShape();
            double accuracy = 0;
            for (int i = 0; i < n; i++) {
                // Scores a generation as wins plus half the ties over its four matches; for
                // example, 3 wins and 1 tie give 0.875.
                double winRate = (hist.get(i)[3] + hist.get(i)[4] * 0.5) / 4;
                accuracy += winRate;
                // Running sum over the last ten generations; the oldest term leaves once ten are
                // in.
                if (i >= 10) accuracy -= (hist.get(i - 10)[3] + hist.get(i - 10)[4] * 0.5) / 4;
                // Divides by the number of terms actually summed, so the early points average
                // fewer generations.
                int avg = Math.min(i + 1, 10);
                double px = x + (double) i / (n - 1) * contentWidth;
                // An average of 0 maps near the chart bottom and 1 near the top, with a 3 px
                // margin at each edge.
                double py = y + chartH - (chartH - Match.scaled(6 * ui)) * (accuracy / avg) - Match.scaled(3 * ui);
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            g.setStroke(new DashedStroke((float) (2 * ui), 1, 1));
            g.setColor(Match.ACCENT);
            g.draw(path);
            g.setColor(Match.TEXT_DIM);
            g.drawString("gen 1", x + Match.scaled(4 * ui), y + chartH - Match.scaled(4 * ui));
            // The right label is the generation count, since the x axis spreads every logged
            // generation across the width.
            String top = "gen " + n;
            g.drawString(top, x + contentWidth - scene.textWidth(g, g.getFont(), top) - Match.scaled(4 * ui), y + chartH - Match.scaled(4 * ui));
        } else {
            g.setColor(Match.TEXT_DIM);
            scene.drawCentered(g, statsFont, "El gráfico sale a partir de la generación 2", x, contentWidth, y + chartH / 2 + Match.scaled(18 * ui));
        }
        y += chartH + Match.scaled(24 * ui);

        g.setColor(Match.TEXT_LIGHT);
        g.setFont(scene.font(4, 13 * ui));
        g.drawString("CÓMO APRENDE", x, y);
        y += Match.scaled(18 * ui);
        TextFont explainFont = scene.font(0, 12 * ui);
        g.setColor(Match.TEXT_DIM);
        // Lines that would reach into the button area are dropped.
        int sleep = panelY + panelHeight - Match.scaled(66 * ui);
        String explain = "Cada generación son 40 cerebros distintos. Cada uno juega dos partidos de 50 segundos: le suman los goles, llevar la pelota al arco rival y no amontonarse. Los 4 mejores pasan tal cual y el resto son hijos de los buenos, con cambios al azar. En la cancha juega el campeón de la última.";
        for (String line : scene.wrapLines(g, explainFont, explain, contentWidth)) {
            if (y > sleep) break;
            g.setFont(explainFont);
            g.drawString(line, x, y);
            y += Match.scaled(16 * ui);
        }

        int buttonH = Match.scaled(40 * ui);
        int buttonY = panelY + panelHeight - padding - buttonH;
        int space = Match.scaled(8 * ui);
        // Three equal buttons with two gaps between them.
        int buttonW = (contentWidth - space * 2) / 3;
        long now = System.currentTimeMillis();
        TextFont buttonFont = scene.font(4, 12 * ui);

        String pauseId = ian.paused ? "ia:seguir" : "ia:pausar";
        if (scene.button(g, x, buttonY, buttonW, buttonH, true, ian.paused ? Match.BUTTON_PLAY : Match.BUTTON_MAIN, pauseId)) {
            ian.paused = !ian.paused;
            // Unpausing after the worker has stopped also starts a new worker.
            if (!ian.running) ian.startWorker();
        }
        scene.tooltip(pauseId, ian.paused ? "Que siga aprendiendo" : "Que deje de aprender (el partido sigue)", null, x, buttonY, buttonW, buttonH);
        g.setColor(Match.TEXT_LIGHT);
        scene.drawCentered(g, buttonFont, ian.paused ? "SEGUIR" : "PAUSAR", x, buttonW, Scene.centerY(g, buttonFont, buttonY, buttonH) + scene.textOffset);

        // Borrar y recargar piden un segundo toque antes de 3,5 s
        boolean resetArmed = now < resetConfirmUntil;
        String resetId = resetArmed ? "ia:confirmardecero" : "ia:decero";
        int resetX = x + buttonW + space;
        if (scene.button(g, resetX, buttonY, buttonW, buttonH, true, resetArmed ? Match.BUTTON_DANGER : Match.BUTTON_IDLE, resetId)) {
            // A second tap inside the window queues the reset. The −1 generation makes tick put
            // the new champion on the pitch.
            if (resetArmed) {
                resetConfirmUntil = 0;
                ian.requestReset();
                generation = -1;
            } else {
                // The first tap arms the button for 3.5 s and disarms the load button, so only one
                // action waits for a second tap.
                resetConfirmUntil = now + 3500;
                loadConfirmUntil = 0;
            }
        }
        scene.tooltip(resetId, resetArmed ?
                "Tocá otra vez: se borra lo que aprendió" : "Volver a la generación 0 (no sabe nada)", null, resetX, buttonY, buttonW, buttonH);
        g.setColor(resetArmed ? Match.TEXT_LIGHT : Match.ACCENT);
        scene.drawCentered(g, buttonFont, resetArmed ? "¿SEGURO?" : "DE CERO", resetX, buttonW, Scene.centerY(g, buttonFont, buttonY, buttonH) + scene.textOffset);

        boolean loadArmed = now < loadConfirmUntil;
        String loadId = loadArmed ? "ia:confirmardesdelacasa" : "ia:desdelacasa";
        int loadX = resetX + buttonW + space;
        // The load button is drawn only when a bundled network exists.
        if (getDefaultPolicy() != null) {
            if (scene.button(g, loadX, buttonY, buttonW, buttonH, true, loadArmed ? Match.BUTTON_DANGER : Match.BUTTON_IDLE, loadId)) {
                if (loadArmed) {
                    loadConfirmUntil = 0;
                    ian.requestLoad();
                    generation = -1;
                } else {
                    loadConfirmUntil = now + 3500;
                    resetConfirmUntil = 0;
                }
            }
            scene.tooltip(loadId, loadArmed ? "Tocá otra vez: tu IA arranca desde la de ÑandutíHax" : "Que tu IA arranque desde la de ÑandutíHax (ya entrenada)", null, loadX, buttonY, buttonW, buttonH);
            g.setColor(loadArmed ? Match.TEXT_LIGHT : Match.ACCENT);
            scene.drawCentered(g, scene.font(4, 10 * ui), loadArmed ? "¿SEGURO?" : "DESDE LA CASA", loadX, buttonW, Scene.centerY(g, buttonFont, buttonY, buttonH) + scene.textOffset);
        }
        // Keeps frames coming while a confirmation is armed, so the label reverts once the window
        // lapses.
        if (resetArmed || loadArmed) scene.needsRedraw = true;

        // The last save or training error stays shown above the buttons.
        if (ian.statusMessage != null) {
            g.setColor(new Color(16739179));
            g.setFont(statsFont);
            g.drawString(game.ellipsize(g, statsFont, ian.statusMessage, contentWidth), x, buttonY - Match.scaled(8 * ui));
        }
        scene.label("ia:panel", panelX, panelY, panelWidth, panelHeight);
    }
}
