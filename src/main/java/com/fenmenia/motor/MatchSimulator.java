package com.fenmenia.motor;

import com.fenmenia.motor.SampleBuilder.PlayPattern;
import com.fenmenia.motor.SampleBuilder.PlaySetup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * La IA sin ventana: el partido que juegan las redes o el bot de reglas ({@link MatchEngine}), la
 * nota de cada equipo ({@link MatchEvaluation}), la evolución que las entrena
 * ({@link EvolutionTrainer}) y los partidos sueltos que las miden.
 *
 * <p>Los partidos son los mismos con la misma semilla en cualquier máquina: la trigonometría va
 * por StrictMath.
 */
final class MatchSimulator {

    /** Lo que ve cada jugador, las neuronas del medio y lo que decide. */
    private static final int INPUTS = 70, HIDDEN = 24, OUTPUTS = 7;

    /** Los niveles de la IA, por pasos de física simulados. */
    static final String[] LEVEL_NAMES = {"Principiante", "Normal", "Avanzado"};
    static final long[] LEVEL_STEPS = {2_000_000L, 10_000_000L, 25_000_000L};

    /**
     * Por tamaño de equipo, la clase de cada lugar: 0 el arquero, 1 el último hombre, 2 los demás.
     * Los distintos de 0 son los que la red maneja (y los que se graban al imitar).
     */
    static final int[][] ACTIVE_SLOTS = {
            {}, {0}, {0, 2}, {0, 1, 2}, {0, 1, 2, 2}, {0, 1, 2, 2, 2}, {0, 1, 2, 2, 2, 2}, {0, 1, 2, 2, 2, 2, 2}};

    /**
     * Por tamaño de equipo, el lugar de cada uno mirando al arco rival: x en partes de 0.8 del medio
     * largo, y en partes de 0.75 del medio ancho.
     */
    static final double[][][] FORMATIONS = {
            {},
            {{-1.2, 0}},
            {{-1.2, 0}, {0.0, 0}},
            {{-1.2, 0}, {-0.6, 0}, {0.3, 0}},
            {{-1.2, 0}, {-0.7, 0}, {0.1, -0.6}, {0.1, 0.6}},
            {{-1.2, 0}, {-0.75, 0}, {-0.25, -0.7}, {-0.25, 0.7}, {0.35, 0}},
            {{-1.2, 0}, {-0.8, 0}, {-0.35, -0.8}, {-0.35, 0.8}, {0.3, -0.5}, {0.3, 0.5}},
            {{-1.2, 0}, {-0.8, 0}, {-0.35, -0.95}, {-0.3, 0}, {-0.35, 0.95}, {0.35, -0.6}, {0.35, 0.6}}};

    private static final Map<String, Stadium> courts = new HashMap<>();

    private MatchSimulator() {
    }

    static NeuralNet randomGenome(Random random) {
        return NeuralNet.createRandom(INPUTS, HIDDEN, OUTPUTS, random);
    }

