/*
 * Runs the single-player practices (a scripted play, obstacle circuits, and a shooter or penalty
 * drill) and the training screen that lists them as cards, starts one and draws its field. setMode
 * builds a fresh MatchState with the players the mode needs and calls restartLap to place them.
 * Each tick then steers the computer's players, steps the state and may call finish; a later tick
 * restarts the lap, after a 90-frame pause when there is a window. With a scene, draw turns
 * wall-clock time into 60 fixed steps per second and feeds them the keys gathered by key, running
 * the AI screen, a practice or the tab menu. Without a scene, botKeys steers the red player, and
 * the Random seeded in the constructor drives the shooter and station throws.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.geom.Point2D;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;

import java.util.Random;

/**
 * El juego de uno solo: las prácticas (una jugada preparada, los circuitos, el tirador y los
 * tiros desde el punto) y, en la ventana, la pantalla de entrenamiento que las muestra en cartas,
 * las arranca y dibuja la cancha. La pestaña de la IA la maneja {@link AiScreen}.
 *
 * <p>Sin ventana (scene null) corre solo: los rojos de la práctica los maneja el programa y cada
 * vuelta que termina (outcome) arranca otra en el cuadro siguiente.
 */
final class Match {

    /**
     * IA makes tick return at once, because the AI tab runs its own match through AiScreen.
     */
    enum Mode { IA, JUGADA, CIRCUITO, TIRADOR }

    /** Cómo terminó una vuelta. */
    enum Outcome { GOL, ATAJADA, TIEMPO }

    /**
     * NADA keeps this screen and VOLVER leaves the training screen; IA is what
     * AiScreen.drawLevelSelector returns to ask for an AI game to start.
     */
    enum ScreenResult { NADA, IA, VOLVER }

    static final Color TEXT_LIGHT = new Color(232, 241, 255);
    static final Color TEXT_DIM = new Color(150, 170, 205);
    static final Color ACCENT = new Color(0x38B6FF);
    static final Color ACCENT_PICK = new Color(0x0B1A33);
    static final Color ACCENT_ON = new Color(0x7CE3A1);
    static final Color ACCENT_PLAY = new Color(0xFFD166);
    /** Paletas de botón: quieto, puntero encima, apretado. */
    static final Color[] BUTTON_SELECTED = {new Color(0x38B6FF), new Color(0x5CC4FF), new Color(0x2A9BE0)};
    static final Color[] BUTTON_IDLE = {new Color(0x16254A), new Color(0x1D3D6B), new Color(0x12203F)};
    static final Color[] BUTTON_MAIN = {new Color(0x1C5BD6), new Color(0x2A6FF0), new Color(0x174BB0)};
    static final Color[] BUTTON_PLAY = {new Color(0x1E9E5A), new Color(0x27B86A), new Color(0x18804A)};
    static final Color[] BUTTON_DANGER = {new Color(0xB8323A), new Color(0xD33C45), new Color(0x962830)};

    /** Los niveles del tirador; el 0 son los tiros desde el punto. */
    static final String[] SHOOTER_LEVELS = {"Tiros desde el punto", "Tirador 1", "Tirador 2", "Tirador 3", "Tirador 4"};

    /**
     * The index order matters: 0 is the AI tab with its level selector, 1 circuits, 2 plays and 3
     * the shooter. drawCards branches on these indices, and the lowercased names become part of
     * the widget labels.
     */
    private static final String[] TABS = {"IA", "CIRCUITOS", "JUGADAS", "TIRADOR"};

    /** El lanzador del tirador (o, en los tiros, de dónde arranca el que patea). */
    static final class Shooter {
        /**
         * Set by restartLap: on level 0 it sits 80 units behind the ball; on other levels it is
         * the launcher spot that snapshot draws as a disc.
         */
        final Point2D.DoublePoint position = new Point2D.DoublePoint();
        /**
         * attempts and goals count the current series across laps; restartLap zeroes both once
         * attempts reaches attemptsPerSeries.
         */
        int attempts;
        int goals;
    }

    final Scene scene;
    final SoundEngine sound;
    final long seed;
    private final Random random;
    String hostName;
    String playerName;
    /** Los ajustes del menú que toma la vista del partido (el clima, la cancha...), como la sala. */
    Settings settings;
    /** El jugador que sigue el marcador y el rival que muestra. */
    Player hudPlayer;
    Player hudOpponent;
    MatchState state;
    private Stadium stadium;
    Mode mode;
    Outcome outcome;
    /**
     * formationId, circuitIndex and shooterLevel are set from the clicked card before setMode,
     * which reads them to pick what to build.
     */
    int formationId = 1;
    int circuitIndex = 1;
    int shooterLevel;
    /** Sin pausas entre vueltas (para grabar sin ventana). */
    boolean quickMode;
    /** Dibuja encima de la cancha las flechas de la jugada. */
    boolean useFormation;
    Formation formation;
    Formation.PlayState playState;
    Shooter shooter;
    /** Las cartas del carrusel: {x, y, ancho, alto} de cada una. */
    double[][] layout;

    private Player person;
    /**
     * Starts as an empty array rather than null, so touchedBy loops over nothing and setMode
     * leaves hudOpponent null for modes without blues.
     */
    private Player[] blues = new Player[0];
    private int laps;
    private int goals;
    private int lapTicks;
    /**
     * Frames the outcome banner has been shown; tick restarts the lap when it reaches 90.
     */
    private int outcomeTicks;
    /**
     * lastPhase and lastScore hold the previous frame's phase and red goal count, so tick can spot
     * the single frame a goal starts and tell whether red scored it.
     */
    private int lastPhase;
    private int lastScore;
    /** En el tirador, la persona ya le pegó a la pelota de esta vuelta. */
    private boolean struck;
    /**
     * Ratios of the stadium's field scale to Formation's reference size; formation coordinates are
     * multiplied by them before use.
     */
    private double sx = 1, sy = 1;

    // El circuito.
    private Circuit circuit;
    private int routeIndex;
    /**
     * Index of the shooting station in progress, or -1 while the ball is on the route.
     */
    private int station = -1;
    /**
     * Balls thrown so far at the current station; stationStep ends the station at 5.
     */
    private int stationThrown;
    private int stationHits;
    /**
     * Frames since the last throw or retrieval: it serves as the 60-frame wait before a throw and
     * as the time limit for a ball in flight.
     */
    private int stationTimer;
    /**
     * Index into state.physics.bodies of the station ball in flight, or -1 when none is.
     */
    private int thrownBall = -1;
    /**
     * Circuit score: 100 per passed route item, 150 per ball on the rack, plus a time bonus for
     * the final goal.
     */
    private int points;

