package com.fenmenia.motor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Las jugadas preparadas: dónde arranca cada uno del rojo, la cadena de pases y el remate. Las
 * posiciones van en la cancha de referencia de 1208.75 × 600 (el rojo ataca hacia +x; el 0 es el
 * arquero) y el modo JUGADA las lleva a la cancha que toque.
 */
final class Formation {

    /** Medio largo y medio ancho de la cancha de referencia. */
    static final double REF_X = 1208.75;
    static final double REF_Y = 600.0;

    /**
     * Una acción de la jugada. kind 1 es un pase de from a to, que lo recibe en (x, y); kind 2 es
     * el remate de from hacia (x, y). Mientras dura, cada fila {actor, x, y} de targets corre a su
     * lugar.
     */
    static final class PlayAction {
        final int from;
        final int to;
        final int kind;
        final double x;
        final double y;
        final double[][] targets;

        PlayAction(int from, int to, int kind, double x, double y, double[][] targets) {
            this.from = from;
            this.to = to;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.targets = targets;
        }
    }

    private static PlayAction pass(int from, int to, double x, double y, double... runs) {
        return new PlayAction(from, to, 1, x, y, runs(runs));
    }

    private static PlayAction shot(int from, double x, double y, double... runs) {
        return new PlayAction(from, -1, 2, x, y, runs(runs));
    }

    /** Triples actor, x, y. */
    private static double[][] runs(double[] flat) {
        double[][] out = new double[flat.length / 3][];
        for (int i = 0; i < out.length; i++) out[i] = new double[]{flat[i * 3], flat[i * 3 + 1], flat[i * 3 + 2]};
        return out;
    }

    final int id;
    final String name;
    /** Lugar de arranque de los siete rojos; el 0 es el arquero. */
    final double[][] points;
    /** Dónde esperan los siete azules (los del modo JUGADA no se mueven). */
    final double[][] defenders;
    final List<PlayAction> actions;

    Formation(int id, String name, double[][] points, double[][] defenders, PlayAction... actions) {
        this.id = id;
        this.name = name;
        this.points = points;
        this.defenders = defenders;
        this.actions = Collections.unmodifiableList(Arrays.asList(actions));
    }

    private static final double[][] DEFENSA = {
            {1150, 0}, {820, -470}, {820, 470}, {420, -520}, {420, 520}, {-150, -480}, {-150, 480}};

    private static double[][] at(double... xy) {
        double[][] out = new double[7][];
        out[0] = new double[]{-1150, 0};
        for (int i = 1; i < 7; i++) out[i] = new double[]{xy[(i - 1) * 2], xy[(i - 1) * 2 + 1]};
        return out;
    }

    /** Las nueve jugadas, por número; la última, el olé, es de uno solo y no tiene pases. */
    static final Formation[] ALL = {
            new Formation(1, "pared", at(-650, -240, -650, 240, 80, 0, -250, -330, 380, 140, 420, -330), DEFENSA,
                    pass(3, 5, 380, 140, 3, 560, -40),
                    pass(5, 3, 600, -40),
                    shot(3, 1208, 45)),
            new Formation(2, "triángulo", at(-650, -240, -650, 240, 150, 60, -150, -200, 250, 320, 520, -200), DEFENSA,
                    pass(4, 3, 200, 40, 6, 600, -150),
                    pass(3, 6, 620, -150, 5, 650, 200),
                    shot(6, 1208, 45)),
            new Formation(3, "cambio de frente", at(-600, -250, -600, 250, 100, -300, 300, 300, 50, 300, 600, -120), DEFENSA,
                    pass(3, 4, 330, 290, 6, 700, 60),
                    pass(4, 6, 720, 50),
                    shot(6, 1208, -45)),
            new Formation(4, "escalera", at(-300, -250, -650, 250, 0, -100, -450, 100, 300, 150, 550, -150), DEFENSA,
                    pass(1, 3, 0, -100, 5, 330, 140),
                    pass(3, 5, 340, 130, 6, 620, -140),
                    pass(5, 6, 640, -140),
                    shot(6, 1208, 45)),
            new Formation(5, "abanico", at(-650, -240, -250, 200, 150, 0, -250, -250, 400, 280, 550, -250), DEFENSA,
                    pass(2, 4, -230, -240, 3, 200, -40),
                    pass(4, 3, 220, -40, 5, 480, 260),
                    pass(3, 5, 500, 250, 6, 700, -160),
                    pass(5, 6, 720, -150),
                    shot(6, 1208, -45)),
            new Formation(6, "toque", at(-450, -200, -450, 200, 150, 0, -150, -300, 350, 300, 550, -220), DEFENSA,
                    pass(1, 2, -430, 190, 4, -120, -280),
                    pass(2, 4, -110, -280, 3, 180, 20),
                    pass(4, 3, 190, 20, 5, 420, 290),
                    pass(3, 5, 430, 280, 6, 660, -200),
                    pass(5, 6, 680, -190),
                    shot(6, 1208, 45)),
            new Formation(7, "diagonal", at(-650, -240, -650, 240, -100, 250, 50, -300, 400, 0, 650, 250), DEFENSA,
                    pass(4, 3, -80, 240, 5, 450, 60),
                    pass(3, 5, 470, 60, 6, 760, 180),
                    pass(5, 6, 780, 170),
                    shot(6, 1208, -45)),
            new Formation(8, "contragolpe", at(-650, -240, -400, 240, -300, 0, 0, -300, 100, 300, 300, -100), DEFENSA,
                    pass(3, 4, 50, -280, 5, 320, 260),
                    pass(4, 5, 340, 250, 6, 650, -100),
                    pass(5, 6, 680, -90),
                    shot(6, 1208, 45)),
            new Formation(9, "ole", at(-650, -240, -650, 240, -200, 100, -300, -250, 650, -420, 250, 300), DEFENSA,
                    shot(5, 1208, 45)),
    };