    /** Hilos para jugar partidos en paralelo; son de fondo, así que no traban la salida. */
    static ExecutorService newWorkerPool(int threads) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(Math.max(1, threads), runnable -> {
            Thread thread = new Thread(runnable, "ia-partidos-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** El nivel al que llegó una IA con esos pasos simulados; -1 antes del primero. */
    static int levelFor(long simulatedSteps) {
        int level = -1;
        for (int i = 0; i < LEVEL_STEPS.length; i++) if (simulatedSteps >= LEVEL_STEPS[i]) level = i;
        return level;
    }

    /**
     * NavSteering pide patear con el bit 30; MatchState patea con el 16, y solo cuando se aprieta
     * (el cuadro anterior suelto). Acá se encuentran: el bit 30 se vuelve 16, soltándolo un cuadro
     * si venía apretado.
     */
    static int kickBit(Player player, int keys) {
        int move = keys & 15;
        if ((keys & NavSteering.FLAG_SPECIAL) == 0) return move;
        return (player.flags & 16) == 0 ? move | 16 : move;
    }

    /** Un partido de siete por lado; una red null es el bot de reglas. */
    static MatchResult simulateMatch(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, int steps, double noise) {
        return simulateMatchFlagged(stadium, red, blue, seed, steps, noise, 7, false);
    }

    static MatchResult simulateMatchFlagged(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, int steps,
                                            double noise, int perSide, boolean smallCourt) {
        return runMatch(stadium, red, blue, seed, steps, noise, perSide, smallCourt, false, false);
    }

    /** Lo mismo, con las jugadas del equipo prendidas o no en cada lado. */
    static MatchResult runMatch(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, int steps, double noise,
                                int perSide, boolean smallCourt, boolean playsRed, boolean playsBlue) {
        MatchEngine engine = new MatchEngine(stadium, red, blue, seed, null, perSide);
        engine.noise = noise;
        engine.smallCourt = smallCourt;
        engine.playsOn = playsRed || playsBlue;
        engine.sideFlags[0] = playsRed;
        engine.sideFlags[1] = playsBlue;
        return engine.runHeadless(steps);
    }

    /**
     * Práctica de una jugada: arranca de su lugar (la red en rojo, el bot de reglas o la otra red
     * en azul) y juega 900 pasos. Con alternate el equipo ejecuta la jugada; sin él, la red decide
     * si la sigue.
     */
    static MatchResult play(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, double noise, int court,
                            boolean smallCourt, PlaySetup setup, boolean alternate) {
        MatchEngine engine = new MatchEngine(stadium, red, blue, seed, null, court);
        engine.noise = noise;
        engine.smallCourt = smallCourt;
        engine.applyPlan(setup);
        if (alternate) {
            PlayPattern pattern = SampleBuilder.patternFor(setup);
            if (pattern != null) {
                int[] order = new int[pattern.length];
                for (int t = 0; t < pattern.length; t++) {
                    for (int s = 0; s < setup.slots.length; s++) if (setup.slots[s] == pattern.indices[t]) order[t] = s;
                }
                engine.startPlay(0, pattern, order, 0.0, 1.0);
            }
        }
        return engine.runHeadless(900);
    }

    /** Lo que dejó un partido. Los goles de cada equipo son los que metió. */
    static final class MatchResult {
        int scoreRed;
        int scoreBlue;
        double fitnessRed;
        double fitnessBlue;
        int playsStarted;
        /** Pases de jugada que salieron como estaban pensados. */
        int passesCompleted;
        /** Jugadas terminadas en gol. */
        int actionsCompleted;
    }

    /**
     * La nota de un equipo en un partido: lo que suma y lo que resta. Los tiempos van en cuadros y
     * se dividen por normalizer.
     */
    static final class MatchEvaluation {
        double normalizer = 1;
        int goals;
        int goodPasses;
        int badPasses;
        int ballsLost;
        int goodReceptions;
        int badReceptions;
        int interceptions;
        int wallPasses;
        int missedShots;
        int longShots;
        int longShotsOnTarget;
        int teammateSteals;
        int playPassesFollowed;
        int playsFinished;
        double advance;
        double advanceReward;
        double possessionTime;
        double shieldingTime;
        double pushingAway;
        double laneCovering;
        double passOptions;
        double looseRivals;
        double fewBehindBall;

        /** Los goles valen diez; scale pesa todo lo demás. */
        double score(double scale) {
            double counts = 3.0 * playsFinished + 1.5 * playPassesFollowed + goodPasses - 1.5 * badPasses
                    - 0.25 * ballsLost + 0.25 * goodReceptions - 1.1 * badReceptions + interceptions + 1.5 * wallPasses
                    - 0.6 * missedShots + 0.4 * longShots + 0.6 * longShotsOnTarget - 2.0 * teammateSteals;
            double times = 0.5 * possessionTime + 0.25 * shieldingTime - 2.0 * pushingAway + laneCovering + passOptions
                    - 2.0 * looseRivals - fewBehindBall + 12.0 * advance + advanceReward;
            return 10.0 * goals + scale * (counts + 1.5 * times / Math.max(1e-9, normalizer));
        }
    }

    /**
     * Un partido con los jugadores manejados: por la red de su lado, por el bot de reglas (red
     * null) o por una persona, a la que no se le dan teclas. Cada paso mira lo que pasó (toques,
     * pases, tiros), decide las teclas y mueve la física.
     */
    static final class MatchEngine {
        /** Con IA_JUGADAS se cuenta por qué no arrancan las jugadas. */
        static final boolean PLAY_TRACE = System.getenv("IA_JUGADAS") != null;
        /** No quiso, atrás, apretado, sin compañeros, no encaja, arrancó. */
        static final AtomicIntegerArray PLAY_COUNTERS = new AtomicIntegerArray(6);

        private static final double TOUCH_GAP = 3.0;
        private static final int PASS_EXPIRY = 240;
        private static final int RECEIVE_WINDOW = 40;

        final MatchState match;
        final Player[] redPlayers;
        final Player[] bluePlayers;
        private final Player[] all;
        private final boolean ownMatch;
        private final Set<Player> controlled;
        NeuralNet redGenome;
        NeuralNet blueGenome;
        boolean explorationRed = true;
        boolean explorationBlue = true;
        double noise;
        /** En falso el partido está parado: step no hace nada. */
        boolean running = true;
        /** Cancha chica: va a la pelota uno solo por equipo. */
        boolean smallCourt;
        /** Con la cancha dada vuelta de arriba abajo en los saques. */
        boolean flipped;
        /** La persona: no recibe teclas ni lugar en una jugada. */
        Player focusPlayer;
        final Map<Player, Integer> playerSlots = new HashMap<>();
        final MatchEvaluation redStats = new MatchEvaluation();
        final MatchEvaluation blueStats = new MatchEvaluation();
        final double fieldHalfLength;
        final double fieldHalfWidth;
        private final double goalLine;
        private final double goalHalf;
        private final double kickOffRadius;

        // La pelota: de quién es, el pase en viaje y las recepciones.
        int touchSide = -1;
        Player lastPasser;
        int passTimer;
        int possessionClock;
        int receiveClock;
        private int runSide = -1;
        private boolean receptionJudged = true;
        private Player carrier;
        private int carrierStreak;
        private int touchClock;
        private int carrierLastTouch;
        private boolean passOffWall;

        // El tiro desde la zona: 0 en viaje, negativo sin tiro.
        int shotState = -1;
        private int shotSide;
        private int shotTimer;
        private Player shooter;

        // El olé y la pared, por jugador (los rojos primero).
        final int[] phaseOf;
        final int[] stepsInPhase;
        final int[] planKind;
        final double[][] olePlans;
        private final boolean[] planBounced;
        int olesCount;
        int kicksCount;
        int olesBroken;
        int wallPassesDone;
        boolean olesBounced;

        // Quién hace qué en cada lado.
        final int[] chasers = new int[2];
        final int[] interceptor = {-1, -1};
        final int[] laneCoverSent = new int[2];
        final int[] wallPassRunner = {-1, -1};
        final int[] passReceiver = {-1, -1};
        final double[][][] interceptPaths;
        /** Cuadros que sigue yendo a la pelota el que decidió ir. */
        int commitment = 24;
        private final int[] committed;
        private final boolean[] chasing;

        // Las jugadas del equipo.
        boolean playsOn;
        boolean setPiecesOn;
        final boolean[] sideFlags = new boolean[2];
        final PlayPattern[] activePlays = new PlayPattern[2];
        final int[][] activeSlots = new int[2][];
        final int[] budgets = new int[2];
        private final int[] playAction = new int[2];
        private final double[] playShiftX = new double[2];
        private final double[] playFlipY = new double[2];
        private final long[] playShotTick = {-10_000, -10_000};
        int maxStep;
        int playPlan;
        int passCounter;
        int playSteps;
        private PlaySetup plan;

        // Para los carteles de la pantalla.
        long tickNow;
        long lastTouchTick = -1000;
        long previousTouchTick = -1000;
        long lastPlayTick = -1000;
        boolean shotOnTarget;
        String lastPlayName;

        private final Random random;
        private final double[] inputs = new double[INPUTS];
        private final double[] hiddenValues = new double[HIDDEN];
        private final double[][] outputs;
        private final double[] gaps;
        private final double[][] openSpots;
        private final int[] keys;
        private int lastPhase = -1;
        private long playsChecked;

        MatchEngine(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, String[] redNames) {
            this(stadium, red, blue, seed, redNames, 7);
        }

        MatchEngine(Stadium stadium, NeuralNet red, NeuralNet blue, long seed, String[] redNames, int perSide) {
            this(buildMatch(stadium, perSide, redNames), perSide, red, blue, seed);
        }

        MatchEngine(MatchState match, Player[] red, Player[] blue, Set<Player> controlled, NeuralNet redNet,
                    NeuralNet blueNet) {
            this(match, red, blue, controlled, redNet, blueNet, 0L, false);
        }

        private MatchEngine(MatchState match, int perSide, NeuralNet red, NeuralNet blue, long seed) {
            this(match, match.players.subList(0, perSide).toArray(new Player[0]),
                    match.players.subList(perSide, 2 * perSide).toArray(new Player[0]), null, red, blue, seed, true);
            // Sin límite de tiempo ni de goles: termina cuando lo dejan de mover.
            match.goalLimit = 0;
            match.timeLimitMinutes = 0;
            placeFormation();
        }

        private MatchEngine(MatchState match, Player[] red, Player[] blue, Set<Player> controlled, NeuralNet redNet,
                            NeuralNet blueNet, long seed, boolean ownMatch) {
            this.match = match;
            this.redPlayers = red;
            this.bluePlayers = blue;
            this.controlled = controlled;
            this.ownMatch = ownMatch;
            this.redGenome = redNet;
            this.blueGenome = blueNet;
            this.random = new Random(seed);
            all = new Player[red.length + blue.length];
            System.arraycopy(red, 0, all, 0, red.length);
            System.arraycopy(blue, 0, all, red.length, blue.length);
            int n = all.length;
            phaseOf = new int[n];
            stepsInPhase = new int[n];
            planKind = new int[n];
            olePlans = new double[n][];
            planBounced = new boolean[n];
            committed = new int[n];
            chasing = new boolean[n];
            outputs = new double[n][OUTPUTS];
            gaps = new double[n];
            openSpots = new double[n][];
            keys = new int[n];
            interceptPaths = new double[][][]{new double[red.length][], new double[blue.length][]};
            double[] scale = fieldScale(match.arena);
            fieldHalfLength = scale[0];
            fieldHalfWidth = scale[1];
            double line = scale[0], half = 80;
            for (PlayerState goal : match.arena.goals) {
                line = Math.abs(goal.x);
                half = Math.abs(goal.velocityY - goal.y) / 2;
            }
            goalLine = line;
            goalHalf = half;
            kickOffRadius = match.arena.kickOffRadius;
        }

        private static MatchState buildMatch(Stadium stadium, int perSide, String[] redNames) {
            MatchState m = new MatchState();
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < perSide; i++) {
                    String name = side == 0 && redNames != null && i < redNames.length && redNames[i] != null
                            ? redNames[i] : "🤖 IA " + (side * perSide + i + 1);
                    Player p = new Player(name, side == 0 ? Team.ROJO : Team.AZUL);
                    p.tag = String.valueOf(i + 1);
                    p.id = side * perSide + i + 1;
                    m.players.add(p);
                }
            }
            m.restart(stadium);
            return m;
        }

        /** Medio largo y medio ancho de la cancha (sin los arcos). */
        static double[] fieldScale(Stadium stadium) {
            double x = stadium.bgWidth > 0 ? stadium.bgWidth : stadium.width;
            double y = stadium.bgHeight > 0 ? stadium.bgHeight : stadium.height;
            return new double[]{x, y};
        }

        private MatchEvaluation stats(int side) {
            return side == 0 ? redStats : blueStats;
        }

        private int sideOf(int k) {
            return k < redPlayers.length ? 0 : 1;
        }

        private int indexOf(Player p) {
            for (int k = 0; k < all.length; k++) if (all[k] == p) return k;
            return -1;
        }

        private boolean isControlled(Player p) {
            if (p == focusPlayer) return false;
            return controlled == null || controlled.contains(p);
        }

        private int roleClass(int side, int i) {
            int n = side == 0 ? redPlayers.length : bluePlayers.length;
            return n < ACTIVE_SLOTS.length && i < ACTIVE_SLOTS[n].length ? ACTIVE_SLOTS[n][i] : 2;
        }

        private static double gapOf(PhysicsBody a, PhysicsBody ball) {
            return Math.hypot(a.x - ball.x, a.y - ball.y) - a.radius - ball.radius;
        }

        /** El que toca la pelota ahora (a menos de TOUCH_GAP), o -1. */
        private int touching(PhysicsBody ball) {
            int best = -1;
            double bestGap = TOUCH_GAP;
            for (int k = 0; k < all.length; k++) {
                PhysicsBody b = all[k].body;
                if (b == null) continue;
                double g = gapOf(b, ball);
                if (g < bestGap) {
                    bestGap = g;
                    best = k;
                }
            }
            return best;
        }

        // ── El paso ──────────────────────────────────────────────────────────────────────

        /** Un paso entero: mira lo que pasó, decide y mueve. */
        void playPlayers() {
            track();
            decide(true);
            for (int k = 0; k < all.length; k++) {
                if (all[k].body != null && isControlled(all[k])) all[k].setFlags(keys[k]);
            }
            match.step();
            tickNow++;
        }

        /** El paso de la pantalla; parado, no hace nada. */
        void step() {
            if (running) playPlayers();
        }

        /** Para las salas: mira y decide sin jugadas; las teclas quedan en playerSlots. */
        void stepWithoutPlans() {
            track();
            decide(false);
            tickNow++;
        }

        void decide() {
            decide(true);
        }

        /** Acomoda a todos en su lugar para un saque, cada uno en su mitad. */
        void playerPhysics() {
            placeFormation();
        }

        private void placeFormation() {
            for (int side = 0; side < 2; side++) {
                Player[] team = side == 0 ? redPlayers : bluePlayers;
                double sg = side == 0 ? 1 : -1;
                double[][] slots = FORMATIONS[Math.min(team.length, 7)];
                for (int i = 0; i < team.length; i++) {
                    PhysicsBody b = team[i].body;
                    if (b == null) continue;
                    double[] slot = slots[Math.min(i, slots.length - 1)];
                    double x = slot[0] * 0.8 * fieldHalfLength;
                    double y = slot[1] * 0.75 * fieldHalfWidth;
                    if (i == 0 && team.length > 1) x = -goalLine + 28;
                    else {
                        // Cada saque un poco distinto, según la semilla.
                        x += random.nextGaussian() * 0.03 * fieldHalfLength;
                        y += random.nextGaussian() * 0.05 * fieldHalfWidth;
                    }
                    x = Math.min(x, -(kickOffRadius + 30));
                    b.x = sg * Math.max(x, -goalLine + 20);
                    b.y = flipped ? -y : y;
                    b.vx = b.vy = 0;
                }
            }
        }

        /** Los partidos sin ventana: pasos y después el resultado. */
        MatchResult runHeadless(int steps) {
            match.listener = new MatchState.MatchListener() {
                @Override
                public void onHit(Player player) {
                    handlePlayerTouch(player);
                }

                @Override
                public void onGoal(Team team) {
                    onMatchOver(team);
                }
            };
            for (int i = 0; i < steps; i++) {
                playPlayers();
                // Sin ventana no hay festejo: el saque viene enseguida.
                if (match.phase == MatchState.STAGE_GOAL && match.countdown > 1) match.countdown = 1;
            }
            track();
            MatchResult r = new MatchResult();
            r.scoreRed = match.redGoals;
            r.scoreBlue = match.blueGoals;
            redStats.normalizer = blueStats.normalizer = Math.max(1, steps);
            r.fitnessRed = redStats.score(1.0) - 10.0 * r.scoreBlue;
            r.fitnessBlue = blueStats.score(1.0) - 10.0 * r.scoreRed;
            r.playsStarted = passCounter;
            r.passesCompleted = redStats.playPassesFollowed + blueStats.playPassesFollowed;
            r.actionsCompleted = redStats.playsFinished + blueStats.playsFinished;
            return r;
        }

        // ── Lo que pasó ──────────────────────────────────────────────────────────────────

        private void track() {
            if (ownMatch && match.phase == MatchState.STAGE_READY && lastPhase == MatchState.STAGE_GOAL) {
                placeFormation();
            }
            lastPhase = match.phase;
            tickCountdown();
            tickPlay();
            tickRunStreak();
            f();
            trackPlans();
            trackShot();
            trackPlays();
            collectStats();
        }

        /** Los toques: de quién es la pelota, quién la pierde y quién se la saca a un compañero. */
        void tickCountdown() {
            touchClock++;
            PhysicsBody ball = match.getBall();
            int k = touching(ball);
            if (k < 0) return;
            Player toucher = all[k];
            int side = sideOf(k);
            if (carrier != null && toucher != carrier && sideOf(indexOf(carrier)) == side && carrierStreak >= 10
                    && touchClock - carrierLastTouch <= 6 && lastPasser == null) {
                stats(side).teammateSteals++;
            }
            if (touchSide >= 0 && touchSide != side) stats(touchSide).ballsLost++;
            if (toucher == carrier && touchClock - carrierLastTouch <= 6) {
                carrierStreak++;
            } else {
                carrier = toucher;
                carrierStreak = 1;
            }
            carrierLastTouch = touchClock;
            touchSide = side;
        }

        /** El pase en viaje: bueno si lo toca un compañero, malo si un rival; a los 4 s, nada. */
        void tickPlay() {
            if (lastPasser == null) return;
            passTimer++;
            if (passTimer >= PASS_EXPIRY) {
                lastPasser = null;
                return;
            }
            int k = touching(match.getBall());
            if (k < 0) return;
            Player toucher = all[k];
            if (toucher == lastPasser) {
                if (passTimer > 20) lastPasser = null;
                return;
            }
            int passerIndex = indexOf(lastPasser);
            int side = sideOf(passerIndex);
            if (sideOf(k) == side) {
                stats(side).goodPasses++;
                if (passOffWall) {
                    stats(side).wallPasses++;
                    wallPassesDone++;
                    lastTouchTick = tickNow;
                }
                // Un pase que sigue el plan de la práctica o la jugada en marcha suma una vez.
                boolean followed = false;
                if (side == 0 && plan != null && playSteps < plan.passes.length
                        && lastPasser == redPlayers[plan.passes[playSteps][0]]
                        && toucher == redPlayers[plan.passes[playSteps][1]]) {
                    followed = true;
                    playSteps++;
                }
                PlayPattern p = activePlays[side];
                if (p != null) {
                    int a = playAction[side];
                    int base = side == 0 ? 0 : redPlayers.length;
                    if (a < p.kinds.length && p.kinds[a] == 1 && all[base + activeSlots[side][p.fromIdx[a]]] == lastPasser
                            && all[base + activeSlots[side][p.toIdx[a]]] == toucher) {
                        followed = true;
                        playAction[side] = a + 1;
                        maxStep = Math.max(maxStep, a + 1);
                    } else {
                        endPlay(side);
                    }
                }
                if (followed) stats(side).playPassesFollowed++;
            } else {
                stats(side).badPasses++;
                stats(1 - side).interceptions++;
                endPlay(side);
            }
            for (int j = 0; j < all.length; j++) {
                if (phaseOf[j] > 0 && planKind[j] == 1 && all[j] == lastPasser) phaseOf[j] = 0;
            }
            lastPasser = null;
            passOffWall = false;
        }

        /** Las recepciones: si el equipo que la ganó la sigue teniendo, buena; si la pierde enseguida, mala. */
        void tickRunStreak() {
            if (touchSide < 0) return;
            if (touchSide != runSide) {
                if (runSide >= 0 && !receptionJudged) stats(runSide).badReceptions++;
                runSide = touchSide;
                receptionJudged = false;
                receiveClock = 0;
            }
            receiveClock++;
            possessionClock = touchSide == 0 ? Math.max(0, possessionClock) + 1 : Math.min(0, possessionClock) - 1;
            if (!receptionJudged && receiveClock >= RECEIVE_WINDOW) {
                stats(touchSide).goodReceptions++;
                receptionJudged = true;
            }
        }

        /** Avanzar: con la pelota del equipo, suma lo adelantada que está. */
        private void f() {
            if (match.phase != MatchState.STAGE_PLAY || touchSide < 0) return;
            PhysicsBody ball = match.getBall();
            double fx = (touchSide == 0 ? ball.x : -ball.x) / fieldHalfLength;
            MatchEvaluation s = stats(touchSide);
            if (fx > 0) s.advance += fx;
            s.advanceReward += fx;
        }

        /** El olé y la pared después de la patada: si pica, quién la toca y cuándo se termina. */
        private void trackPlans() {
            PhysicsBody ball = match.getBall();
            int toucher = -1;
            for (int k = 0; k < all.length; k++) {
                if (phaseOf[k] == 0) continue;
                stepsInPhase[k]++;
                if (phaseOf[k] == 1) {
                    if (stepsInPhase[k] > 90 || all[k].body == null || gapOf(all[k].body, ball) > 45) phaseOf[k] = 0;
                    continue;
                }
                double[] plan = olePlans[k];
                double wallSide = Math.signum(plan[3]);
                if (!planBounced[k] && ball.vy * wallSide < 0 && Math.abs(ball.y) > Math.abs(plan[3]) - 60) {
                    planBounced[k] = true;
                    if (planKind[k] == 1) passOffWall = true;
                }
                if (toucher == -1) toucher = touching(ball);
                if (planKind[k] == 1) {
                    if (stepsInPhase[k] > PASS_EXPIRY) phaseOf[k] = 0;
                    continue;
                }
                int side = sideOf(k);
                if (toucher == k && stepsInPhase[k] > 4) {
                    double past = (side == 0 ? 1 : -1) * (ball.x - plan[9]);
                    if (planBounced[k] && past > 0) {
                        olesCount++;
                        olesBounced = true;
                        previousTouchTick = tickNow;
                        shotOnTarget = true;
                    }
                    phaseOf[k] = 0;
                } else if (toucher >= 0 && toucher != k) {
                    if (sideOf(toucher) != side) {
                        olesBroken++;
                        stats(1 - side).interceptions++;
                    }
                    phaseOf[k] = 0;
                } else if (stepsInPhase[k] > 300) {
                    if (planBounced[k]) {
                        kicksCount++;
                        olesBounced = true;
                        previousTouchTick = tickNow;
                        shotOnTarget = false;
                    }
                    phaseOf[k] = 0;
                }
            }
        }

        /** El tiro desde la zona: errado si pega en el fondo afuera de los palos. */
        private void trackShot() {
            if (shotState != 0) return;
            shotTimer++;
            PhysicsBody ball = match.getBall();
            double sg = shotSide == 0 ? 1 : -1;
            if (sg * ball.x >= goalLine - ball.radius - 2 && Math.abs(ball.y) > goalHalf) {
                stats(shotSide).missedShots++;
                shotState = -1;
                return;
            }
            int k = touching(ball);
            if (shotTimer > 180 || sg * ball.vx <= 0 || k >= 0 && all[k] != shooter && shotTimer > 3) shotState = -1;
        }

        private void trackPlays() {
            for (int side = 0; side < 2; side++) {
                if (activePlays[side] == null) continue;
                if (--budgets[side] <= 0 || touchSide == 1 - side || match.phase != MatchState.STAGE_PLAY
                        && match.phase != MatchState.STAGE_READY) {
                    endPlay(side);
                }
            }
        }

        private void endPlay(int side) {
            activePlays[side] = null;
            activeSlots[side] = null;
        }

        /** Lo que se mide cuadro a cuadro para la nota. */
        private void collectStats() {
            if (match.phase != MatchState.STAGE_PLAY) return;
            PhysicsBody ball = match.getBall();
            if (touchSide >= 0 && carrier != null && carrier.body != null && gapOf(carrier.body, ball) < 8) {
                MatchEvaluation s = stats(touchSide);
                s.possessionTime++;
                Player[] rivals = touchSide == 0 ? bluePlayers : redPlayers;
                for (Player r : rivals) {
                    if (r.body != null && gapOf(r.body, ball) < 40) {
                        s.shieldingTime++;
                        break;
                    }
                }
            }
            if (tickNow % 6 != 0) return;
            for (int side = 0; side < 2; side++) {
                Player[] team = side == 0 ? redPlayers : bluePlayers;
                Player[] rivals = side == 0 ? bluePlayers : redPlayers;
                double sg = side == 0 ? 1 : -1;
                MatchEvaluation s = stats(side);
                for (int i = 0; i < team.length; i++) {
                    PhysicsBody a = team[i].body;
                    if (a == null || Math.hypot(a.x - ball.x, a.y - ball.y) < 150) continue;
                    for (int j = i + 1; j < team.length; j++) {
                        PhysicsBody b = team[j].body;
                        if (b != null && Math.hypot(a.x - b.x, a.y - b.y) < a.radius + b.radius + 1.5
                                && Math.hypot(b.x - ball.x, b.y - ball.y) >= 150) {
                            s.pushingAway += 6;
                        }
                    }
                }
                if (touchSide == 1 - side && lastPasser == null) {
                    s.laneCovering += 6 * coveredLanes(team, rivals);
                    int behind = 0;
                    for (Player p : team) if (p.body != null && sg * p.body.x < sg * ball.x) behind++;
                    if (behind < 3) s.fewBehindBall += 6;
                }
                if (touchSide == side) s.passOptions += 6 * openLanes(team, rivals);
                if (touchSide != side) {
                    for (Player r : rivals) {
                        if (r.body != null && sg * r.body.x < -fieldHalfLength / 3 && !isMarked(team, r.body, sg)
                                && gapOf(r.body, ball) > 20) {
                            s.looseRivals += 6;
                        }
                    }
                }
            }
        }

        // ── Los goles y las patadas ─────────────────────────────────────────────────────────

        /** Gol del equipo scorer. */
        void onMatchOver(Team scorer) {
            int side = scorer == Team.ROJO ? 0 : 1;
            stats(side).goals++;
            if (shotState == 0) shotState = -1;
            if (side == 0 && plan != null && playSteps >= plan.passes.length) redStats.playsFinished++;
            if (tickNow - playShotTick[side] < 240) {
                stats(side).playsFinished++;
                playShotTick[side] = -10_000;
            }
            lastPasser = null;
            passOffWall = false;
            touchSide = -1;
            runSide = -1;
            receptionJudged = true;
            carrier = null;
            Arrays.fill(phaseOf, 0);
            endPlay(0);
            endPlay(1);
        }

        /**
         * Una patada: según para dónde sale la pelota es un tiro desde la zona, un tiro largo o un
         * pase. La de un rival rompe el olé o la pared que estaba en marcha.
         */
        void handlePlayerTouch(Player p) {
            int k = indexOf(p);
            if (k < 0 || p.body == null) return;
            int side = sideOf(k);
            for (int j = 0; j < all.length; j++) {
                if (phaseOf[j] > 0 && sideOf(j) != side) {
                    if (phaseOf[j] == 2 && planKind[j] == 0) olesBroken++;
                    phaseOf[j] = 0;
                }
            }
            PhysicsBody ball = match.getBall();
            PhysicsBody foot = p.body;
            double dx = ball.x - foot.x, dy = ball.y - foot.y, d = Math.hypot(dx, dy);
            if (d < 1e-9) return;
            double kick = match.arena.playerPhysics.kickStrength * ball.invMass;
            double vx = ball.vx + dx / d * kick, vy = ball.vy + dy / d * kick;
            if (phaseOf[k] == 1) {
                phaseOf[k] = 2;
                stepsInPhase[k] = 0;
                planBounced[k] = false;
                if (planKind[k] == 1) {
                    lastPasser = p;
                    passTimer = 0;
                    passOffWall = false;
                }
                return;
            }
            PlayPattern active = activePlays[side];
            if (active != null) {
                int a = playAction[side];
                int base = side == 0 ? 0 : redPlayers.length;
                if (a < active.kinds.length && base + activeSlots[side][active.fromIdx[a]] == k) {
                    if (active.kinds[a] == 1) {
                        // El pase de la jugada es pase aunque vaya para el arco.
                        lastPasser = p;
                        passTimer = 0;
                        passOffWall = false;
                        return;
                    }
                    playPlan = 1;
                    playShotTick[side] = tickNow;
                    endPlay(side);
                }
            }
            double sg = side == 0 ? 1 : -1;
            double fbx = sg * ball.x, fvx = sg * vx;
            boolean forward = fvx > 0.5;
            double cross = forward ? ball.y + vy * (goalLine - fbx) / fvx : Double.POSITIVE_INFINITY;
            if (forward && fbx >= 0.7 * fieldHalfLength && Math.abs(cross) < goalHalf * 2.5) {
                shotState = 0;
                shotSide = side;
                shotTimer = 0;
                shooter = p;
                lastPasser = null;
            } else if (forward && Math.abs(cross) < goalHalf * 2) {
                stats(side).longShots++;
                if (Math.abs(cross) < goalHalf) stats(side).longShotsOnTarget++;
                lastPasser = null;
            } else {
                lastPasser = p;
                passTimer = 0;
                passOffWall = false;
            }
        }

        /** Suelta del contacto con la pelota: la cuenta de los toques ya lo ve por distancia. */
        void release(Contact contact) {
            if (contact.player == carrier) carrierLastTouch = touchClock;
        }

        // ── Las jugadas ──────────────────────────────────────────────────────────────────

        /** Pone a todos donde arranca la jugada, con la pelota en juego y el plan de pases a seguir. */
        void applyPlan(PlaySetup setup) {
            plan = setup;
            playSteps = 0;
            for (int i = 0; i < redPlayers.length && i < setup.redStart.length; i++) {
                place(redPlayers[i].body, setup.redStart[i]);
            }
            for (int i = 0; i < bluePlayers.length && i < setup.blueStart.length; i++) {
                place(bluePlayers[i].body, setup.blueStart[i]);
            }
            place(match.getBall(), setup.ballStart);
            match.phase = MatchState.STAGE_PLAY;
            lastPhase = MatchState.STAGE_PLAY;
            touchSide = 0;
        }

        private static void place(PhysicsBody b, double[] at) {
            if (b == null) return;
            b.x = at[0];
            b.y = at[1];
            b.vx = b.vy = 0;
        }

        /**
         * Arranca una jugada del equipo: order da el jugador de cada participante; la jugada se corre
         * shiftX a lo largo y se da vuelta de arriba abajo con flipY negativo.
         */
        void startPlay(int side, PlayPattern pattern, int[] order, double shiftX, double flipY) {
            activePlays[side] = pattern;
            activeSlots[side] = order.clone();
            playAction[side] = 0;
            playShiftX[side] = shiftX;
            playFlipY[side] = flipY < 0 ? -1 : 1;
            budgets[side] = 600 + 300 * pattern.kinds.length;
            maxStep = 0;
            playPlan = 0;
            passCounter++;
            lastPlayName = pattern.formation.name;
            lastPlayTick = tickNow;
        }

        /** Un punto de la jugada (en la cancha de referencia) en la cancha de verdad. */
        private double[] playPoint(int side, double x, double y) {
            double sg = side == 0 ? 1 : -1;
            double fx = x * fieldHalfLength / Formation.REF_X + playShiftX[side];
            double fy = y * fieldHalfWidth / Formation.REF_Y * playFlipY[side];
            fx = Math.max(-fieldHalfLength + 30, Math.min(fieldHalfLength - 30, fx));
            fy = Math.max(-fieldHalfWidth + 25, Math.min(fieldHalfWidth - 25, fy));
            return new double[]{sg * fx, fy};
        }

        /** Si el que tiene la pelota puede arrancar una jugada, la arranca. */
        private void maybeStartPlay(int side, int ownCarrier, Player[] team, Player[] rivals, double sg) {
            if (activePlays[side] != null || ownCarrier < 0) return;
            if (++playsChecked % 15 != 0) return;
            PhysicsBody ball = match.getBall();
            int base = side == 0 ? 0 : redPlayers.length;
            NeuralNet net = side == 0 ? redGenome : blueGenome;
            if (net != null && !yes(outputs[base + ownCarrier][6], true)) {
                count(0);
                return;
            }
            boolean kickoff = match.phase == MatchState.STAGE_READY;
            if (kickoff && !setPiecesOn || !kickoff && sg * ball.x < -0.15 * fieldHalfLength) {
                count(1);
                return;
            }
            for (Player r : rivals) {
                if (r.body != null && gapOf(r.body, ball) < 45) {
                    count(2);
                    return;
                }
            }
            List<Integer> free = new ArrayList<>();
            for (int i = 0; i < team.length; i++) {
                if (team[i].body != null && roleClass(side, i) >= 2 && isControlled(team[i]) && phaseOf[base + i] == 0) {
                    free.add(i);
                }
            }
            if (free.size() < 2) {
                count(3);
                return;
            }
            if (!free.contains(ownCarrier)) {
                count(4);
                return;
            }
            PlayPattern[][] byCount = SampleBuilder.allPatterns();
            for (int m = Math.min(6, free.size()); m >= 2; m--) {
                PlayPattern[] options = byCount[m];
                if (options.length == 0) continue;
                PlayPattern p = options[(int) ((tickNow / 15 + side) % options.length)];
                int first = p.fromIdx[0];
                double[] anchor = p.anchors[first];
                double flip = ball.y * anchor[1] < 0 ? -1 : 1;
                double shift = sg * ball.x - anchor[0] * fieldHalfLength / Formation.REF_X;
                playShiftX[side] = shift;
                playFlipY[side] = flip;
                int[] order = new int[m];
                boolean[] used = new boolean[team.length];
                order[first] = ownCarrier;
                used[ownCarrier] = true;
                boolean fits = true;
                for (int t = 0; t < m && fits; t++) {
                    if (t == first) continue;
                    double[] at = playPoint(side, p.anchors[t][0], p.anchors[t][1]);
                    int best = -1;
                    double bestD = 0.6 * fieldHalfLength;
                    for (int i : free) {
                        if (used[i]) continue;
                        double dd = Math.hypot(team[i].body.x - at[0], team[i].body.y - at[1]);
                        if (dd < bestD) {
                            bestD = dd;
                            best = i;
                        }
                    }
                    if (best < 0) fits = false;
                    else {
                        order[t] = best;
                        used[best] = true;
                    }
                }
                if (!fits) continue;
                count(5);
                startPlay(side, p, order, shift, flip);
                return;
            }
            count(4);
        }

        private static void count(int reason) {
            if (PLAY_TRACE) PLAY_COUNTERS.incrementAndGet(reason);
        }

        // ── Lo que ve cada uno ─────────────────────────────────────────────────────────────

        /**
         * Las 70 entradas de la red del jugador idx, mirando al arco rival (sign 1 el rojo, -1 el
         * azul): él, la pelota, quién la tiene, si un compañero va, su lugar y los pases en viaje;
         * después los seis compañeros y los siete rivales, del más cerca al más lejos.
         */
        void fillInputs(Player[] own, Player[] rivals, int idx, double sign, double[] out) {
            Arrays.fill(out, 0, INPUTS, 0.0);
            PhysicsBody me = own[idx].body;
            if (me == null) return;
            PhysicsBody ball = match.getBall();
            double L = fieldHalfLength, W = fieldHalfWidth;
            int side = sign > 0 ? 0 : 1;
            out[0] = sign * me.x / L;
            out[1] = me.y / W;
            out[2] = sign * me.vx / 3;
            out[3] = me.vy / 3;
            out[4] = sign * (ball.x - me.x) / L;
            out[5] = (ball.y - me.y) / W;
            out[6] = sign * ball.vx / 6;
            out[7] = ball.vy / 6;
            out[8] = sign * ball.x / L;
            out[9] = ball.y / W;
            out[10] = touchSide < 0 ? 0 : touchSide == side ? 1 : -1;
            double myDist = Math.hypot(ball.x - me.x, ball.y - me.y);
            double mateDist = 1e9, rivalDist = 1e9;
            boolean mateGoes = false;
            for (Player q : own) {
                if (q == own[idx] || q.body == null) continue;
                mateDist = Math.min(mateDist, Math.hypot(ball.x - q.body.x, ball.y - q.body.y));
                int j = indexOf(q);
                if (j >= 0 && chasing[j]) mateGoes = true;
            }
            for (Player q : rivals) {
                if (q.body != null) rivalDist = Math.min(rivalDist, Math.hypot(ball.x - q.body.x, ball.y - q.body.y));
            }
            out[11] = myDist <= mateDist ? 1 : -1;
            out[12] = Math.min(1, myDist / L);
            out[13] = Math.max(-1, Math.min(1, (rivalDist - myDist) / 300));
            out[14] = mateGoes ? 1 : -1;
            out[15] = Math.max(-1, Math.min(1, (mateDist - myDist) / 300));
            int n = Math.min(own.length, 7);
            double[] home = FORMATIONS[n][Math.min(idx, FORMATIONS[n].length - 1)];
            out[16] = home[0];
            out[17] = lastPasser == null ? 0 : lastPasser.team == own[idx].team ? 1 : -1;
            int at = 18;
            at = nearest(own, own[idx], me, sign, 6, out, at);
            nearest(rivals, null, me, sign, 7, out, at);
        }

        /** Escribe los count más cercanos a me, de a cuatro datos, desde at. */
        private int nearest(Player[] group, Player skip, PhysicsBody me, double sign, int count, double[] out, int at) {
            int n = group.length;
            double[] dist = new double[n];
            int[] order = new int[n];
            int used = 0;
            for (int i = 0; i < n; i++) {
                PhysicsBody b = group[i].body;
                if (group[i] == skip || b == null) continue;
                double d = Math.hypot(b.x - me.x, b.y - me.y);
                int j = used++;
                while (j > 0 && dist[j - 1] > d) {
                    dist[j] = dist[j - 1];
                    order[j] = order[j - 1];
                    j--;
                }
                dist[j] = d;
                order[j] = i;
            }
            for (int s = 0; s < count; s++) {
                if (s < used) {
                    PhysicsBody b = group[order[s]].body;
                    out[at] = sign * (b.x - me.x) / fieldHalfLength;
                    out[at + 1] = (b.y - me.y) / fieldHalfWidth;
                    out[at + 2] = sign * b.vx / 3;
                    out[at + 3] = b.vy / 3;
                }
                at += 4;
            }
            return at;
        }

        // ── Decidir ──────────────────────────────────────────────────────────────────────

        private void decide(boolean withPlans) {
            PhysicsBody ball = match.getBall();
            int controller = -1;
            double best = 8;
            for (int k = 0; k < all.length; k++) {
                PhysicsBody b = all[k].body;
                gaps[k] = b == null ? 1e9 : gapOf(b, ball);
                if (gaps[k] < best) {
                    best = gaps[k];
                    controller = k;
                }
            }
            playerSlots.clear();
            for (int side = 0; side < 2; side++) decideSide(side, controller, withPlans);
        }

        private void decideSide(int side, int controller, boolean withPlans) {
            Player[] team = side == 0 ? redPlayers : bluePlayers;
            Player[] rivals = side == 0 ? bluePlayers : redPlayers;
            int base = side == 0 ? 0 : redPlayers.length;
            double sg = side == 0 ? 1 : -1;
            NeuralNet net = side == 0 ? redGenome : blueGenome;
            boolean noisy = noise > 0 && (side == 0 ? explorationRed : explorationBlue);
            PhysicsBody ball = match.getBall();
            double L = fieldHalfLength, W = fieldHalfWidth;
            double bx = sg * ball.x, by = ball.y;
            int n = team.length;
            boolean hasKeeper = n > 1;

            // Lo que quiere cada uno: la red o las reglas (va el más cerca, y también el segundo si
            // el rival la tiene en nuestro último tercio).
            int closest = -1, second = -1;
            for (int i = hasKeeper ? 1 : 0; i < n; i++) {
                if (team[i].body == null) continue;
                if (closest < 0 || gaps[base + i] < gaps[base + closest]) {
                    second = closest;
                    closest = i;
                } else if (second < 0 || gaps[base + i] < gaps[base + second]) {
                    second = i;
                }
            }
            boolean pressed = false, rivalBall = controller >= 0 && sideOf(controller) != side;
            for (Player r : rivals) if (r.body != null && gapOf(r.body, ball) < 35) pressed = true;
            boolean[] ruleGoes = new boolean[n];
            for (int i = 0; i < n; i++) {
                int k = base + i;
                if (team[i].body == null) continue;
                ruleGoes[i] = i == closest || i == second && bx < -L / 3 && rivalBall;
                double[] o = outputs[k];
                if (net != null) {
                    fillInputs(team, rivals, i, sg, inputs);
                    net.forward(inputs, hiddenValues, o);
                    if (noisy) for (int q = 0; q < OUTPUTS; q++) o[q] += noise * random.nextGaussian();
                } else {
                    boolean goes = ruleGoes[i];
                    o[0] = goes ? 1 : -1;
                    o[1] = 1;
                    o[2] = 0;
                    // Lleva la pelota hasta cerca del arco y recién ahí patea; apretado, la saca.
                    o[3] = goes && (bx > 0.55 * L || pressed) ? 1 : -1;
                    o[4] = -1;
                    o[5] = -1;
                    o[6] = 1;
                }
            }

            int ownCarrier = controller >= 0 && sideOf(controller) == side ? controller - base : -1;
            boolean rivalHas = controller >= 0 && sideOf(controller) != side
                    || touchSide == 1 - side && controller < 0;
            boolean kickoffWait = match.phase == MatchState.STAGE_READY && match.serveTeam != team[0].team;

            // El arquero sale solo a la pelota que le llega a su zona.
            boolean keeperOut = hasKeeper && team[0].body != null && isControlled(team[0])
                    && bx < -0.72 * L && Math.abs(by) < goalHalf + 0.3 * W
                    && (ownCarrier < 0 || ownCarrier == 0) && !kickoffWait;

            // Los que van a la pelota: como mucho dos (uno en cancha chica o si sale el arquero).
            Arrays.fill(chasing, base, base + n, false);
            int maxChasers = (smallCourt ? 1 : 2) - (keeperOut ? 1 : 0);
            int count = 0;
            PlayPattern active = withPlans ? activePlays[side] : null;
            int actor = -1;
            if (active != null) {
                int a = playAction[side];
                if (a < active.kinds.length) actor = activeSlots[side][active.fromIdx[a]];
                else endPlay(side);
                if (activePlays[side] == null) active = null;
            }
            int planner = -1;
            for (int i = 0; i < n; i++) if (phaseOf[base + i] > 0) planner = i;
            if (keeperOut) {
                chasing[base] = true;
                count++;
            }
            if (planner >= 0) {
                chasing[base + planner] = true;
                count = 1;
            } else if (actor >= 0) {
                chasing[base + actor] = true;
                count = 1;
            } else if (ownCarrier >= 0 && ownCarrier != 0) {
                if (isControlled(team[ownCarrier])) {
                    chasing[base + ownCarrier] = true;
                    count++;
                }
            } else if (match.phase == MatchState.STAGE_READY) {
                // El saque lo va a hacer el más cerca, quiera o no.
                if (!kickoffWait && closest >= 0 && isControlled(team[closest])) {
                    chasing[base + closest] = true;
                    count++;
                }
            } else {
                for (int pick = 0; pick < maxChasers; pick++) {
                    int choice = -1;
                    for (int i = hasKeeper ? 1 : 0; i < n; i++) {
                        int k = base + i;
                        if (team[i].body == null || chasing[k] || !isControlled(team[i])) continue;
                        if (!(yes(outputs[k][0], ruleGoes[i]) || committed[k] > 0)) continue;
                        if (choice < 0 || gaps[k] < gaps[base + choice]) choice = i;
                    }
                    if (choice < 0) break;
                    chasing[base + choice] = true;
                    count++;
                }
            }
            // El que va sigue yendo mientras esté entre los que van; al dejar, le dura commitment.
            for (int i = 0; i < n; i++) {
                int k = base + i;
                if (chasing[k]) committed[k] = commitment;
                else if (committed[k] > 0) committed[k]--;
            }
            chasers[side] = count;

            if (withPlans && playsOn && sideFlags[side] && ownCarrier >= 0 && planner < 0) {
                maybeStartPlay(side, ownCarrier, team, rivals, sg);
                if (activePlays[side] != null && active == null) {
                    active = activePlays[side];
                    actor = activeSlots[side][active.fromIdx[playAction[side]]];
                }
            }

            // El pase nuestro en viaje lo busca el que llega antes; el del rival, el que anticipa.
            passReceiver[side] = -1;
            interceptor[side] = -1;
            Arrays.fill(interceptPaths[side], null);
            double[] receivePoint = null;
            if (lastPasser != null && active == null) {
                boolean ours = lastPasser.team == team[0].team;
                int bestI = -1;
                double bestT = 1e9;
                double[] bestP = null;
                for (int i = hasKeeper ? 1 : 0; i < n; i++) {
                    int k = base + i;
                    if (team[i] == lastPasser || team[i].body == null || !isControlled(team[i]) || chasing[k]) continue;
                    if (!ours && !yes(outputs[k][3], false)) continue;
                    double[] reach = reachBall(team[i].body, ball);
                    if (reach != null && reach[2] < bestT) {
                        bestT = reach[2];
                        bestI = i;
                        bestP = reach;
                    }
                }
                if (bestI >= 0) {
                    if (ours) {
                        passReceiver[side] = bestI;
                        receivePoint = bestP;
                    } else {
                        interceptor[side] = bestI;
                        interceptPaths[side][bestI] = new double[]{bestP[0], bestP[1]};
                    }
                }
            }

            // La pared: el compañero corre a donde le llega.
            wallPassRunner[side] = -1;
            double[] wallPoint = null;
            if (planner >= 0 && planKind[base + planner] == 1) {
                int mate = (int) olePlans[base + planner][8];
                if (mate >= 0 && mate < n) {
                    wallPassRunner[side] = mate;
                    wallPoint = new double[]{olePlans[base + planner][4], olePlans[base + planner][5]};
                }
            }

            // Marcar al rival suelto en nuestro último tercio.
            int[] marking = new int[n];
            Arrays.fill(marking, -1);
            if (touchSide != side) {
                for (int r = 0; r < rivals.length; r++) {
                    PhysicsBody rb = rivals[r].body;
                    if (rb == null || sg * rb.x > -L / 3 || gapOf(rb, ball) < 20) continue;
                    int bestI = -1;
                    double bestD = 0.5 * L;
                    for (int i = hasKeeper ? 1 : 0; i < n; i++) {
                        int k = base + i;
                        if (team[i].body == null || chasing[k] || marking[i] >= 0 || !isControlled(team[i])) continue;
                        double d = Math.hypot(team[i].body.x - rb.x, team[i].body.y - rb.y);
                        if (d < bestD) {
                            bestD = d;
                            bestI = i;
                        }
                    }
                    if (bestI >= 0) marking[bestI] = r;
                }
            }

            // Tapar las líneas de pase del rival que la tiene.
            int[] covering = new int[n];
            Arrays.fill(covering, -1);
            double[][] coverPoints = new double[n][];
            laneCoverSent[side] = 0;
            if (rivalHas && lastPasser == null) {
                int rivalCarrier = controller >= 0 && sideOf(controller) != side ? controller - (side == 0 ? redPlayers.length : 0) : -1;
                for (int r = 0; r < rivals.length; r++) {
                    PhysicsBody rb = rivals[r].body;
                    if (rb == null || r == rivalCarrier || sg * rb.x > bx + 100) continue;
                    double len = Math.hypot(rb.x - ball.x, rb.y - ball.y);
                    if (len < 170) continue;
                    double t = Math.max(130, Math.min(len - 40, 0.45 * len)) / len;
                    double px = ball.x + (rb.x - ball.x) * t, py = ball.y + (rb.y - ball.y) * t;
                    int bestI = -1;
                    double bestD = 1e9;
                    for (int i = hasKeeper ? 1 : 0; i < n; i++) {
                        int k = base + i;
                        if (team[i].body == null || chasing[k] || marking[i] >= 0 || covering[i] >= 0
                                || !isControlled(team[i]) || !yes(outputs[k][3], false) || i == interceptor[side]) continue;
                        double d = Math.hypot(team[i].body.x - px, team[i].body.y - py);
                        if (d < bestD) {
                            bestD = d;
                            bestI = i;
                        }
                    }
                    if (bestI >= 0) {
                        covering[bestI] = r;
                        coverPoints[bestI] = new double[]{px, py};
                        laneCoverSent[side]++;
                    }
                }
            }

            // Las teclas de cada uno.
            for (int i = 0; i < n; i++) {
                int k = base + i;
                Player p = team[i];
                PhysicsBody me = p.body;
                keys[k] = 0;
                if (me == null || !isControlled(p)) continue;
                double[] o = outputs[k];
                int role = active != null ? participant(side, i) : -1;
                int raw;
                if (chasing[k] && i == 0 && keeperOut) {
                    raw = NavSteering.chooseCourse(match, me, sg * goalLine, 0, true, Double.NaN, 0);
                } else if (chasing[k]) {
                    raw = chaseKeys(k, side, i, o, net != null || (active != null && i == actor), team, rivals,
                            active != null && i == actor ? active : null);
                } else if (hasKeeper && i == 0 && role < 0) {
                    double ty = Math.max(-(goalHalf - 12), Math.min(goalHalf - 12, by * 0.35));
                    raw = NavSteering.clampedSide(me, sg * (-goalLine + 28), ty, 2.2);
                } else {
                    double[] t = null;
                    if (i == wallPassRunner[side] && wallPoint != null) {
                        t = phaseOf[base + planner] == 2 ? leadBall(ball) : wallPoint;
                    } else if (role >= 0) {
                        t = playTarget(side, i, role, active);
                    } else if (i == passReceiver[side] && receivePoint != null) {
                        t = receivePoint;
                    } else if (i == interceptor[side]) {
                        t = interceptPaths[side][i];
                    } else if (marking[i] >= 0) {
                        PhysicsBody rb = rivals[marking[i]].body;
                        double gx = -sg * goalLine - rb.x, gy = -rb.y, gd = Math.max(1e-9, Math.hypot(gx, gy));
                        t = new double[]{rb.x + gx / gd * 35, rb.y + gy / gd * 35};
                    } else if (covering[i] >= 0) {
                        t = coverPoints[i];
                    }
                    if (t == null) t = holdTarget(side, i, o, net != null, rivalHas, ownCarrier, team, rivals);
                    raw = NavSteering.clampedSide(me, t[0], t[1], 2.6);
                }
                keys[k] = kickBit(p, raw);
                playerSlots.put(p, keys[k]);
            }
        }

        /**
         * Lo que decide una salida de la red: arriba de 0.5 sí, abajo de -0.5 no, y en el medio lo
         * que harían las reglas.
         */
        private static boolean yes(double output, boolean otherwise) {
            return output > 0.5 || output >= -0.5 && otherwise;
        }

        /** El índice del participante i en la jugada en marcha, o -1. */
        private int participant(int side, int i) {
            int[] slots = activeSlots[side];
            if (slots == null) return -1;
            for (int t = 0; t < slots.length; t++) if (slots[t] == i) return t;
            return -1;
        }

        /** A dónde va un participante que no tiene la pelota. */
        private double[] playTarget(int side, int i, int role, PlayPattern p) {
            int a = playAction[side];
            if (a >= p.kinds.length) return null;
            if (p.kinds[a] == 1 && p.toIdx[a] == role) {
                if (lastPasser != null && lastPasser.team == (side == 0 ? Team.ROJO : Team.AZUL)) {
                    double[] reach = reachBall((side == 0 ? redPlayers : bluePlayers)[i].body, match.getBall());
                    if (reach != null) return new double[]{reach[0], reach[1]};
                }
                return playPoint(side, p.scores[a], p.costs[a]);
            }
            for (double[] t : p.targets[a]) if ((int) t[0] == role) return playPoint(side, t[1], t[2]);
            for (int b = a - 1; b >= 0; b--) {
                for (double[] t : p.targets[b]) if ((int) t[0] == role) return playPoint(side, t[1], t[2]);
                if (p.kinds[b] == 1 && p.toIdx[b] == role) return playPoint(side, p.scores[b], p.costs[b]);
            }
            return playPoint(side, p.anchors[role][0], p.anchors[role][1]);
        }

        /** Dónde se para el que no va a la pelota: su lugar, corrido con la pelota y por la red. */
        private double[] holdTarget(int side, int i, double[] o, boolean isNet, boolean rivalHas, int ownCarrier,
                                    Player[] team, Player[] rivals) {
            double sg = side == 0 ? 1 : -1;
            double L = fieldHalfLength, W = fieldHalfWidth;
            PhysicsBody ball = match.getBall(), me = team[i].body;
            double bx = sg * ball.x, by = ball.y;
            int n = Math.min(team.length, 7);
            double[] home = FORMATIONS[n][Math.min(i, FORMATIONS[n].length - 1)];
            double tx = home[0] * 0.8 * L + bx * 0.45, ty = home[1] * 0.75 * W + by * 0.25;
            if (isNet) {
                tx += o[1] * 0.35 * L;
                ty += o[2] * 0.35 * W;
            }
            int k = (side == 0 ? 0 : redPlayers.length) + i;
            if (isNet && yes(o[3], false) && !rivalHas && ownCarrier >= 0 && ownCarrier != i) {
                if (openSpots[k] == null || tickNow % 6 == 0) openSpots[k] = openSpot(side, tx, ty, rivals);
                tx = openSpots[k][0];
                ty = openSpots[k][1];
            }
            if (rivalHas) tx = Math.min(tx, bx - 50);
            if (match.phase == MatchState.STAGE_READY) tx = Math.min(tx, -(kickOffRadius + 20));
            tx = Math.max(-L + 40, Math.min(L - 40, tx));
            ty = Math.max(-W + 30, Math.min(W - 30, ty));
            double wx = sg * tx;
            // Lejos de la pelota: 120 del lugar, y si un compañero la lleva, se le abre.
            double dx = wx - ball.x, dy = ty - ball.y, d = Math.hypot(dx, dy);
            if (d < 120) {
                if (d < 1e-6) {
                    dx = -sg;
                    dy = 0;
                    d = 1;
                }
                wx = ball.x + dx / d * 120;
                ty = ball.y + dy / d * 120;
            }
            if (ownCarrier >= 0 && ownCarrier != i && gaps[k] < 60) {
                double ax = me.x - ball.x, ay = me.y - ball.y, ad = Math.max(1e-6, Math.hypot(ax, ay));
                wx = me.x + ax / ad * 100;
                ty = me.y + ay / ad * 100;
            }
            return new double[]{wx, ty};
        }

        /** Cerca de (tx, ty), el lugar con la línea de pase más limpia desde la pelota. */
        private double[] openSpot(int side, double tx, double ty, Player[] rivals) {
            double sg = side == 0 ? 1 : -1;
            PhysicsBody ball = match.getBall();
            double bestScore = -1e9, bx = tx, by = ty;
            for (int ring = 0; ring <= 2; ring++) {
                int steps = ring == 0 ? 1 : 8;
                for (int a = 0; a < steps; a++) {
                    double ang = a * Math.PI / 4;
                    double cx = tx + ring * 80 * StrictMath.cos(ang), cy = ty + ring * 80 * StrictMath.sin(ang);
                    if (Math.abs(cx) > fieldHalfLength - 40 || Math.abs(cy) > fieldHalfWidth - 30) continue;
                    double wx = sg * cx;
                    double d = Math.hypot(wx - ball.x, cy - ball.y);
                    if (d < 120 || d > 550) continue;
                    double clear = 100;
                    for (Player r : rivals) {
                        if (r.body == null) continue;
                        clear = Math.min(clear, segmentDistance(r.body.x, r.body.y, ball.x, ball.y, wx, cy) - r.body.radius);
                    }
                    double score = Math.min(clear, 70) - 0.08 * ring * 80;
                    if (score > bestScore) {
                        bestScore = score;
                        bx = cx;
                        by = cy;
                    }
                }
            }
            return new double[]{bx, by};
        }

        /**
         * Las teclas del que va a la pelota: el plan de olé o pared, la acción de la jugada, o si
         * no patear (o llevarla) hacia donde pide la red, cubriéndola del rival si hace falta.
         */
        private int chaseKeys(int k, int side, int i, double[] o, boolean isNet, Player[] team, Player[] rivals,
                              PlayPattern active) {
            PhysicsBody me = team[i].body, ball = match.getBall();
            double sg = side == 0 ? 1 : -1;
            double L = fieldHalfLength, W = fieldHalfWidth;
            if (phaseOf[k] == 1) return prepareKick(k, me, ball);
            if (phaseOf[k] == 2) {
                double[] t = planBounced[k] ? reachBall(me, ball) : null;
                if (t == null) t = leadBall(ball);
                return NavSteering.clampedSide(me, t[0], t[1], 2.7);
            }
            if (active != null) {
                int a = playAction[side];
                double[] t = playPoint(side, active.scores[a], active.costs[a]);
                if (active.kinds[a] == 1) {
                    // Con la pelota rodando primero la controla llevándola para ese lado; quieta, la pasa.
                    int keys = Math.hypot(ball.vx, ball.vy) > 0.8 && gaps[k] < 30
                            ? NavSteering.dribbleTowards(match, me, t[0], t[1], 1.5)
                            : NavSteering.chooseCourse(match, me, t[0], t[1], true, Double.NaN, 0);
                    // Espera con la pelota hasta que el que recibe llega a su lugar.
                    PhysicsBody to = team[activeSlots[side][active.toIdx[a]]].body;
                    if (to != null && Math.hypot(to.x - t[0], to.y - t[1]) > 60) keys &= ~NavSteering.FLAG_SPECIAL;
                    return keys;
                }
                return shootKeys(me, sg, rivals);
            }
            if (match.phase == MatchState.STAGE_READY) {
                return NavSteering.chooseCourse(match, me, sg * goalLine, 0, true, Double.NaN, 0);
            }
            // Lejos, derecho a donde va a estar la pelota; cerca, lo que haga falta.
            if (gaps[k] > 50) {
                double lead = Math.min(20, gaps[k] / 3);
                double dx = ball.x + ball.vx * lead - me.x, dy = ball.y + ball.vy * lead - me.y, d = Math.hypot(dx, dy);
                return NavSteering.sideOf(me, dx / d * 2.6, dy / d * 2.6);
            }
            if (isNet && yes(o[4], false) && gaps[k] < 25) {
                double[] planned = findOle(team, rivals, i, sg);
                int kind = 0;
                if (planned == null) {
                    planned = findWallPass(team, rivals, i, sg);
                    kind = 1;
                }
                if (planned != null) {
                    phaseOf[k] = 1;
                    stepsInPhase[k] = 0;
                    planKind[k] = kind;
                    olePlans[k] = planned;
                    return NavSteering.clampedSide(me, me.x, me.y, 1.0);
                }
            }
            double tx = o[1] * L, ty = o[2] * W;
            // Sin un destino decidido, o con uno encima de la pelota, al arco.
            if (Math.abs(o[1]) <= 0.5 && Math.abs(o[2]) <= 0.5 || Math.hypot(sg * tx - ball.x, ty - ball.y) < 100) {
                tx = goalLine;
                ty = 0;
            }
            // El plan de pases de la práctica: el que la tiene se la da al que sigue.
            if (plan != null && side == 0 && yes(o[6], true) && playSteps < plan.passes.length
                    && plan.passes[playSteps][0] == i && plan.passes[playSteps][1] < team.length) {
                PhysicsBody to = team[plan.passes[playSteps][1]].body;
                if (to != null) return NavSteering.chooseCourse(match, me, to.x + to.vx * 20, to.y + to.vy * 20, true, Double.NaN, 0);
            }
            if (isNet && yes(o[5], false) && gaps[k] < 25) {
                PhysicsBody near = null;
                double nd = 70;
                for (Player r : rivals) {
                    if (r.body == null) continue;
                    double d = Math.hypot(r.body.x - ball.x, r.body.y - ball.y);
                    if (d < nd) {
                        nd = d;
                        near = r.body;
                    }
                }
                if (near != null) {
                    double ax = ball.x - near.x, ay = ball.y - near.y, ad = Math.max(1e-9, Math.hypot(ax, ay));
                    double gx = Math.max(-L + 40, Math.min(L - 40, ball.x + ax / ad * 150));
                    double gy = Math.max(-W + 30, Math.min(W - 30, ball.y + ay / ad * 150));
                    return NavSteering.dribbleTowards(match, me, gx, gy, 2.4);
                }
            }
            boolean pressed = false;
            for (Player r : rivals) if (r.body != null && gapOf(r.body, ball) < 35) pressed = true;
            if (yes(o[3], sg * ball.x > 0.55 * L || pressed)) {
                if (tx > 0.75 * L) return shootKeys(me, sg, rivals);
                // Para ese lado: al compañero que esté más cerca del lugar, adelantándole el pase.
                PhysicsBody mate = null;
                double best = 300;
                for (int j = 0; j < team.length; j++) {
                    PhysicsBody b = team[j].body;
                    if (j == i || b == null || j == 0 && team.length > 1 && tx > -0.6 * L) continue;
                    double d = Math.hypot(b.x - sg * tx, b.y - ty);
                    if (d < best) {
                        best = d;
                        mate = b;
                    }
                }
                if (mate != null) return NavSteering.chooseCourse(match, me, mate.x + mate.vx * 25, mate.y + mate.vy * 25, true, Double.NaN, 0);
                return NavSteering.chooseCourse(match, me, sg * tx, ty, true, Double.NaN, 0);
            }
            return NavSteering.dribbleTowards(match, me, sg * Math.min(tx, goalLine + 20), ty, 2.4);
        }

        /** Al arco, al palo donde el arquero deja más lugar (si está parado al medio, al otro lado de la pelota). */
        private int shootKeys(PhysicsBody me, double sg, Player[] rivals) {
            PhysicsBody ball = match.getBall();
            // De lejos alcanza con que vaya entre los palos.
            if (sg * ball.x < 0.6 * fieldHalfLength) {
                return NavSteering.chooseCourse(match, me, sg * goalLine, 0, true, sg * goalLine, goalHalf);
            }
            PhysicsBody keeper = rivals.length > 1 ? rivals[0].body : null;
            double side = ball.y > 0 ? -1 : 1;
            if (keeper != null && Math.abs(keeper.y) > 4 && Math.abs(keeper.y) < goalHalf) side = -Math.signum(keeper.y);
            return NavSteering.chooseCourse(match, me, sg * goalLine, side * 0.55 * goalHalf, true, Double.NaN, 0);
        }

        /** Se acomoda detrás de la pelota en la línea del plan y patea cuando queda alineado. */
        private int prepareKick(int k, PhysicsBody me, PhysicsBody ball) {
            double[] plan = olePlans[k];
            double dx = plan[0], dy = plan[1];
            double minD = me.radius + ball.radius + 1.2;
            double ax = ball.x - me.x, ay = ball.y - me.y, ad = Math.max(1e-9, Math.hypot(ax, ay));
            boolean aligned = (ax * dx + ay * dy) / ad > 0.985;
            if (aligned && ad - me.radius - ball.radius < 4 && stepsInPhase[k] > 0) {
                return NavSteering.clampedSide(me, ball.x, ball.y, 1.0) | NavSteering.FLAG_SPECIAL;
            }
            if ((me.x - ball.x) * dx + (me.y - ball.y) * dy > -minD * 0.5) {
                return NavSteering.turnAway(me, ball.x, ball.y, dx, dy, minD);
            }
            double sx = ball.x - dx * (minD - 0.8), sy = ball.y - dy * (minD - 0.8);
            return NavSteering.clampedSide(me, sx, sy, Math.hypot(sx - me.x, sy - me.y) < 12 ? 1.2 : 2.4);
        }

        /** A dónde va a estar la pelota en un rato. */
        private double[] leadBall(PhysicsBody ball) {
            double k = (1 - StrictMath.pow(ball.damping, 18)) / (1 - ball.damping);
            return new double[]{ball.x + ball.vx * k, ball.y + ball.vy * k};
        }

        /** El primer punto del camino de la pelota al que llega: {x, y, cuadros}, o null. */
        private double[] reachBall(PhysicsBody me, PhysicsBody ball) {
            double px = ball.x, py = ball.y, vx = ball.vx, vy = ball.vy;
            double reach = me.radius + ball.radius;
            for (int t = 1; t <= 150; t++) {
                px += vx;
                py += vy;
                vx *= ball.damping;
                vy *= ball.damping;
                if (Math.abs(px) > fieldHalfLength || Math.abs(py) > fieldHalfWidth) return null;
                if (t % 3 != 0) continue;
                // Llega al centro del camino, para que la pelota le pegue de frente y no lo roce.
                double d = Math.hypot(px - me.x, py - me.y) - 0.25 * reach;
                if (d <= 2.2 * t) return new double[]{px, py, t};
            }
            return null;
        }

        // ── Olé, pared, líneas ────────────────────────────────────────────────────────────

        /**
         * Un olé: con un rival enfrente y la banda al lado, patearla contra la banda para que pique
         * y vuelva del otro lado del rival. Devuelve {dirección x, y, pique x, y, dónde agarrarla
         * x, y, valor, -, compañero (-1), x del rival}, o null.
         */
        double[] findOle(Player[] own, Player[] rivals, int idx, double sign) {
            PhysicsBody me = own[idx].body, ball = match.getBall();
            if (me == null) return null;
            PhysicsBody rival = null;
            for (Player r : rivals) {
                PhysicsBody rb = r.body;
                if (rb == null) continue;
                double ahead = sign * (rb.x - ball.x);
                if (ahead > 20 && ahead < 160 && Math.abs(rb.y - ball.y) < 60) {
                    if (rival == null || Math.hypot(rb.x - ball.x, rb.y - ball.y) < Math.hypot(rival.x - ball.x, rival.y - ball.y)) rival = rb;
                }
            }
            if (rival == null) return null;
            double wallSide = Math.signum(ball.y);
            if (wallSide == 0) return null;
            double wallY = wallSide * (fieldHalfWidth - ball.radius);
            double toWall = Math.abs(wallY - ball.y);
            if (toWall > 200 || toWall < 20) return null;
            // La patada que ya le sale, si va a la banda con un ángulo que sirve; si no, 70 grados.
            double ax = ball.x - me.x, ay = ball.y - me.y, ad = Math.max(1e-9, Math.hypot(ax, ay));
            double along = sign * ax / ad, across = ay / ad * wallSide;
            double angle = StrictMath.atan2(across, along);
            if (!(ad - me.radius - ball.radius < 4 && angle > Math.toRadians(45) && angle < Math.toRadians(80))) {
                angle = Math.toRadians(70);
            }
            double dx = sign * StrictMath.cos(angle), dy = wallSide * StrictMath.sin(angle);
            double hitX = ball.x + dx * toWall / StrictMath.sin(angle);
            // Después del pique sigue por la banda, más despacio hacia adentro.
            double speed = match.arena.playerPhysics.kickStrength * ball.invMass;
            double outX = hitX + dx * speed * 25, outY = wallY - wallSide * 0.4 * StrictMath.sin(angle) * speed * 25;
            if (Math.abs(outX) > fieldHalfLength - 40) return null;
            double clearance = segmentDistance(rival.x, rival.y, ball.x, ball.y, hitX, wallY) - rival.radius - ball.radius;
            if (clearance < 8) return null;
            double value = 1 - Math.hypot(rival.x - ball.x, rival.y - ball.y) / 200;
            return new double[]{dx, dy, hitX, wallY, outX, outY, value, 0, -1, rival.x};
        }

        /**
         * Una pared: patearla contra la banda para que, después del pique, le llegue a un compañero
         * que va adelante. Mismo formato que findOle, con el compañero en [8].
         */
        double[] findWallPass(Player[] own, Player[] rivals, int idx, double sign) {
            PhysicsBody me = own[idx].body, ball = match.getBall();
            if (me == null) return null;
            double wallSide = Math.signum(ball.y);
            if (wallSide == 0) return null;
            double wallY = wallSide * (fieldHalfWidth - ball.radius);
            double toWall = Math.abs(wallY - ball.y);
            if (toWall > 200 || toWall < 20) return null;
            double speed = match.arena.playerPhysics.kickStrength * ball.invMass;
            double[] best = null;
            for (int j = 0; j < own.length; j++) {
                PhysicsBody mate = own[j].body;
                if (j == idx || mate == null || j == 0 && own.length > 1) continue;
                double ahead = sign * (mate.x - ball.x);
                double fromWall = Math.abs(wallY - mate.y);
                if (ahead < 150 || ahead > 700 || fromWall < toWall + 60) continue;
                // tan del ángulo: la pelota llega a la banda y, con el pique que le saca el 60 %,
                // sale hacia el compañero.
                double tan = (toWall + fromWall / 0.4) / ahead;
                double angle = StrictMath.atan(tan);
                if (angle < Math.toRadians(25) || angle > Math.toRadians(75)) continue;
                double dx = sign * StrictMath.cos(angle), dy = wallSide * StrictMath.sin(angle);
                double hitX = ball.x + dx * toWall / StrictMath.sin(angle);
                double path = toWall / StrictMath.sin(angle) + Math.hypot(mate.x - hitX, fromWall);
                if (path > 0.8 * speed / (1 - ball.damping)) continue;
                double clear = 100;
                for (Player r : rivals) {
                    if (r.body == null) continue;
                    clear = Math.min(clear, segmentDistance(r.body.x, r.body.y, ball.x, ball.y, hitX, wallY));
                    clear = Math.min(clear, segmentDistance(r.body.x, r.body.y, hitX, wallY, mate.x, mate.y));
                }
                if (clear < 30) continue;
                double value = clear / 100 + ahead / 700;
                if (best == null || value > best[6]) {
                    best = new double[]{dx, dy, hitX, wallY, mate.x, mate.y, value, 0, j, 0};
                }
            }
            return best;
        }

        /** Las líneas de pase del rival que tiene la pelota que quedan tapadas por alguno de own. */
        int coveredLanes(Player[] own, Player[] rivals) {
            PhysicsBody ball = match.getBall();
            int carrierIdx = closestTo(rivals, ball);
            int covered = 0;
            for (int r = 0; r < rivals.length; r++) {
                PhysicsBody rb = rivals[r].body;
                if (r == carrierIdx || rb == null) continue;
                for (int i = 1; i < own.length; i++) {
                    PhysicsBody b = own[i].body;
                    if (b == null) continue;
                    double t = projection(b.x, b.y, ball.x, ball.y, rb.x, rb.y);
                    if (t > 0.1 && t < 0.95 && segmentDistance(b.x, b.y, ball.x, ball.y, rb.x, rb.y) < b.radius + 15) {
                        covered++;
                        break;
                    }
                }
            }
            return covered;
        }

        /** Los compañeros (ni el que la tiene ni el arquero) con la línea de pase limpia y no muy atrás. */
        int openLanes(Player[] own, Player[] rivals) {
            PhysicsBody ball = match.getBall();
            int carrierIdx = closestTo(own, ball);
            double sg = own.length > 0 && own[0].team == Team.AZUL ? -1 : 1;
            int open = 0;
            for (int i = 1; i < own.length; i++) {
                PhysicsBody b = own[i].body;
                if (i == carrierIdx || b == null || sg * (b.x - ball.x) < -150) continue;
                boolean clear = true;
                for (Player r : rivals) {
                    if (r.body != null && segmentDistance(r.body.x, r.body.y, ball.x, ball.y, b.x, b.y) < 40) {
                        clear = false;
                        break;
                    }
                }
                if (clear) open++;
            }
            return open;
        }

        /** Alguno se le puso cerca, entre él y el arco propio. */
        boolean isMarked(Player[] defenders, PhysicsBody rival, double sign) {
            double gx = -sign * goalLine;
            double rivalToGoal = Math.hypot(rival.x - gx, rival.y);
            for (Player p : defenders) {
                PhysicsBody b = p.body;
                if (b == null) continue;
                if (Math.hypot(b.x - rival.x, b.y - rival.y) < 90 && Math.hypot(b.x - gx, b.y) < rivalToGoal) return true;
            }
            return false;
        }

        /** La pelota en el área del arquero que mira hacia sign. */
        boolean inKeeperZone(PhysicsBody ball, double sign) {
            return sign * ball.x < -0.6 * fieldHalfLength && Math.abs(ball.y) < 0.5 * fieldHalfWidth;
        }

        private static int closestTo(Player[] group, PhysicsBody ball) {
            int best = -1;
            double bd = 1e18;
            for (int i = 0; i < group.length; i++) {
                PhysicsBody b = group[i].body;
                if (b == null) continue;
                double d = Math.hypot(b.x - ball.x, b.y - ball.y);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return best;
        }

        private static double projection(double px, double py, double ax, double ay, double bx, double by) {
            double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            return len2 < 1e-12 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        }

        private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
            double t = Math.max(0, Math.min(1, projection(px, py, ax, ay, bx, by)));
            return Math.hypot(px - (ax + (bx - ax) * t), py - (ay + (by - ay) * t));
        }
    }

    /**
     * La evolución: 40 cerebros por generación. Cada uno juega dos partidos contra el bot de reglas,
     * uno de cada lado (y practica una jugada); los 4 mejores pasan tal cual y el resto son hijos de
     * los buenos, con cambios al azar. El campeón de antes juega además 4 partidos contra el bot de
     * reglas, que son los de la historia.
     */
    static final class EvolutionTrainer {
        private static final int POPULATION = 40;
        private static final int MATCH_STEPS = 3000;
        private static final int PRACTICE_STEPS = 900;

        final Stadium stadium;
        final int matchSize;
        final List<NeuralNet> population = new ArrayList<>();
        NeuralNet champion;
        int generation;
        long matchCount;
        long simulatedSteps;
        /** El salón de la fama: el campeón de cada generación. */
        final List<NeuralNet> history = new ArrayList<>();
        /** Una fila por generación: generación, mejor, promedio, ganados, empates, goles a favor y en contra, jugadas. */
        final List<double[]> generationLog = new ArrayList<>();
        final NeuralNet[] levelNets = new NeuralNet[LEVEL_NAMES.length];
        final int[] levelGenerations = new int[LEVEL_NAMES.length];
        final long[] levelSteps = new long[LEVEL_NAMES.length];
        boolean practiceOn = true;
        final PlaySetup[] practicePlays;
        private final long seed;
        private final Random random;
        /** La nota de los que siguen de una generación a otra, promediada con la de antes. */
        private final List<Double> kept = new ArrayList<>();

        EvolutionTrainer(Stadium stadium, long seed) {
            this(stadium, seed, 7);
        }

        EvolutionTrainer(Stadium stadium, long seed, int perSide) {
            this(stadium, seed, perSide, true);
        }

        private EvolutionTrainer(Stadium stadium, long seed, int perSide, boolean fresh) {
            this.matchSize = perSide;
            this.stadium = stadium != null ? stadium : courtFor(perSide);
            this.seed = seed;
            this.random = new Random(seed);
            this.practicePlays = SampleBuilder.buildTeams(perSide);
            if (fresh) {
                // La mitad arranca dudando (lo que no decide, lo hacen las reglas) y la otra mitad al azar.
                for (int i = 0; i < POPULATION; i++) population.add(i < POPULATION / 2 ? quietGenome(random) : randomGenome(random));
                champion = population.get(0).copy();
            }
        }

        /** La cancha para ese tamaño de equipo: la x3 hasta tres, la x4 con cuatro, la x7 con más. */
        static Stadium courtFor(int perSide) {
            String name = perSide <= 3 ? "nanduti-futsal-x3" : perSide == 4 ? "nanduti-futsal-x4" : "nanduti-futsal-x7";
            synchronized (courts) {
                Stadium s = courts.get(name);
                if (s == null) {
                    try {
                        s = Stadium.fromJson(Ventana.stadiumJson(name));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    courts.put(name, s);
                }
                return s;
            }
        }

        /**
         * Un cerebro guardado: tiene que ver las 70 entradas; a uno de antes, de seis salidas, se le
         * agrega la de seguir la jugada, a favor.
         */
        static NeuralNet checkGenome(NeuralNet net) {
            if (net.inputs != INPUTS || net.hidden != HIDDEN || net.outputs < OUTPUTS - 1 || net.outputs > OUTPUTS) {
                throw new IllegalArgumentException("el cerebro guardado es de otra versión: " + net.inputs + " entradas, "
                        + net.outputs + " salidas");
            }
            return net.outputs == OUTPUTS ? net : net.extendOutputs(OUTPUTS, 0.5);
        }

        /** Otra evolución que arranca del campeón de ésta (la población sale de él) y sigue su cuenta. */
        static EvolutionTrainer cloneTrainer(Stadium stadium, EvolutionTrainer source, long seed) {
            EvolutionTrainer t = new EvolutionTrainer(stadium, seed, source.matchSize, false);
            t.champion = source.champion.copy();
            t.generation = source.generation;
            t.matchCount = source.matchCount;
            t.simulatedSteps = source.simulatedSteps;
            for (int i = 0; i < LEVEL_NAMES.length; i++) {
                t.levelNets[i] = source.levelNets[i] == null ? null : source.levelNets[i].copy();
                t.levelGenerations[i] = source.levelGenerations[i];
                t.levelSteps[i] = source.levelSteps[i];
            }
            t.fillFromChampion();
            return t;
        }

        /** Un cerebro al azar con las salidas casi en cero. */
        private static NeuralNet quietGenome(Random random) {
            NeuralNet net = randomGenome(random);
            for (int i = (INPUTS + 1) * HIDDEN; i < net.weights.length; i++) net.weights[i] *= 0.15;
            return net;
        }

        private void fillFromChampion() {
            population.clear();
            kept.clear();
            population.add(champion.copy());
            while (population.size() < POPULATION) {
                NeuralNet child = champion.copy();
                child.mutate(random, 0.06, 0.08);
                population.add(child);
            }
        }

        /** Una generación entera; devuelve su fila de la historia. */
        double[] runGeneration(ExecutorService pool) throws InterruptedException, ExecutionException {
            boolean small = matchSize != 7;
            int n = population.size();
            long base = seed * 1_000_003L + generation * 7919L;
            NeuralNet best = champion;
            List<Future<MatchResult>> versus = new ArrayList<>(), rules = new ArrayList<>(), practice = new ArrayList<>();
            int practiceRuns = practiceOn && practicePlays.length > 0 ? n : 0;
            for (int i = 0; i < n; i++) {
                NeuralNet g = population.get(i);
                boolean red = (i + generation) % 2 == 0;
                long s1 = base + 2L * i, s2 = base + 2L * i + 1;
                versus.add(pool.submit(() -> red
                        ? simulateMatchFlagged(stadium, g, null, s1, MATCH_STEPS, 0.0, matchSize, small)
                        : simulateMatchFlagged(stadium, null, g, s1, MATCH_STEPS, 0.0, matchSize, small)));
                rules.add(pool.submit(() -> !red
                        ? simulateMatchFlagged(stadium, g, null, s2, MATCH_STEPS, 0.0, matchSize, small)
                        : simulateMatchFlagged(stadium, null, g, s2, MATCH_STEPS, 0.0, matchSize, small)));
                if (practiceRuns > 0) {
                    PlaySetup setup = practicePlays[(i + generation) % practicePlays.length];
                    long s3 = base + 100_000L + i;
                    practice.add(pool.submit(() -> play(stadium, g, null, s3, 0.25, matchSize, small, setup, false)));
                }
            }
            List<Future<MatchResult>> vara = new ArrayList<>();
            for (int j = 0; j < 4; j++) {
                boolean red = j % 2 == 0;
                long s = base + 50_000L + j;
                vara.add(pool.submit(() -> red
                        ? simulateMatchFlagged(stadium, best, null, s, MATCH_STEPS, 0.0, matchSize, small)
                        : simulateMatchFlagged(stadium, null, best, s, MATCH_STEPS, 0.0, matchSize, small)));
            }
            double[] fitness = new double[n];
            double plays = 0;
            for (int i = 0; i < n; i++) {
                boolean red = (i + generation) % 2 == 0;
                MatchResult a = versus.get(i).get(), b = rules.get(i).get();
                fitness[i] = (red ? a.fitnessRed : a.fitnessBlue) + (red ? b.fitnessBlue : b.fitnessRed);
                if (practiceRuns > 0) {
                    MatchResult c = practice.get(i).get();
                    fitness[i] += c.fitnessRed;
                    plays += c.actionsCompleted;
                }
            }
            int won = 0, drawn = 0, goalsFor = 0, goalsAgainst = 0;
            for (int j = 0; j < 4; j++) {
                MatchResult r = vara.get(j).get();
                int mine = j % 2 == 0 ? r.scoreRed : r.scoreBlue, theirs = j % 2 == 0 ? r.scoreBlue : r.scoreRed;
                goalsFor += mine;
                goalsAgainst += theirs;
                if (mine > theirs) won++;
                else if (mine == theirs) drawn++;
            }
            // Los que vienen de antes se eligen por su nota promediada: una sola buena tarde no alcanza.
            double[] merit = fitness.clone();
            for (int i = 0; i < n && i < kept.size(); i++) if (kept.get(i) != null) merit[i] = 0.5 * (merit[i] + kept.get(i));
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            Arrays.sort(order, (x, y) -> merit[y] != merit[x] ? Double.compare(merit[y], merit[x]) : Integer.compare(x, y));
            double mean = 0;
            for (double v : fitness) mean += v;
            mean /= n;
            champion = population.get(order[0]).copy();
            history.add(champion.copy());
            List<NeuralNet> next = new ArrayList<>();
            kept.clear();
            for (int e = 0; e < 4; e++) {
                next.add(population.get(order[e]));
                kept.add(merit[order[e]]);
            }
            int parents = Math.max(4, n / 3);
            while (next.size() < POPULATION) {
                NeuralNet a = population.get(order[random.nextInt(parents)]);
                NeuralNet b = population.get(order[random.nextInt(parents)]);
                NeuralNet child = NeuralNet.crossover(a, b, random);
                child.mutate(random, 0.05, 0.1);
                next.add(child);
                kept.add(null);
            }
            population.clear();
            population.addAll(next);
            generation++;
            matchCount += 2L * n + 4 + practiceRuns;
            simulatedSteps += (2L * n + 4) * MATCH_STEPS + (long) practiceRuns * PRACTICE_STEPS;
            for (int l = 0; l < LEVEL_NAMES.length; l++) {
                if (levelNets[l] == null && simulatedSteps >= LEVEL_STEPS[l]) {
                    levelNets[l] = champion.copy();
                    levelGenerations[l] = generation;
                    levelSteps[l] = simulatedSteps;
                }
            }
            double[] row = {generation, merit[order[0]], mean, won, drawn, goalsFor, goalsAgainst, plays};
            generationLog.add(row);
            return row;
        }

        /** Todo, con la población y el salón de la fama, para seguir entrenando. */
        String saveState() {
            return exportState(true);
        }

        /** Sin la población ni el salón de la fama (la versión chica, la del programa) o con todo. */
        String exportState(boolean full) {
            StringBuilder b = new StringBuilder();
            b.append("evolucion 2 ").append(generation).append(' ').append(matchCount).append(' ').append(simulatedSteps);
            if (matchSize != 7) b.append(' ').append(matchSize);
            b.append('\n');
            b.append("campeon ").append(champion.serialize()).append('\n');
            for (double[] row : generationLog) {
                b.append("historia");
                for (double v : row) b.append(' ').append(number(v));
                b.append('\n');
            }
            for (int l = 0; l < LEVEL_NAMES.length; l++) {
                if (levelNets[l] == null) continue;
                b.append("nivel ").append(l).append(' ').append(levelGenerations[l]).append(' ').append(levelSteps[l])
                        .append(' ').append(levelNets[l].serialize()).append('\n');
            }
            if (full) {
                for (NeuralNet net : history) b.append("fama ").append(net.serialize()).append('\n');
                for (NeuralNet net : population) b.append("poblacion ").append(net.serialize()).append('\n');
            }
            return b.toString();
        }

        private static String number(double v) {
            return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
        }

        /**
         * Lee lo que dejó saveState o exportState; sin cancha, la de su tamaño. Sin la población, la
         * arma desde el campeón.
         */
        static EvolutionTrainer fromSave(Stadium stadium, String text, long seed) {
            String[] lines = text.split("\n");
            String[] head = lines.length > 0 ? lines[0].trim().split("\\s+") : new String[0];
            if (head.length < 4 || !head[0].equals("evolucion")) {
                throw new IllegalArgumentException("no es una evolución guardada");
            }
            int size = head.length > 5 ? Integer.parseInt(head[5]) : 7;
            EvolutionTrainer t = new EvolutionTrainer(stadium, seed, size, false);
            t.generation = Integer.parseInt(head[2]);
            t.matchCount = Long.parseLong(head[3]);
            t.simulatedSteps = head.length > 4 ? Long.parseLong(head[4]) : 0;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();
                int space = line.indexOf(' ');
                if (space < 0) continue;
                String word = line.substring(0, space), rest = line.substring(space + 1);
                switch (word) {
                    case "campeon" -> t.champion = checkGenome(NeuralNet.parse(rest));
                    case "historia" -> {
                        String[] f = rest.trim().split("\\s+");
                        double[] row = new double[f.length];
                        for (int j = 0; j < f.length; j++) row[j] = Double.parseDouble(f[j]);
                        t.generationLog.add(row);
                    }
                    case "fama" -> t.history.add(checkGenome(NeuralNet.parse(rest)));
                    case "poblacion" -> t.population.add(checkGenome(NeuralNet.parse(rest)));
                    case "nivel" -> {
                        String[] f = rest.trim().split("\\s+", 4);
                        int l = Integer.parseInt(f[0]);
                        if (l >= 0 && l < LEVEL_NAMES.length) {
                            t.levelGenerations[l] = Integer.parseInt(f[1]);
                            t.levelSteps[l] = Long.parseLong(f[2]);
                            t.levelNets[l] = checkGenome(NeuralNet.parse(f[3]));
                        }
                    }
                    default -> {
                    }
                }
            }
            if (t.champion == null) throw new IllegalArgumentException("a la evolución guardada le falta el campeón");
            if (t.population.isEmpty()) t.fillFromChampion();
            return t;
        }
    }
}