    // La ventana.
    private final AiScreen ai;
    FieldRenderer renderer;
    private final LayoutSettings touch;
    private int tab;
    private boolean inAi;
    private boolean inPractice;
    /**
     * Bit mask built by key: 1 up, 2 down, 4 left, 8 right, 16 kick.
     */
    private int keys;
    /**
     * Set when Esc is pressed and read once by the next draw, which clears it.
     */
    private boolean escape;
    /**
     * Zero means there is no previous frame yet, so the first draw runs no steps.
     */
    private long lastNanos;
    /**
     * Fractional steps carried between frames; it is also passed to the renderer when drawing the
     * match.
     */
    private double pending;

    Match(Scene scene, SoundEngine sound, long seed) {
        this.scene = scene;
        this.sound = sound;
        this.seed = seed;
        this.random = new Random(seed);
        this.ai = new AiScreen(this);
        // The touch layout exists only with a window, and drawTouch uses it, so drawTouch must not
        // run without a scene.
        this.touch = scene != null ? new LayoutSettings() : null;
    }

    /**
     * Rounds to the nearest int; for example 150 * 1.1 = 165.0 gives 165, and 12.5 gives 13.
     */
    static int scaled(double value) {
        return (int) Math.round(value);
    }

    // ── Las prácticas ───────────────────────────────────────────────────────────────────

    /** Arranca el modo en la cancha dada. */
    void setMode(Mode mode, Stadium stadium) {
        this.mode = mode;
        this.stadium = stadium;
        outcome = null;
        laps = goals = points = 0;
        // fieldScale gives two numbers that are used as the x and y size of the field.
        double[] scale = MatchSimulator.MatchEngine.fieldScale(stadium);
        sx = scale[0] / Formation.REF_X;
        sy = scale[1] / Formation.REF_Y;
        state = new MatchState();
        state.goalLimit = 0;
        state.timeLimitMinutes = 0;
        person = null;
        playState = null;
        formation = null;
        shooter = null;
        circuit = null;
        station = thrownBall = -1;
        blues = new Player[0];
        if (mode == Mode.JUGADA) {
            formation = Formation.forLevel(formationId);
            // Seven a side: restartLap places exactly seven of each from these arrays, so the
            // counts must match.
            Player[] red = team(Team.ROJO, 7), blue = team(Team.AZUL, 7);
            state.restart(stadium);
            playState = new Formation.PlayState(formation, red, blue);
            blues = blue;
            if (scene != null) {
                // The person takes the red who makes the last action, the final shot, so the
                // scripted passes lead up to that shot. Without a window person stays null and
                // tick sets no keys for anyone.
                Formation.PlayAction last = formation.actions.get(formation.actions.size() - 1);
                person = red[last.from];
                playState.person = person;
            }
        } else if (mode == Mode.CIRCUITO) {
            circuit = Circuit.get(circuitIndex);
            Player[] red = team(Team.ROJO, 1);
            // One keeper plus one blue per defender block: driveDefenders uses blues[0] as the
            // keeper and blues[d + 1] for block d.
            blues = team(Team.AZUL, 1 + circuit.defenders.length);
            state.restart(stadium);
            person = red[0];
        } else if (mode == Mode.TIRADOR) {
            shooter = new Shooter();
            Player[] red = team(Team.ROJO, 1);
            blues = team(Team.AZUL, 1);
            state.restart(stadium);
            person = red[0];
        }
        hudPlayer = person;
        hudOpponent = blues.length > 0 ? blues[0] : null;
        // Every ball touch goes to kicked, which plays the kick sound, marks struck for the person
        // and reports red touches to the PlayState.
        state.listener = new MatchState.MatchListener() {
            @Override
            public void onTouch(Player player) {
                kicked(player);
            }
        };
        // Must come after the teams, the PlayState and the listener exist, because restartLap
        // reads person, blues and playState.
        restartLap();
    }

    private Player[] team(Team side, int count) {
        Player[] out = new Player[count];
        for (int i = 0; i < count; i++) {
            // Only a lone red player gets a name, playerName or "Vos"; the seven-player teams of a
            // play get empty names.
            String name = side == Team.ROJO && i == 0 && count == 1 ? (playerName != null ? playerName : "Vos") : "";
            out[i] = new Player(name, side);
            out[i].tag = String.valueOf(i + 1);
            // Reds get ids 1 to count and blues 11 onward; a seven-a-side play has reds 1–7 and
            // blues 11–17.
            out[i].id = (side == Team.ROJO ? 0 : 10) + i + 1;
            state.players.add(out[i]);
        }
        return out;
    }

    private void kicked(Player p) {
        if (sound != null) sound.playEvent(SoundEngine.KICK);
        // struck lets the level-0 shootout end the lap once the ball stops after the person's own
        // kick.
        if (p == person) struck = true;
        if (playState != null && p.team == Team.ROJO) playState.kicked(p);
    }