    /** La jugada con ese número; si no hay, la primera. */
    static Formation forLevel(int level) {
        for (Formation f : ALL) if (f.id == level) return f;
        return ALL[0];
    }

    /**
     * La jugada en marcha en el modo JUGADA: quién tiene que hacer qué. progress cuenta los cuadros
     * de la acción de ahora; 0 es que todavía no arrancó.
     */
    static final class PlayState {
        final Formation formation;
        final Player[] redPlayers;
        final Player[] bluePlayers;
        int index;
        int progress;
        /** Cuadros desde el remate; -1 antes. */
        int sinceShot = -1;
        /** El pase de la acción de ahora ya salió. */
        boolean passed;
        /** El rojo que maneja la persona, o null. */
        Player person;

        PlayState(Formation formation, Player[] redPlayers, Player[] bluePlayers) {
            this.formation = formation;
            this.redPlayers = redPlayers;
            this.bluePlayers = bluePlayers;
        }

        PlayAction currentAction() {
            return index < formation.actions.size() ? formation.actions.get(index) : null;
        }

        /**
         * Les da las teclas a los rojos para la acción de ahora; sx y sy llevan la referencia a la
         * cancha y goalX es la línea del arco azul. Pasa a la siguiente cuando el que recibe toca
         * la pelota.
         */
        void drive(MatchState state, double sx, double sy, double goalX) {
            PhysicsBody ball = state.getBall();
            PlayAction a = currentAction();
            if (a != null && a.kind == 1 && passed && touching(redPlayers[a.to].body, ball)) {
                index++;
                progress = 0;
                passed = false;
                a = currentAction();
            }
            if (progress > 0) progress++;
            if (sinceShot >= 0) sinceShot++;
            for (int i = 0; i < redPlayers.length; i++) {
                Player p = redPlayers[i];
                if (p.body == null || p == person) continue;
                int keys;
                double[] go = null;
                if (a != null) {
                    for (double[] t : a.targets) if ((int) t[0] == i) go = new double[]{t[1] * sx, t[2] * sy};
                    if (a.kind == 1 && i == a.to) {
                        go = new double[]{a.x * sx, a.y * sy};
                        // Con el pase en viaje sale a cruzarse en el camino de la pelota.
                        double speed = Math.hypot(ball.vx, ball.vy);
                        if (passed && speed > 0.5) {
                            double t = ((p.body.x - ball.x) * ball.vx + (p.body.y - ball.y) * ball.vy) / (speed * speed);
                            if (t > 0) go = new double[]{ball.x + ball.vx * t, ball.y + ball.vy * t};
                        }
                    }
                }
                if (a != null && i == a.from && !passed && sinceShot < 0) {
                    if (a.kind == 1) {
                        keys = NavSteering.chooseCourse(state, p.body, a.x * sx, a.y * sy, true, Double.NaN, 0);
                        // Espera con la pelota hasta que el que recibe llega a su lugar.
                        PhysicsBody to = redPlayers[a.to].body;
                        if (to != null && redPlayers[a.to] != person && Math.hypot(to.x - a.x * sx, to.y - a.y * sy) > 60) {
                            keys &= ~NavSteering.FLAG_SPECIAL;
                        }
                    } else {
                        keys = NavSteering.chooseCourse(state, p.body, goalX, a.y * sy, true, Double.NaN, 0);
                    }
                    if (progress == 0 && Math.hypot(p.body.x - ball.x, p.body.y - ball.y) < p.body.radius + ball.radius + 30) progress = 1;
                } else if (go != null) {
                    keys = NavSteering.clampedSide(p.body, go[0], go[1], 2.6);
                } else {
                    // Los demás se quedan donde arrancaron.
                    keys = NavSteering.clampedSide(p.body, formation.points[i][0] * sx, formation.points[i][1] * sy, 1.2);
                }
                p.setFlags(MatchSimulator.kickBit(p, keys));
            }
        }

        /** El pase de la acción de ahora salió y lleva más de cuatro segundos sin que nadie lo reciba. */
        boolean stalled() {
            return passed && progress > 240;
        }

        /** Lo avisa Match cuando un rojo patea: el pase sale o, si era el remate, arranca la cuenta del tiro. */
        void kicked(Player p) {
            PlayAction a = currentAction();
            if (a == null || redPlayers[a.from] != p) return;
            if (a.kind == 2) {
                sinceShot = 0;
                index++;
            } else {
                passed = true;
                progress = 1;
            }
        }

        static boolean touching(PhysicsBody a, PhysicsBody ball) {
            return a != null && Math.hypot(a.x - ball.x, a.y - ball.y) - a.radius - ball.radius < 3.0;
        }
    }
}