    /** Todo en su lugar para otra vuelta. */
    private void restartLap() {
        lapTicks = 0;
        struck = false;
        outcomeTicks = 0;
        PhysicsBody ball = state.getBall();
        if (mode == Mode.JUGADA) {
            // Rewinds the play to its first action; sinceShot at -1 stays well below the 200-frame
            // limit tick checks.
            playState.index = 0;
            playState.progress = 0;
            playState.sinceShot = -1;
            playState.passed = false;
            for (int i = 0; i < 7; i++) {
                put(playState.redPlayers[i].body, formation.points[i][0] * sx, formation.points[i][1] * sy);
                put(playState.bluePlayers[i].body, formation.defenders[i][0] * sx, formation.defenders[i][1] * sy);
            }
            // El arquero (que no se mueve) quedó tirado al otro palo.
            Formation.PlayAction last = formation.actions.get(formation.actions.size() - 1);
            // Replaces the keeper spot set by the loop: y is 80 reference units on the side
            // opposite the last action's y, scaled by sy. A last shot at y = +50 puts the keeper
            // at -80 * sy; with y = 0, signum gives 0 and the keeper stands centred.
            put(playState.bluePlayers[0].body, formation.defenders[0][0] * sx, -Math.signum(last.y) * 80 * sy);
            double[] from = formation.points[formation.actions.get(0).from];
            // The ball starts 24 units ahead in x of the player who makes the first action.
            put(ball, from[0] * sx + 24, from[1] * sy);
        } else if (mode == Mode.CIRCUITO) {
            // A station ball left in flight by the previous lap loses its collision group and mask
            // and goes back to the shooter spot, before station and thrownBall are reset below.
            if (thrownBall >= 0 && station >= 0) {
                PhysicsBody b = state.physics.bodies.get(thrownBall);
                b.cGroup = 0;
                b.cMask = 0;
                put(b, circuit.stations[station].shooterX, circuit.stations[station].shooterY);
            }
            routeIndex = 0;
            station = -1;
            thrownBall = -1;
            put(ball, Circuit.BALL_START_X, Circuit.BALL_START_Y);
            put(person.body, Circuit.RED_SPAWN_X, 0);
            // The keeper stands 70 units in front of BLUE_POST_X, and each defender starts at its
            // block's defenderX and spanEnd.
            put(blues[0].body, Circuit.BLUE_POST_X - 70, 0);
            for (int d = 0; d < circuit.defenders.length; d++) {
                put(blues[d + 1].body, circuit.defenders[d].defenderX, circuit.defenders[d].spanEnd);
            }
        } else if (mode == Mode.TIRADOR) {
            double L = goalLine();
            // Starts a new series once the last one is full: 5 shots on level 0, 10 on the others.
            if (shooter.attempts >= attemptsPerSeries()) shooter.attempts = shooter.goals = 0;
            // The keeper starts 25 units in front of the goal line on the centre.
            put(blues[0].body, L - 25, 0);
            if (shooterLevel == 0) {
                // Level 0: ball at 65% of the goal line distance and the person 80 units behind
                // it, both on the centre line.
                shooter.position.setLocation(0.65 * L - 80, 0);
                put(ball, 0.65 * L, 0);
                put(person.body, shooter.position.x, 0);
            } else {
                // The launcher alternates sides: even attempts at +0.8 of the field width, odd
                // ones at -0.8. The ball starts 40 units from it toward the centre, and the person
                // waits at 15% of L.
                double side = shooter.attempts % 2 == 0 ? 1 : -1;
                shooter.position.setLocation(0.55 * L, side * 0.8 * fieldWidth());
                put(person.body, 0.15 * L, 0);
                put(ball, shooter.position.x, shooter.position.y - side * 40);
                // The throw aims near 30% of L on the centre line with Gaussian spread (sd 12 in
                // x, 20 in y). Speed grows with distance and level, capped at 5.5; for d = 300 on
                // level 2 it is 0.012 * 300 + 1.2 = 4.8.
                double tx = 0.3 * L + random.nextGaussian() * 12, ty = random.nextGaussian() * 20;
                double dx = tx - ball.x, dy = ty - ball.y, d = Math.hypot(dx, dy);
                double speed = Math.min(5.5, 0.012 * d + 0.6 * shooterLevel);
                ball.vx = dx / d * speed;
                ball.vy = dy / d * speed;
            }
        }
        // Forces the play phase so a goal phase left from the previous lap is not carried over;
        // the sync below stops the reset from reading as a new goal.
        state.phase = MatchState.STAGE_PLAY;
        lastPhase = state.phase;
        lastScore = state.redGoals;
    }

    private int attemptsPerSeries() {
        return shooterLevel == 0 ? 5 : 10;
    }

    private static void put(PhysicsBody b, double x, double y) {
        if (b == null) return;
        b.x = x;
        b.y = y;
        b.vx = b.vy = 0;
    }

    private double goalLine() {
        double line = MatchSimulator.MatchEngine.fieldScale(stadium)[0];
        // The loop keeps the |x| of the last goal in the list; with no goals, the field scale x is
        // used.
        for (PlayerState g : stadium.goals) line = Math.abs(g.x);
        return line;
    }

    private double goalHalf() {
        double half = 80;
        // Same pattern: half of |velocityY - y| of the last goal, or 80 when the stadium has no
        // goals.
        for (PlayerState g : stadium.goals) half = Math.abs(g.velocityY - g.y) / 2;
        return half;
    }

    private double fieldWidth() {
        return MatchSimulator.MatchEngine.fieldScale(stadium)[1];
    }

    /** Un cuadro de la práctica, con las teclas de la persona. */
    void tick(int keys) {
        if (state == null || mode == Mode.IA) return;
        if (outcome != null) {
            // With a window the outcome shows for 90 frames (1.5 s at 60 steps) before the lap
            // restarts; headless or in quickMode it restarts on the next frame.
            if (!quickMode && scene != null && ++outcomeTicks < 90) return;
            outcome = null;
            restartLap();
        }
        lapTicks++;
        PhysicsBody ball = state.getBall();
        if (person != null && person.body != null) {
            // With a window the person gets the passed keys; headless, botKeys decides and kickBit
            // adjusts the kick bit.
            person.setFlags(scene != null ? keys : MatchSimulator.kickBit(person, botKeys()));
        }
        if (mode == Mode.JUGADA) {
            playState.drive(state, sx, sy, goalLine());
        } else if (mode == Mode.CIRCUITO) {
            driveDefenders(ball);
        } else if (mode == Mode.TIRADOR) {
            driveKeeper(ball);
        }
        state.step();
        // scored is true only on the frame the phase enters STAGE_GOAL, so each goal counts once.
        // redScored also needs redGoals to have grown, so a goal in red's net is scored but not
        // redScored.
        boolean scored = state.phase == MatchState.STAGE_GOAL && lastPhase != MatchState.STAGE_GOAL;
        boolean redScored = scored && state.redGoals > lastScore;
        lastPhase = state.phase;
        lastScore = state.redGoals;
        if (scored && sound != null) sound.playEvent(SoundEngine.GOAL);
        if (redScored && sound != null) sound.playCrowdGoal();
        if (mode == Mode.JUGADA) {
            if (redScored) finish(Outcome.GOL);
            else if (scored || touchedBy(blues, ball) || playState.sinceShot > 200 || playState.stalled()) finish(Outcome.ATAJADA);
            else if (lapTicks > 1500) finish(Outcome.TIEMPO);
        } else if (mode == Mode.CIRCUITO) {
            circuitStep(ball, redScored);
        } else if (mode == Mode.TIRADOR) {
            // The lap ends on any goal, a blue touch, 600 frames, the ball crossing to x < 0, or,
            // after 30 frames, the ball slowing below 0.05. The last check applies once the person
            // has kicked on level 0, or on any thrown level.
            boolean done = redScored || scored || touchedBy(blues, ball) || lapTicks > 600
                    || (struck || shooterLevel > 0) && lapTicks > 30 && Math.hypot(ball.vx, ball.vy) < 0.05 || ball.x < 0;
            if (done) {
                shooter.attempts++;
                if (redScored) shooter.goals++;
                // Every ending other than a red goal, including the 600-frame limit, is recorded
                // as a save.
                finish(redScored ? Outcome.GOL : Outcome.ATAJADA);
            }
        }
    }

    private void finish(Outcome how) {
        outcome = how;
        // laps and goals feed the play's HUD line.
        laps++;
        if (how == Outcome.GOL) goals++;
        // Que MatchState no haga el saque por su cuenta: la vuelta nueva la arma restartLap.
        state.phase = MatchState.STAGE_PLAY;
    }

    private static boolean touchedBy(Player[] group, PhysicsBody ball) {
        for (Player p : group) if (Formation.PlayState.touching(p.body, ball)) return true;
        return false;
    }

    /** Sin persona, el rojo de la práctica lo maneja el programa. */
    private int botKeys() {
        PhysicsBody me = person.body, ball = state.getBall();
        double L = goalLine();
        if (mode == Mode.CIRCUITO) {
            if (station >= 0) {
                Circuit.ShootingStation sc = circuit.stations[station];
                // At a station before a throw, the bot walks to the station's rect centre at speed
                // 2.0. After a throw it chases the thrown ball and kicks it toward the hoop for
                // this throw; the index wraps with RACK_SIZE.
                if (thrownBall < 0) return NavSteering.clampedSide(me, sc.rectX, sc.rectY, 2.0);
                PhysicsBody b = state.physics.bodies.get(thrownBall);
                double hx = sc.rackXs[stationThrown % Circuit.RACK_SIZE], hy = sc.hoopY + sc.direction * 20;
                return chaseBall(me, b, hx, hy);
            }
            double[] t = routeTarget();
            // Off a station it dribbles the main ball toward the route target; when no target is
            // left, it falls through to the shot below.
            if (t != null) return NavSteering.dribbleTowards(state, me, t[0], t[1], 2.2);
        }
        // Al palo donde el arquero deja más lugar.
        PhysicsBody keeper = blues[0].body;
        // Aims at 75% of the goal half on the side away from the keeper: with the keeper at y > 0,
        // the target y is negative.
        double side = keeper.y > 0 ? -1 : 1;
        return NavSteering.chooseCourse(state, me, L, side * 0.75 * goalHalf(), true, Double.NaN, 0);
    }

    /** Va a la pelota b (no la de la práctica) y la patea hacia (tx, ty). */
    private int chaseBall(PhysicsBody me, PhysicsBody b, double tx, double ty) {
        // chooseCourse steers toward body 0, so the other ball's position and speed are copied
        // into body 0 for the call and the originals restored afterward. Skipping the restore
        // would move the main ball.
        PhysicsBody main = state.physics.bodies.get(0);
        double x = main.x, y = main.y, vx = main.vx, vy = main.vy;
        main.x = b.x;
        main.y = b.y;
        main.vx = b.vx;
        main.vy = b.vy;
        int k = NavSteering.chooseCourse(state, me, tx, ty, true, Double.NaN, 0);
        main.x = x;
        main.y = y;
        main.vx = vx;
        main.vy = vy;
        return k;
    }

    // ── El circuito ─────────────────────────────────────────────────────────────────────

    /** A dónde tiene que llevar la pelota ahora; null cuando solo falta el gol. */
    private double[] routeTarget() {
        // Once every route item is passed, only the goal remains, and callers treat null as that
        // case.
        if (routeIndex >= circuit.routeOrder.length) return null;
        int[] item = circuit.routeOrder[routeIndex];
        if (item[0] == Circuit.ROUTE_GUIDE) {
            double[] g = circuit.guideCones[item[1]];
            // A guide cone's target lies 40 units past the cone, on the side given by the sign of
            // g[2].
            return new double[]{g[0], g[1] + g[2] * 40};
        }
        return circuit.segmentEndpoints(routeIndex);
    }

    private void circuitStep(PhysicsBody ball, boolean redScored) {
        // timeLimit is in seconds; times 60 gives frames.
        if (lapTicks > circuit.timeLimit * 60) {
            finish(Outcome.TIEMPO);
            return;
        }
        if (state.phase == MatchState.STAGE_GOAL) {
            if (redScored && routeIndex >= circuit.routeOrder.length) {
                // Bonus of remaining frames divided by 6: with a 60 s limit, finishing at frame
                // 1800 adds (3600 - 1800) / 6 = 300 points.
                points += Math.max(0, circuit.timeLimit * 60 - lapTicks) / 6;
                finish(Outcome.GOL);
                return;
            }
            // Un gol antes de terminar el recorrido no vale: la pelota vuelve al último paso.
            state.phase = MatchState.STAGE_PLAY;
            // The ball goes back to the endpoint of the previous route item, or to the start x on
            // the centre line if none is passed.
            double[] back = routeIndex > 0 ? circuit.segmentEndpoints(routeIndex - 1) : new double[]{Circuit.BALL_START_X, 0};
            put(ball, back[0], back[1]);
            return;
        }
        // While a station runs, route checks pause until its five throws are done.
        if (station >= 0) {
            stationStep();
            return;
        }
        if (routeIndex >= circuit.routeOrder.length) return;
        int[] item = circuit.routeOrder[routeIndex];
        if (item[0] == Circuit.ROUTE_DOOR) {
            double[] d = circuit.doors[item[1]];
            // A door counts when the ball is inside the square of half-side DOOR_HALF around it.
            if (Math.abs(ball.x - d[0]) <= Circuit.DOOR_HALF && Math.abs(ball.y - d[1]) <= Circuit.DOOR_HALF) passed();
        } else if (item[0] == Circuit.ROUTE_GUIDE) {
            double[] g = circuit.guideCones[item[1]];
            // A guide counts once the ball is at or past the cone's x and on the side the sign of
            // g[2] gives.
            if (ball.x >= g[0] && (ball.y - g[1]) * g[2] > 0) passed();
        } else {
            Circuit.ShootingStation sc = circuit.stations[item[1]];
            // Entering the station square starts the station with zeroed counters.
            if (sc.inSquare(ball.x, ball.y)) {
                station = item[1];
                stationThrown = 0;
                stationTimer = 0;
                thrownBall = -1;
                // La pelota del recorrido espera al costado mientras dura la estación.
                put(ball, sc.waitingX, sc.waitingY);
            }
        }
    }

    private void passed() {
        routeIndex++;
        points += 100;
        if (sound != null) sound.playEvent(SoundEngine.HIGHLIGHT);
    }

    /** La estación: el lanzador tira cinco pelotas, de a una; las que entran en un arquito suman. */
    private void stationStep() {
        Circuit.ShootingStation sc = circuit.stations[station];
        stationTimer++;
        // With a ball in flight: check for a hit, then retire the ball after a hit, after 300
        // frames, or when it slows below 0.05 after 40 frames.
        if (thrownBall >= 0) {
            PhysicsBody b = state.physics.bodies.get(thrownBall);
            boolean in = sc.isOnRack(b.x, b.y);
            if (in) {
                stationHits++;
                points += 150;
                if (sound != null) sound.playEvent(SoundEngine.GOAL);
            }
            if (in || stationTimer > 300 || stationTimer > 40 && Math.hypot(b.vx, b.vy) < 0.05) {
                // A zero group and mask take the ball out of play until stationStep throws it
                // again.
                b.cGroup = 0;
                b.cMask = 0;
                put(b, sc.shooterX, sc.shooterY);
                thrownBall = -1;
                stationTimer = 0;
                stationThrown++;
            }
            return;
        }
        // After five throws the station counts as a passed route item and worth 100 points.
        if (stationThrown >= 5) {
            station = -1;
            passed();
            return;
        }
        // Each throw waits 60 frames after the previous one.
        if (stationTimer < 60) return;
        // Station balls are consecutive bodies from rackStart, so throw n uses body rackStart + n.
        thrownBall = sc.rackStart + stationThrown;
        PhysicsBody b = state.physics.bodies.get(thrownBall);
        b.cGroup = MaskUtil.BALL_LAYER | MaskUtil.KICK_LAYER;
        b.cMask = MaskUtil.DEFAULT_MASK;
        // Aim is Gaussian around the rect centre (sd 40 in x, 20 in y). The ball starts
        // SHOOTER_BALL_RADIUS + 8 from the shooter along that line at speed 3.2, and Math.max
        // keeps d at least 1.
        double tx = sc.rectX + random.nextGaussian() * 40, ty = sc.rectY + random.nextGaussian() * 20;
        double dx = tx - sc.shooterX, dy = ty - sc.shooterY, d = Math.max(1, Math.hypot(dx, dy));
        put(b, sc.shooterX + dx / d * (Circuit.SHOOTER_BALL_RADIUS + 8), sc.shooterY + dy / d * (Circuit.SHOOTER_BALL_RADIUS + 8));
        b.vx = dx / d * 3.2;
        b.vy = dy / d * 3.2;
        stationTimer = 0;
    }

    /** Los defensores de cada bloque van a la pelota cuando entra en su bloque; el arquero cuida el arco. */
    private void driveDefenders(PhysicsBody ball) {
        PhysicsBody keeper = blues[0].body;
        // The keeper follows half the ball's y, kept 15 units inside the goal mouth; with the ball
        // at y = 100 and a mouth of 90, ky = min(75, 50) = 50.
        double ky = Math.max(-Circuit.GOAL_MOUTH_Y + 15, Math.min(Circuit.GOAL_MOUTH_Y - 15, ball.y * 0.5));
        blues[0].setFlags(NavSteering.clampedSide(keeper, Circuit.BLUE_POST_X - 70, ky, 1.6));
        for (int d = 0; d < circuit.defenders.length; d++) {
            Circuit.DefenderBlock block = circuit.defenders[d];
            Player p = blues[d + 1];
            int k;
            // A defender charges toward FIELD_MIN_X at the ball's y only while no station runs and
            // the ball is inside its x block; otherwise it returns to its post.
            if (station < 0 && ball.x > block.minX && ball.x < block.maxX) {
                k = NavSteering.chooseCourse(state, p.body, Circuit.FIELD_MIN_X, ball.y, true, Double.NaN, 0);
            } else {
                k = NavSteering.clampedSide(p.body, block.defenderX, block.spanEnd, 1.8);
            }
            p.setFlags(MatchSimulator.kickBit(p, k));
        }
    }

    /** El arquero del tirador se mueve hacia donde va a cruzar la pelota; ataja mejor con el nivel. */
    private void driveKeeper(PhysicsBody ball) {
        PhysicsBody keeper = blues[0].body;
        double L = goalLine(), half = goalHalf();
        double cross = ball.y;
        // When the ball moves toward the goal faster than 0.3, the keeper predicts its y at the
        // line: at x = 100, y = 0, vx = 2, vy = 1 with L = 300, cross = 100.
        if (ball.vx > 0.3) cross = ball.y + ball.vy * (L - ball.x) / ball.vx;
        double ty = Math.max(-half + 12, Math.min(half - 12, cross));
        // The keeper's speed grows with the level: 1.05 on level 1, 2.1 on level 4.
        double speed = 0.7 + 0.35 * shooterLevel;
        blues[0].setFlags(NavSteering.clampedSide(keeper, L - 25, ty, speed));
    }

    /**
     * Lo que la práctica dibuja encima de la cancha (en metros de la cancha): las flechas de la
     * jugada, el paso del circuito que toca o el lugar donde llega la pelota del tirador.
     */
    void snapshot(CanvasGraphics g) {
        if (state == null) return;
        g.setStroke(new DashedStroke(3f, 0, 1, 10f, new float[]{12f, 10f}, 0f));
        if (mode == Mode.JUGADA && formation != null && (useFormation || playState != null)) {
            g.setColor(new Color(255, 209, 102, 200));
            // useFormation draws every arrow from the start; otherwise only the actions not yet
            // made are drawn.
            int from = useFormation ? 0 : playState.index;
            for (int i = from; i < formation.actions.size(); i++) {
                Formation.PlayAction a = formation.actions.get(i);
                // Each arrow starts where the previous action ended; the first one starts at its
                // passer's spot.
                double[] p = i == 0 ? formation.points[a.from] : new double[]{formation.actions.get(i - 1).x, formation.actions.get(i - 1).y};
                g.drawLine(scaled(p[0] * sx), scaled(p[1] * sy), scaled(a.x * sx), scaled(a.y * sy));
            }
        } else if (mode == Mode.CIRCUITO && circuit != null) {
            // The circle marks the station centre during a station, otherwise the next route
            // target; nothing is drawn once only the goal remains.
            double[] t = station >= 0 ? new double[]{circuit.stations[station].rectX, circuit.stations[station].rectY} : routeTarget();
            if (t != null) {
                g.setColor(new Color(0, 230, 118, 200));
                g.drawOval(scaled(t[0] - 50), scaled(t[1] - 50), 100, 100);
            }
        } else if (mode == Mode.TIRADOR && shooter != null && shooterLevel > 0) {
            g.setColor(new Color(255, 255, 255, 150));
            double L = goalLine();
            // A circle at the throw's aim area near 30% of L, and a filled disc at the launcher.
            g.drawOval(scaled(0.3 * L - 30), -30, 60, 60);
            int r = scaled(Circuit.SHOOTER_BALL_RADIUS);
            g.setColor(new Color(0x3B4A63));
            g.fillOval(scaled(shooter.position.x) - r, scaled(shooter.position.y) - r, 2 * r, 2 * r);
        }
    }

    // ── La pantalla de entrenamiento ─────────────────────────────────────────────────────

    /** Una tecla de la ventana: las flechas (o WASD) corren, la X o el espacio patean, Esc vuelve. */
    void key(int code, boolean down) {
        int bit = switch (code) {
            case KeyEvent2.VK_UP, KeyEvent2.VK_W -> 1;
            case KeyEvent2.VK_DOWN, KeyEvent2.VK_S -> 2;
            case KeyEvent2.VK_LEFT, KeyEvent2.VK_A -> 4;
            case KeyEvent2.VK_RIGHT, KeyEvent2.VK_D -> 8;
            case KeyEvent2.VK_X, KeyEvent2.VK_SPACE, KeyEvent2.VK_CONTROL -> 16;
            default -> 0;
        };
        // Movement and kick bits are set on press and cleared on release; Esc and Enter map to 0
        // and leave the mask untouched.
        keys = down ? keys | bit : keys & ~bit;
        if (!down) return;
        if (code == KeyEvent2.VK_ESCAPE) escape = true;
        // Only in the menu's AI tab: Enter asks AiScreen to switch and the arrows move the level
        // selection, besides setting movement bits.
        if (!inAi && !inPractice && tab == 0) {
            if (code == KeyEvent2.VK_ENTER) ai.pendingSwitch = true;
            if (code == KeyEvent2.VK_LEFT) ai.moveSelection(-1);
            if (code == KeyEvent2.VK_RIGHT) ai.moveSelection(1);
        }
        // El partido de la IA arranca parado: lo larga la primera tecla.
        if (inAi && ai.match != null && !ai.match.running && code != KeyEvent2.VK_ESCAPE) ai.match.running = true;
    }

    /** Lo que aprietan la persona: teclado y controles táctiles. */
    private int personKeys() {
        return keys | (TouchSupport.ENABLED ? TouchSupport.inputMask() : 0);
    }

    boolean isOverlayOpen() {
        return scene != null && scene.overlayVisible;
    }

    /**
     * Un cuadro de la pantalla de entrenamiento, de w × h: corre lo que haga falta a 60 pasos por
     * segundo y dibuja. VOLVER es que la persona salió.
     */
    ScreenResult draw(CanvasGraphics g, int w, int h) {
        long now = System.nanoTime();
        // dt is capped at 0.25 s, so a stall runs at most 15 steps. A 50 ms frame gives 3 steps; a
        // 20 ms frame gives 1.2, so one step with 0.2 carried over.
        double dt = lastNanos == 0 ? 0 : Math.min(0.25, (now - lastNanos) / 1e9);
        lastNanos = now;
        pending += dt * 60;
        int steps = (int) pending;
        pending -= steps;
        // The smaller of w/1280 and h/720, at least 0.6, times 1.1; at 1920 × 1080 that is 1.5 *
        // 1.1 = 1.65.
        double ui = Math.max(0.6, Math.min(w / 1280.0, h / 720.0)) * 1.1;
        Scene.prepare(g);
        ScreenResult result = ScreenResult.NADA;
        // Esc is consumed this frame, whichever branch runs.
        boolean back = escape;
        escape = false;
        if (inAi) {
            // Stepping stops if the AI match disappears in the middle of the loop.
            for (int i = 0; i < steps && ai.match != null; i++) ai.tick(personKeys());
            if (ai.match != null) drawField(g, w, h, ai.match.match);
            drawTouch(g, w, h);
            if (ai.drawScoreboard(g, w, h, ui, false) == ScreenResult.VOLVER || back) {
                ai.reset();
                inAi = false;
            } else if (ai.match != null && !ai.match.running) {
                banner(g, w, h, ui, "Tocá una tecla o la cancha para arrancar", ACCENT);
                if (scene.mouseClicked) ai.match.running = true;
            }
            // Leaving the AI game returns to the menu, so result stays NADA here.
            return result;
        }
        if (inPractice) {
            for (int i = 0; i < steps; i++) tick(personKeys());
            drawField(g, w, h, state);
            drawTouch(g, w, h);
            if (drawPracticeHud(g, w, h, ui) || back) inPractice = false;
            return result;
        }
        // El menú: pestañas arriba y las cartas de la pestaña.
        g.setColor(new Color(7, 14, 32));
        g.fillRect(0, 0, w, h);
        TextFont tabFont = scene.font(4, 13 * ui);
        int tabW = scaled(150 * ui), tabH = scaled(38 * ui), tabY = scaled(16 * ui);
        // Centres the tab row, counting the 8 * ui gaps between tabs.
        int tabsX = (w - TABS.length * tabW - (TABS.length - 1) * scaled(8 * ui)) / 2;
        for (int i = 0; i < TABS.length; i++) {
            int x = tabsX + i * (tabW + scaled(8 * ui));
            if (scene.button(g, x, tabY, tabW, tabH, true, i == tab ? BUTTON_SELECTED : BUTTON_IDLE, "entrenamiento:pestana:" + TABS[i].toLowerCase())) tab = i;
            g.setColor(i == tab ? ACCENT_PICK : TEXT_LIGHT);
            scene.drawCentered(g, tabFont, TABS[i], x, tabW, Scene.centerY(g, tabFont, tabY, tabH) + scene.textOffset);
        }
        int exitW = scaled(120 * ui);
        // Esc on the menu leaves the training screen entirely.
        if (scene.button(g, scaled(16 * ui), tabY, exitW, tabH, true, BUTTON_IDLE, "entrenamiento:menu") || back) {
            result = ScreenResult.VOLVER;
        }
        g.setColor(TEXT_LIGHT);
        scene.drawCentered(g, tabFont, "‹  MENÚ", scaled(16 * ui), exitW, Scene.centerY(g, tabFont, tabY, tabH) + scene.textOffset);
        if (tab == 0) {
            if (ai.drawLevelSelector(g, w, h, ui) == ScreenResult.IA) {
                ai.startGame(MatchSimulator.EvolutionTrainer.courtFor(7));
                inAi = true;
            }
        } else {
            drawCards(g, w, h, ui);
        }
        return result;
    }

    private void drawField(CanvasGraphics g, int w, int h, MatchState match) {
        if (renderer == null) {
            renderer = new FieldRenderer();
            renderer.scene = scene;
            renderer.zoomMode = FieldRenderer.ZOOM_AUTO;
            // El marcador lo pone cada pantalla.
            renderer.skipHud = true;
            if (sound != null) renderer.weatherRenderer.onThunder = sound::playThunder;
        }
        if (settings != null) renderer.applySettings(settings);
        // A match on screen: the crowd and the weather sound.
        if (sound != null) sound.markActive();
        // The practice overlay is drawn only for this class's own state, not for the AI match.
        renderer.frameListener = match == state ? this::snapshot : null;
        renderer.drawMatch(g, w, h, match, pending);
    }

    private void drawTouch(CanvasGraphics g, int w, int h) {
        if (!TouchSupport.ENABLED) return;
        LayoutSettings.beginFrame();
        touch.renderScene(g, scene, w, h, true, false, false);
        LayoutSettings.endFrame();
    }

    private void banner(CanvasGraphics g, int w, int h, double ui, String text, Color color) {
        TextFont font = scene.font(4, 22 * ui);
        // The pill's corner radius equals its height, so its ends are fully round.
        int bw = scene.textWidth(g, font, text) + scaled(44 * ui), bh = scaled(48 * ui);
        int bx = (w - bw) / 2, by = scaled(h * 0.22);
        g.setColor(new Color(7, 23, 47, 220));
        g.fillRoundRect(bx, by, bw, bh, bh, bh);
        g.setColor(color);
        scene.drawCentered(g, font, text, bx, bw, Scene.centerY(g, font, by, bh));
        scene.label("entrenamiento:cartel", bx, by, bw, bh);
    }

    /** El marcador de la práctica y el botón para volver; true si se vuelve. */
    private boolean drawPracticeHud(CanvasGraphics g, int w, int h, double ui) {
        TextFont title = scene.font(4, 16 * ui), small = scene.font(2, 12 * ui);
        String name = switch (mode) {
            case JUGADA -> "JUGADA · " + formation.name.toUpperCase();
            case CIRCUITO -> "CIRCUITO " + circuit.number + " · " + circuit.name.toUpperCase();
            case TIRADOR -> SHOOTER_LEVELS[shooterLevel].toUpperCase();
            default -> "";
        };
        String detail = switch (mode) {
            case JUGADA -> goals + " goles en " + laps + " vueltas";
            // The step counter adds one for the final goal after the route and is capped at that
            // total; time left is in whole seconds and never goes below 0.
            case CIRCUITO -> points + " puntos  ·  paso " + Math.min(routeIndex + 1, circuit.routeOrder.length + 1) + " de "
                    + (circuit.routeOrder.length + 1) + "  ·  " + Math.max(0, circuit.timeLimit - lapTicks / 60) + " s";
            case TIRADOR -> shooter.goals + " goles de " + shooter.attempts + " (de " + attemptsPerSeries() + ")";
            default -> "";
        };
        int bw = Math.max(scene.textWidth(g, title, name), scene.textWidth(g, small, detail)) + scaled(40 * ui);
        int bh = scaled(58 * ui), bx = (w - bw) / 2, by = scaled(10 * ui);
        g.setColor(new Color(7, 23, 47, 215));
        g.fillRoundRect(bx, by, bw, bh, scaled(20 * ui), scaled(20 * ui));
        g.setColor(ACCENT_PLAY);
        scene.drawCentered(g, title, name, bx, bw, by + scaled(24 * ui));
        g.setColor(TEXT_LIGHT);
        scene.drawCentered(g, small, detail, bx, bw, by + scaled(46 * ui));
        scene.label("entrenamiento:practica:" + mode.name().toLowerCase(), bx, by, bw, bh);
        if (outcome != null) {
            banner(g, w, h, ui, outcome == Outcome.GOL ? "¡GOL!" : outcome == Outcome.TIEMPO ? "SE TERMINÓ EL TIEMPO" : "¡AFUERA!",
                    outcome == Outcome.GOL ? ACCENT_ON : ACCENT);
        }
        int exitW = scaled(132 * ui), exitH = scaled(40 * ui), exitX = scaled(16 * ui), exitY = scaled(14 * ui);
        boolean leave = scene.button(g, exitX, exitY, exitW, exitH, true, BUTTON_IDLE, "entrenamiento:salir");
        scene.tooltip("entrenamiento:salir", "Volver a las prácticas", "Esc", exitX, exitY, exitW, exitH);
        TextFont nav = scene.font(4, 14 * ui);
        g.setColor(TEXT_LIGHT);
        scene.drawCentered(g, nav, "‹  VOLVER", exitX, exitW, Scene.centerY(g, nav, exitY, exitH) + scene.textOffset);
        return leave;
    }

    /** Las cartas de los circuitos, las jugadas o el tirador, con su foto; un clic arranca la práctica. */
    private void drawCards(CanvasGraphics g, int w, int h, double ui) {
        // Card count for the current tab; tab 0 never reaches here.
        int count = tab == 1 ? Circuit.CIRCUITS.length : tab == 2 ? Formation.ALL.length : SHOOTER_LEVELS.length;
        int top = scaled(80 * ui), gap = scaled(16 * ui);
        // Se achican hasta que entran todas.
        double size = ui;
        int cardW, cardH, columns;
        // Each pass sizes the cards and then shrinks size by 7%, until the rows fit below top or
        // size drops to 0.3 or less.
        do {
            cardW = scaled(250 * size);
            cardH = scaled(215 * size);
            columns = Math.max(1, Math.min(count, (w - gap) / (cardW + gap)));
            size *= 0.93;
        } while (size > 0.3 && ((count + columns - 1) / columns) * (cardH + gap) > h - top);
        // Undoes the last shrink, so ui matches the size the final card dimensions were computed
        // with.
        ui = size / 0.93;
        int left = (w - columns * cardW - (columns - 1) * gap) / 2;
        TextFont titleFont = scene.font(4, 14 * ui), textFont = scene.font(0, 11 * ui);
        for (int i = 0; i < count; i++) {
            int x = left + (i % columns) * (cardW + gap), y = top + (i / columns) * (cardH + gap);
            // Cards below the window's bottom edge are not drawn.
            if (y > h) break;
            BitmapImage image;
            String name, text;
            if (tab == 1) {
                Circuit c = Circuit.CIRCUITS[i];
                image = ShotCache.getCircuit(c.number);
                name = c.number + " · " + c.name;
                text = c.description;
            } else if (tab == 2) {
                Formation f = Formation.ALL[i];
                image = ShotCache.getPlay(f.id);
                name = "Jugada " + f.id + " · " + f.name;
                // Actions minus one are the passes, because the last action is the shot.
                text = f.actions.size() - 1 == 0 ? "Un olé contra la banda y al arco." : (f.actions.size() - 1) + " pases y el remate: el remate lo hacés vos.";
            } else {
                image = i == 0 ? ShotCache.getShootout() : ShotCache.getShooter(i);
                name = SHOOTER_LEVELS[i];
                text = i == 0 ? "Cinco penales contra el arquero." : "El lanzador te tira diez pelotas: metelas de primera.";
            }
            boolean hover = scene.isHovered(x, y, cardW, cardH);
            drawCardFrame(g, x, y, cardW, cardH, ui, hover);
            int pad = scaled(10 * ui);
            drawImageInCard(g, image, x + pad, y + pad, cardW - 2 * pad, (cardW - 2 * pad) / 2, scaled(12 * ui), 1f);
            g.setColor(TEXT_LIGHT);
            g.setFont(titleFont);
            g.drawString(ellipsize(g, titleFont, name, cardW - 2 * pad), x + pad, y + pad + (cardW - 2 * pad) / 2 + scaled(22 * ui));
            g.setColor(TEXT_DIM);
            int ty = y + pad + (cardW - 2 * pad) / 2 + scaled(40 * ui);
            for (String line : scene.wrapLines(g, textFont, text, cardW - 2 * pad)) {
                if (ty > y + cardH - pad) break;
                g.setFont(textFont);
                g.drawString(line, x + pad, ty);
                ty += scaled(15 * ui);
            }
            String id = "entrenamiento:carta:" + TABS[tab].toLowerCase() + ":" + i;
            scene.label(id, x, y, cardW, cardH);
            // A click builds the court and starts the practice; a RuntimeException, such as one
            // from Stadium.fromJson, keeps the menu up.
            if (hover && scene.clicked(x, y, cardW, cardH)) {
                Stadium court;
                try {
                    if (tab == 1) {
                        circuitIndex = Circuit.CIRCUITS[i].number;
                        court = Stadium.fromJson(Circuit.CIRCUITS[i].toJson());
                        setMode(Mode.CIRCUITO, court);
                    } else if (tab == 2) {
                        formationId = Formation.ALL[i].id;
                        setMode(Mode.JUGADA, MatchSimulator.EvolutionTrainer.courtFor(7));
                    } else {
                        shooterLevel = i;
                        setMode(Mode.TIRADOR, MatchSimulator.EvolutionTrainer.courtFor(3));
                    }
                    inPractice = true;
                } catch (RuntimeException e) {
                    inPractice = false;
                }
            }
        }
    }

    /** Las cartas del carrusel, de a una cada step píxeles desde el centro: {x, y, ancho, alto}. */
    double[][] computeLayout(int cards, double scroll, double step, int cardW, int slot, int width, int top) {
        double[][] out = new double[cards][];
        for (int i = 0; i < cards; i++) {
            // Distance from the scroll position: each card away shrinks 13%, up to 2.5 cards
            // (32.5%). With scroll 1, card 3 has gap 2 and shrink 0.74.
            double gap = i - scroll;
            double shrink = 1.0 - Math.min(Math.abs(gap), 2.5) * 0.13;
            double cw = cardW * shrink, ch = slot * shrink;
            // The card is centred vertically in its slot and placed step pixels per card from the
            // centre.
            out[i] = new double[]{width / 2.0 + gap * step - cw / 2, top + (slot - ch) / 2, cw, ch};
        }
        return out;
    }

    /** El fondo de una carta; la elegida lleva el borde de color. */
    void drawCardFrame(CanvasGraphics g, int x, int y, int w, int h, double ui, boolean selected) {
        int r = scaled(26 * ui);
        g.setColor(new Color(12, 24, 52, 240));
        g.fillRoundRect(x, y, w, h, r, r);
        g.setColor(selected ? ACCENT : new Color(255, 255, 255, 40));
        g.setStroke(new DashedStroke((float) ((selected ? 2.4 : 1.2) * ui)));
        // Uses w - 1 and h - 1 so the stroke stays inside the filled area.
        g.drawRoundRect(x, y, w - 1, h - 1, r, r);
    }

    /** La foto dentro de la carta, con las esquinas redondeadas; sin foto todavía, un recuadro que espera. */
    void drawImageInCard(CanvasGraphics g, BitmapImage image, int x, int y, int w, int h, int radius, float alpha) {
        if (image == null) {
            g.setColor(new Color(255, 255, 255, (int) (18 * alpha)));
            g.fillRoundRect(x, y, w, h, radius, radius);
            return;
        }
        Shape oldClip = g.getClip();
        Marker oldComposite = g.getComposite();
        // The clip and composite are saved and restored, so later drawing is not clipped or faded.
        g.clip(new RoundRect.RoundRectDouble(x, y, w, h, radius, radius));
        if (alpha < 1f) g.setComposite(AlphaComposite.SRC_OVER.derive(alpha));
        g.drawImage(image, x, y, w, h, null);
        g.setComposite(oldComposite);
        g.setClip(oldClip);
    }

    /** El texto cortado con "…" para que entre en width. */
    String ellipsize(CanvasGraphics g, TextFont font, String text, int width) {
        if (scene.textWidth(g, font, text) <= width) return text;
        int end = text.length();
        while (end > 0 && scene.textWidth(g, font, text.substring(0, end) + "…") > width) end--;
        return text.substring(0, end) + "…";
    }
}
