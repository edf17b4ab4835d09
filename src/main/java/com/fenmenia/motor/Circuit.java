/*
 * Builds a fixed catalog of career-mode training circuits through a fluent builder and exports
 * each one as stadium JSON. The builder's lists become arrays in the constructor. The constructor
 * then works out where each kind of disc starts in the exported disc list, marks disc ranges in
 * three bit sets and links each defender block to the route segments inside it. validate() checks
 * spacing, borders and clear shooting lanes and returns readable error messages. toJson() must
 * emit discs in exactly the index order the constructor assumes. get() serves circuits by their
 * one-based number.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * Los circuitos del modo carrera. Cada uno arma una cancha con slalom de conos,
 * puertas, conos guía, estaciones de tiro, paredes de conos y bloques de defensor;
 * sabe validar su geometría y exportarse como JSON de estadio.
 */
final class Circuit {

    // ── Geometría de la cancha ──
    static final double FIELD_HALF_X = 960;
    /**
     * Back of the blue goal, 44 past the field edge at 960; toJson draws the net between these two
     * x values and puts the scoring line at 1004 - 35.05 = 968.95.
     */
    static final double BLUE_POST_X = 1004;
    static final double FIELD_HALF_Y = 420;
    static final double GOAL_MOUTH_Y = 80;
    static final double BALL_START_X = -860;
    static final double BALL_START_Y = 0;
    static final double RED_SPAWN_X = -910;
    /**
     * Radius shared by slalom poles, guide cones, wall posts and goal-line posts, both in validate
     * and in the exported discs.
     */
    static final double POST_RADIUS = 9;     // postes y conos
    static final double EDGE_MARGIN = 7;
    static final double BLUE_NET_DEPTH = 80;
    /**
     * validate pads this by 12 plus a disc's radius when checking doors and squares, so a 9-radius
     * pole must stay 63 away on both axes.
     */
    static final double DOOR_HALF = 42;      // medio lado de las puertas y del cuadrado
    static final double GOAL_AREA_DEPTH = 130;
    static final double DEFAULT_SPACING = 30; // medio ancho por defecto de los arcos de estación
    static final double RECT_NET_DEPTH = 40; // profundidad de los arcos de estación
    static final double SHOOTER_BALL_RADIUS = 24;
    static final double WAITING_BALL_RADIUS = 6.25;
    /**
     * Each hoop has two post discs, so a station uses 6 post discs; with shooter, square and
     * waiting ball that gives the 9 discs per station the constructor reserves.
     */
    static final int RACK_SIZE = 3;          // arcos por estación
    static final int STATION_BALLS = 14;     // pelotas del lanzador por estación
    static final int SHOOT_RESOLVE_ATTEMPTS_MAX = 3;
    static final double RECT_HALF_WIDTH = 170;
    static final double RECT_HALF_DEPTH = 72;
    static final double HOOP_DISTANCE = 210; // del frente del rectángulo a la línea de los arcos
    static final double SHOOT_SPACING = 110; // separación entre arcos de una estación
    /**
     * The shooter sits 230 to the shooterSide in x and 230 away from the hoops in y; see the
     * ShootingStation constructor.
     */
    static final double SHOOTER_OFFSET_X = 230;
    static final double SHOOTER_OFFSET_Y = 230;
    /**
     * Inclusive bounds used by isInFinishZone, between the last obstacles and the blue goal area.
     */
    static final double FINISH_MIN_X = 560;
    static final double FINISH_MAX_X = 830;
    static final double FINISH_HALF_Y = 260;
    static final double GOAL_POST_SPACING = 28;

    // colores
    static final int COLOR_POLE = 0xFF8C1A;
    static final int COLOR_DOOR = 0x00E676;
    static final int COLOR_GUIDE = 0x8C96A8;
    static final int COLOR_RED = 0xFF3B3B;
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_BLUE = 0x38B6FF;
    static final int COLOR_MINT = 0x7CE3A1;
    static final int COLOR_AMBER = 0xFFB347;

    // tipos de tramo del recorrido
    static final int ROUTE_DOOR = 0;
    static final int ROUTE_GUIDE = 1;
    static final int ROUTE_STATION = 2;

    static final int FIRST_POST_DISC = 1;
    /**
     * In toJson disc 0 is the ball and discs 1 and 2 are the blue goal posts, so obstacle discs
     * start at index 3.
     */
    static final int FIXED_DISCS = 3;        // pelota y los dos postes del arco azul
    static final double FIELD_MIN_X = -960;

    /**
     * Built once during class initialization; entry k holds circuit number k + 1, which get()
     * relies on.
     */
    static final Circuit[] CIRCUITS = buildCatalog();

    /**
     * Holds the slalom, guide-cone and wall-post disc indices, set in the constructor.
     */
    final BitSet fixedBits = new BitSet();
    /**
     * Holds the goal-line post disc indices, which lie between guideStart and ballStart.
     */
    final BitSet solidBits = new BitSet();
    /**
     * Holds each station's shooter, square and 14 stored balls; hoop posts and the waiting ball
     * are not included.
     */
    final BitSet blockedBits = new BitSet();
    final int number;
    final String name;
    final String description;
    final int unlockScore;
    final int timeLimit;
    /**
     * Rows are {x, y}; guideCones rows are {x, y, side}, where side is +1 or -1 and picks the free
     * lane.
     */
    final double[][] poles;
    final double[][] doors;
    final double[][] guideCones;
    final ShootingStation[] stations;
    final double[][] wallPosts;
    final double goalX;
    final double[] goalOffsets;
    /**
     * One {type, index} pair per route segment, in the order the builder added them: type 0
     * indexes doors, 1 guideCones, 2 stations.
     */
    final int[][] routeOrder;
    /**
     * Parallel to routeOrder: entry i is the index in labels of the label active when segment i
     * was added.
     */
    final int[] labelIndices;
    final String[] labels;
    final DefenderBlock[] defenders;
    /**
     * Despite the names, these fields are start offsets in the exported disc list: fixedEnd starts
     * the guide cones, guideStart the goal-line posts, ballStart the station discs,
     * ballsAfterStations the wall posts and rackStart the stored station balls; totalCount is the
     * list length.
     */
    final int fixedEnd;
    final int guideStart;
    final int ballStart;
    final int ballsAfterStations;
    final int rackStart;
    final int totalCount;

    /**
     * Stations and defender blocks are the builder's own objects; this constructor writes their
     * index fields, so a builder must not be built twice.
     */
    private Circuit(CircuitBuilder pa) {
        number = pa.number;
        name = pa.name;
        description = pa.description;
        unlockScore = pa.unlockScore;
        timeLimit = pa.timeLimit;
        poles = pa.slalomPoles.toArray(new double[0][]);
        doors = pa.doors.toArray(new double[0][]);
        guideCones = pa.guideCones.toArray(new double[0][]);
        stations = pa.stations.toArray(new ShootingStation[0]);
        wallPosts = pa.wallPosts.toArray(new double[0][]);
        goalX = pa.goalX;
        goalOffsets = pa.goalOffsets;
        routeOrder = pa.routeOrder.toArray(new int[0][]);
        labelIndices = new int[pa.labelIndices.size()];
        // Unboxes the Integer list into a primitive array, one entry per route segment.
        for (int i = 0; i < labelIndices.length; i++) labelIndices[i] = pa.labelIndices.get(i);
        labels = pa.labels.toArray(new String[0]);
        defenders = pa.defenders.toArray(new DefenderBlock[0]);
        // orden de los discos: pelota y postes del arco azul, slalom, conos guía, postes
        // de la línea de gol, por estación 6 postes de arcos + lanzador + cuadrado +
        // pelota que espera, paredes de conos y al final las pelotas de cada lanzador
        fixedEnd = poles.length + RACK_SIZE;
        guideStart = fixedEnd + guideCones.length;
        ballStart = guideStart + goalOffsets.length;
        ballsAfterStations = ballStart + stations.length * 9;
        rackStart = ballsAfterStations + wallPosts.length;
        totalCount = rackStart + stations.length * STATION_BALLS;
        // Station i owns 9 consecutive discs from ballStart + 9i: six hoop posts, then shooter,
        // square and waiting ball, matching toJson's per-station emit order; its 14 balls start at
        // rackStart + 14i.
        for (int i = 0; i < stations.length; i++) {
            ShootingStation sc = stations[i];
            sc.discStart = ballStart + i * 9;
            sc.shooterIndex = sc.discStart + 6;
            sc.squareIndex = sc.discStart + 7;
            sc.waitingBallIndex = sc.discStart + 8;
            sc.rackStart = rackStart + i * STATION_BALLS;
            blockedBits.set(sc.shooterIndex);
            blockedBits.set(sc.squareIndex);
            blockedBits.set(sc.rackStart, sc.rackStart + STATION_BALLS);
        }
        // Ranges are half-open: indices 3 up to guideStart - 1 cover slalom poles and guide cones.
        fixedBits.set(RACK_SIZE, guideStart);
        fixedBits.set(ballsAfterStations, rackStart);
        solidBits.set(guideStart, ballStart);

        // tramos del recorrido que caen dentro de cada bloque (índices corridos en uno;
        // sin ninguno, la cantidad de tramos)
        for (DefenderBlock b : defenders) {
            // Only a segment's obstacle x is compared, strictly inside the block, so an obstacle
            // exactly on minX or maxX does not count.
            int first = -1, last = -1;
            for (int j = 0; j < routeOrder.length; j++) {
                double rx = segmentEndpoints(j)[0];
                if (rx <= b.minX || rx >= b.maxX) continue;
                if (first < 0) first = j;
                last = j;
            }
            // Stored one-based, so circuit 1's block (-270..480), which holds all 7 segments, gets
            // first 1 and last 7; with no segment inside, both fields equal the route length.
            b.firstSegmentIndex = first < 0 ? routeOrder.length : first + 1;
            b.lastSegmentIndex = last < 0 ? routeOrder.length : last + 1;
        }
    }

    // ── Disco dorado fijo que no choca con nada (cuadrado y pelota que espera) ──
    private static String goldDiscJson(double x, double y) {
        // invMass 0 keeps it fixed, and the empty cGroup and cMask mean it collides with nothing.
        return "{\"pos\":[" + formatNumber(x) + "," + formatNumber(y) + "],\"radius\":" + formatNumber(WAITING_BALL_RADIUS)
                + ",\"invMass\":0,\"color\":\"FFD700\",\"cGroup\":[],\"cMask\":[]}";
    }

    // ── El catálogo de circuitos ──
    private static Circuit[] buildCatalog() {
        // Each entry lists numbers in order; builder calls that add doors, guide cones or stations
        // also define the route order, so their sequence in each chain matters.
        List<Circuit> list = new ArrayList<>();
        // Circuit 1: a six-pole row at y = 0, then doors and guide cones alternating sides, all
        // inside one block from -270 to 480 whose defender waits at x = 110.
        list.add(new CircuitBuilder(1, "El Cl\u00e1sico", "Zigzag, el bloque con defensor y el arco.", 0, 60)
                .addPoleRow(0, -740, -660, -580, -500, -420, -340).addLabel("BLOQUE").addDoor(-170, -235)
                .addGuideCone(-70, -95, 1).addGuideCone(10, 95, -1).addDoor(110, 225).addGuideCone(210, 70, 1)
                .addGuideCone(295, -70, -1).addDoor(390, -205).addBlock(-270, 480, 110, 0).build());
        // Circuit 2 has no doors or cones, so its route is the single station; its station
        // example: hoops at y -182, shooter at (130, 330).
        list.add(new CircuitBuilder(2, "Arcos de pr\u00e1ctica",
                "Un slalom corto y una estaci\u00f3n de tiro: el lanzador te tira pelotas y las met\u00e9s en los arcos.",
                0, 60).addPoleRow(0, -740, -660, -580, -500).addLabel("ESTACI\u00d3N")
                .addStation(-380, 120, -100, 100, -1, 1, 330, 0).addWallPosts(480, 150).build());
        // Poles only 55 apart here still pass validate's spacing rule, since 9 + 9 + 30 = 48.
        list.add(new CircuitBuilder(3, "Zigzag cerrado", "Ocho conos pegados, dos puertas y una estaci\u00f3n de tiro.", 500, 70)
                .addPoleRow(0, -770, -715, -660, -605, -550, -495, -440, -385).addLabel("PUERTAS").addDoor(-250, -250)
                .addGuideCone(-160, -60, 1).addDoor(-70, 230).addLabel("ESTACI\u00d3N")
                .addStation(60, 100, 300, 100, -1, 1, 640, -60).build());
        // Two blocks that do not overlap: the first holds the first three segments (one-based 1 to
        // 3), the second holds 4 to 8.
        list.add(new CircuitBuilder(4, "Doble bloque", "Dos bloques, cada uno con su defensor.", 750, 75)
                .addPoleRow(0, -760, -690, -620, -550, -480).addLabel("BLOQUE 1").addDoor(-320, -220)
                .addGuideCone(-220, -40, 1).addDoor(-120, 210).addBlock(-390, -40, -260, 80).addLabel("BLOQUE 2")
                .addDoor(80, -230).addGuideCone(180, 60, -1).addDoor(280, 220).addGuideCone(380, -50, 1)
                .addDoor(480, -210).addBlock(10, 560, 280, 0).build());
        // addSlalomPoles takes x, y pairs, letting the poles step down 50 in y per pole instead of
        // a flat row.
        list.add(new CircuitBuilder(5, "La diagonal", "Slalom en diagonal, puertas en escalera y una estaci\u00f3n de tiro.",
                1000, 75).addSlalomPoles(-740, 140, -670, 90, -600, 40, -530, -10, -460, -60, -390, -110)
                .addLabel("ESCALERA").addDoor(-260, -260).addDoor(-150, -120).addDoor(-40, 20).addDoor(70, 160)
                .addLabel("ESTACI\u00d3N").addStation(180, 290, 350, 80, -1, 1, 640, -100).addWallPosts(-160, 80).build());
        // Smaller hoop half widths, 24 then 20 instead of the default 30, narrow each hoop mouth.
        list.add(new CircuitBuilder(6, "Punter\u00eda", "Dos estaciones de tiro con arcos cada vez m\u00e1s chicos.", 1250, 75)
                .addPoleRow(0, -760, -690, -620, -550).addLabel("ESTACI\u00d3N 1")
                .addStationWithRadius(-540, 160, -300, 80, -1, 1, -50, 60, 24).addLabel("ESTACI\u00d3N 2")
                .addStationWithRadius(20, 260, 250, 100, -1, 1, 600, -80, 20).build());
        list.add(new CircuitBuilder(7, "El laberinto",
                "Tres puertas entre conos gu\u00eda y obst\u00e1culos, y una estaci\u00f3n de tiro.", 1500, 90)
                .addPoleRow(0, -760, -690, -620, -550, -480, -410).addLabel("LABERINTO").addDoor(-260, -300)
                .addGuideCone(-170, -200, 1).addDoor(-80, -40).addGuideCone(10, 60, 1).addDoor(100, 300)
                .addLabel("ESTACI\u00d3N").addStation(230, 250, 420, 60, -1, 1, 680, -60)
                .addWallPosts(-80, -150, 100, 150, -170, -330).build());
        // Two blocks, one holding both first doors and one holding the next door, cone and door;
        // the station's square at x = 310 lies outside both.
        list.add(new CircuitBuilder(8, "Contraataque", "Dos defensores encima y una estaci\u00f3n de tiro al final.", 1750, 75)
                .addPoleRow(0, -760, -690, -620, -550).addLabel("BLOQUE 1").addDoor(-400, -200).addDoor(-200, 200)
                .addBlock(-470, -120, -300, 0).addLabel("BLOQUE 2").addDoor(-30, -220).addGuideCone(60, 40, -1)
                .addDoor(150, 220).addBlock(-80, 200, 60, -60).addLabel("ESTACI\u00d3N")
                .addStation(310, 250, 450, 40, -1, 1, 690, -60).build());
        list.add(new CircuitBuilder(9, "Doble estaci\u00f3n", "Dos estaciones de tiro seguidas.", 2000, 80)
                .addPoleRow(0, -760, -690, -620, -550, -480).addLabel("ESTACI\u00d3N 1")
                .addStation(-445, 130, -200, 60, -1, 1, 40, -200).addLabel("ESTACI\u00d3N 2")
                .addStation(210, 230, 420, 60, -1, 1, 680, -60).build());
        // The wall posts form a column at x = 640 with two openings, between y -210 and -50 and
        // between 50 and 210; the goal line moves to five posts 28 apart.
        list.add(new CircuitBuilder(10, "La muralla",
                "Un defensor, una estaci\u00f3n de tiro, una pared de conos y una barrera ancha.", 2500, 90)
                .addPoleRow(0, -770, -710, -650, -590, -530, -470, -410, -350).addLabel("PUERTAS").addDoor(-220, -240)
                .addGuideCone(-120, -40, 1).addDoor(-20, 220).addBlock(-290, 40, -120, 80).addLabel("ESTACI\u00d3N")
                .addStation(100, 260, 290, 80, -1, 1, 560, -70).addLabel("FINAL").addDoor(730, 140)
                .addWallPosts(640, -360, 640, -310, 640, -260, 640, -210, 640, -50, 640, 0, 640, 50,
                        640, 210, 640, 260, 640, 310, 640, 360).setGoalLine(770, -56, -28, 0, 28, 56).build());
        // Holds all four kinds of obstacle plus a diagonal eight-pole slalom and a goal line of
        // five posts.
        list.add(new CircuitBuilder(11, "El desaf\u00edo final", "Todo junto: el examen de los circuitos.", 3000, 100)
                .addSlalomPoles(-770, -150, -710, -110, -650, -70, -590, -30, -530, 10, -470, 50, -410, 90, -350, 130)
                .addLabel("BLOQUE").addDoor(-240, -260).addGuideCone(-150, -60, 1).addDoor(-60, 200)
                .addGuideCone(40, 40, -1).addDoor(130, -220).addBlock(-310, 190, -60, 0).addLabel("ESTACI\u00d3N")
                .addStation(160, 50, 400, 60, -1, 1, 700, 60).addLabel("FINAL").addDoor(720, 260)
                .addWallPosts(-150, 330).setGoalLine(770, -56, -28, 0, 28, 56).build());
        return list.toArray(new Circuit[0]);
    }

    /** El circuito con ese número, o el primero si no existe. */
    static Circuit get(int number) {
        // Number is one-based; zero, negative or too-large numbers fall back to circuit 1.
        if (number >= 1 && number <= CIRCUITS.length) {
            return CIRCUITS[number - 1];
        }
        return CIRCUITS[0];
    }

    /** Si el punto cae en la zona final, delante del arco azul. */
    static boolean isInFinishZone(double x, double y) {
        // Bounds are inclusive, so (830, -260) counts as inside.
        return x >= FINISH_MIN_X && x <= FINISH_MAX_X && Math.abs(y) <= FINISH_HALF_Y;
    }

    private static String formatNumber(double value) {
        // Locale.ROOT keeps a dot as decimal separator whatever the default locale, so -860 always
        // prints as -860.00 and the JSON stays valid.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ── Poste fijo que choca con la pelota y los jugadores ──
    private static String postJson(double x, double y, double r, int color) {
        // invMass 0 keeps the post fixed, and the cMask lets it block the ball and both teams'
        // players.
        return "{\"pos\":[" + formatNumber(x) + "," + formatNumber(y) + "],\"radius\":" + formatNumber(r)
                + ",\"invMass\":0,\"bCoef\":0.5,\"color\":\"" + String.format("%06X", color)
                + "\",\"cGroup\":[\"wall\"],\"cMask\":[\"ball\",\"red\",\"blue\"]}";
    }

    // ── Dos vértices nuevos y el segmento que los une ──
    private static String segmentJson(List<String> vertices, double ax, double ay,
                                      double bx, double by, String extra) {
        // Every segment gets two fresh vertices instead of sharing them; v0 is the vertex list
        // size before appending, so vertices and segments must be added together in this call.
        int first = vertices.size();
        vertices.add("{\"x\":" + formatNumber(ax) + ",\"y\":" + formatNumber(ay) + ",\"cMask\":[]}");
        vertices.add("{\"x\":" + formatNumber(bx) + ",\"y\":" + formatNumber(by) + ",\"cMask\":[]}");
        return "{\"v0\":" + first + ",\"v1\":" + (first + 1) + "," + extra + "}";
    }

    /**
     * Primer tramo del recorrido con esa etiqueta, o la cantidad de tramos si no hay.
     */
    int firstSegmentIndexOf(int labelIndex) {
        // Returns a zero-based segment index, unlike the one-based indices stored on defender
        // blocks.
        for (int i = 0; i < labelIndices.length; i++) {
            if (labelIndices[i] == labelIndex) return i;
        }
        return routeOrder.length;
    }

    /**
     * No pide puntaje para desbloquearse.
     */
    boolean isFree() {
        // Circuits 1 and 2 have unlock score 0 and are free.
        return unlockScore <= 0;
    }

    /**
     * Cantidad de tramos (puertas, conos guía, estaciones) de una etiqueta.
     */
    int countSegmentsOf(int labelIndex) {
        // Counts labelIndices entries equal to the label; a label with no segment after it gives
        // 0.
        int n = 0;
        for (int idx : labelIndices) if (idx == labelIndex) n++;
        return n;
    }

    /**
     * Chequea la geometría del circuito y devuelve los problemas encontrados (vacía si
     * está todo bien). Cada disco se anota como {x, y, radio, tipo, estación}; tipo 0 es
     * un poste o cono, 1 un poste de arco de estación, 2 un poste de la línea de gol,
     * 3 el lanzador y 4 la pelota que espera. La estación es -1 si no pertenece a ninguna.
     */
    List<String> validate() {
        // Collects every disc that validate checks; the station squares are not included here and
        // are checked separately as boxes.
        List<String> errors = new ArrayList<>();
        ArrayList<double[]> postes = new ArrayList<>();
        // Fourth field is the type and fifth the owning station, -1 for shared obstacles.
        for (double[] p : poles) postes.add(new double[]{p[0], p[1], POST_RADIUS, 0, -1});
        for (double[] g : guideCones) postes.add(new double[]{g[0], g[1], POST_RADIUS, 0, -1});
        for (double yy : goalOffsets) postes.add(new double[]{goalX, yy, POST_RADIUS, 2, -1});
        for (int i = 0; i < stations.length; i++) {
            ShootingStation sc = stations[i];
            for (double xx : sc.rackXs) {
                // Hoop posts use radius 6, the same value toJson and stationRamps use.
                postes.add(new double[]{xx - sc.spacing, sc.hoopY, 6, 1, i});
                postes.add(new double[]{xx + sc.spacing, sc.hoopY, 6, 1, i});
            }
            postes.add(new double[]{sc.shooterX, sc.shooterY, SHOOTER_BALL_RADIUS, 3, i});
            postes.add(new double[]{sc.waitingX, sc.waitingY, WAITING_BALL_RADIUS, 4, i});
        }
        for (double[] wp : wallPosts) postes.add(new double[]{wp[0], wp[1], POST_RADIUS, 0, -1});
        // ningún disco afuera o pegado a los bordes
        for (double[] p : postes) {
            // Keeps every disc centre within 120 of the side lines (-840 to 840) and 30 of the
            // long sides (|y| ≤ 390).
            if (p[0] < -960 + 120 || p[0] > 960 - 120 || Math.abs(p[1]) > 420 - 30) {
                errors.add(String.format(Locale.ROOT, "un disco afuera o pegado al borde: (%.0f, %.0f)", p[0], p[1]));
            }
        }
        // distancia mínima entre discos (30 libres); se exceptúan los postes de la línea
        // de gol entre sí y los postes de arco de una misma estación
        for (int i = 0; i < postes.size(); i++) {
            for (int j = i + 1; j < postes.size(); j++) {
                double[] a = postes.get(i), b = postes.get(j);
                // Goal-line posts sit 28 apart by design, so pairs of them are skipped.
                if (a[3] == 2 && b[3] == 2) continue;
                // Hoop posts of one station are skipped; posts of different stations are still
                // checked.
                if (a[3] == 1 && b[3] == 1 && a[4] == b[4]) continue;
                if (Math.hypot(a[0] - b[0], a[1] - b[1]) < a[2] + b[2] + 30) {
                    errors.add(String.format(Locale.ROOT, "dos discos casi pegados: (%.0f, %.0f) y (%.0f, %.0f)", a[0], a[1], b[0], b[1]));
                }
            }
        }
        // puertas: lejos del borde y sin discos adentro
        for (double[] p : doors) {
            // Doors must keep |y| ≤ 358 and x ≤ 810.
            if (Math.abs(p[1]) > 358 || p[0] > 810) {
                errors.add("una puerta pegada al borde: " + (int) p[0] + ", " + (int) p[1]);
            }
            for (double[] disc : postes) {
                // Uses the larger axis distance, a square test matching the door's square shape.
                double gap = Math.max(Math.abs(disc[0] - p[0]), Math.abs(disc[1] - p[1]));
                // Example: door (-170, -235) against cone (-70, -95) gives max(100, 140) = 140,
                // well above the 63 needed for a pole.
                if (gap < disc[2] + DOOR_HALF + 12) {
                    errors.add("un disco adentro (o al borde) de la puerta " + (int) p[0] + ", " + (int) p[1]);
                }
            }
        }
        // el paso al costado de cada cono guía queda libre
        for (double[] g : guideCones) {
            double sideX = g[0];
            // The lane point is 40 from the cone toward its side; for cone (-70, -95) with side 1
            // it is (-70, -55).
            double sideY = g[1] + g[2] * 40;
            for (double[] p : postes) {
                // Skips the cone itself by exact coordinates, so another disc at the same point
                // would also be skipped.
                if (p[0] == g[0] && p[1] == g[1]) continue;
                // A pole within 9 + 25 = 34 of the lane point blocks it.
                if (Math.hypot(p[0] - sideX, p[1] - sideY) < p[2] + 25) {
                    errors.add("el lado del cono guía " + (int) g[0] + ", " + (int) g[1] + " está tapado");
                }
            }
        }
        // cada estación: dentro de la cancha y con el tiro despejado
        for (int k = 0; k < stations.length; k++) {
            ShootingStation sc = stations[k];
            String name = "la estación " + (k + 1);
            // The shooter must keep |y| ≤ 376 and x between -860 and 710.
            if (Math.abs(sc.shooterY) > 376 || sc.shooterX > 710 || sc.shooterX < -860) {
                errors.add(name + ": el lanzador queda afuera de la cancha o pegado al arco grande");
            }
            // Checks the back of the hoop nets, 40 beyond hoopY in the hoop direction, against
            // 390.
            if (Math.abs(sc.hoopY + sc.direction * RECT_NET_DEPTH) > FIELD_HALF_Y - 30) {
                errors.add(name + ": los arcos quedan pegados al borde");
            }
            // The rectangle's right edge plus 20 must stay left of x = 710.
            if (sc.rectX + RECT_HALF_WIDTH + 20 > 710) {
                errors.add(name + ": el rectángulo está muy cerca del arco grande");
            }
            if (Math.abs(sc.squareY) > 358 || Math.abs(sc.waitingY) > 390) {
                errors.add(name + ": el cuadrado o la pelota que espera, pegados al borde");
            }
            // zona de tiro: del fondo del rectángulo hasta el fondo de los arcos
            double zoneTop = Math.min(sc.rectY - RECT_HALF_DEPTH * sc.direction, sc.hoopY + RECT_NET_DEPTH * sc.direction);
            double zoneBottom = Math.max(sc.rectY - RECT_HALF_DEPTH * sc.direction, sc.hoopY + RECT_NET_DEPTH * sc.direction);
            double zoneLeft = sc.rectX - RECT_HALF_WIDTH - 20;
            double zoneRight = sc.rectX + RECT_HALF_WIDTH + 20;
            // Box overlap test; circuit 2's square at (-380, 120) reaches only x -338, left of
            // -290, so it passes.
            if (sc.squareX + DOOR_HALF > zoneLeft && sc.squareX - DOOR_HALF < zoneRight
                    && sc.squareY + DOOR_HALF > zoneTop && sc.squareY - DOOR_HALF < zoneBottom) {
                errors.add(name + ": el cuadrado pisa la zona de tiro");
            }
            // The waiting ball is tested as a point, with strict bounds.
            if (sc.waitingX > zoneLeft && sc.waitingX < zoneRight
                    && sc.waitingY > zoneTop && sc.waitingY < zoneBottom) {
                errors.add(name + ": la pelota que espera está en la zona de tiro");
            }
            // el rectángulo no entra en el bloque de un defensor
            for (DefenderBlock b : defenders) {
                // Only x ranges are compared, so a rectangle overlapping a block's strip fails at
                // any y.
                if (sc.rectX + RECT_HALF_WIDTH > b.minX && sc.rectX - RECT_HALF_WIDTH < b.maxX) {
                    errors.add(name + ": está adentro del bloque de un defensor");
                }
            }
            // despeje: nada tapa la zona de tiro, la línea del lanzador al rectángulo ni
            // el cuadrado; los discos de la propia estación no cuentan
            for (double[] disc : postes) {
                // The station's own hoop posts, shooter and waiting ball are excused; other
                // stations' discs are not.
                boolean isRackItem = disc[4] == k && (disc[3] == 1 || disc[3] == 3 || disc[3] == 4);
                if (isRackItem) continue;
                // The zone grows by the disc radius in x and by the radius plus 10 in y.
                if (disc[0] > zoneLeft - disc[2] && disc[0] < zoneRight + disc[2]
                        && disc[1] > zoneTop - disc[2] - 10 && disc[1] < zoneBottom + disc[2] + 10) {
                    errors.add(name + ": algo tapa la zona de tiro (" + (int) disc[0] + ", " + (int) disc[1] + ")");
                }
                // distancia del disco al segmento lanzador → centro del rectángulo
                double ax = sc.rectX - sc.shooterX, ay = sc.rectY - sc.shooterY;
                double len = Math.hypot(ax, ay);
                // Projection parameter of the disc onto the shooter-to-rectangle-centre segment;
                // only values strictly between 0 and 1 lie beside the segment.
                double t = ((disc[0] - sc.shooterX) * ax + (disc[1] - sc.shooterY) * ay) / (len * len);
                // Circuit 2's wall post (480, 150) gives t ≈ -0.37 against shooter (130, 330), so
                // it is behind the shooter and ignored.
                if (t > 0 && t < 1) {
                    // Perpendicular distance from the cross product divided by the segment length;
                    // under radius + 30 blocks the shot.
                    double perp = Math.abs((disc[0] - sc.shooterX) * ay - (disc[1] - sc.shooterY) * ax) / len;
                    if (perp < disc[2] + 30 && !(disc[3] == 3 && disc[4] == k)) {
                        errors.add(name + ": algo tapa el tiro del lanzador (" + (int) disc[0] + ", " + (int) disc[1] + ")");
                    }
                }
                // Same square test as for doors, here around the station's starting square.
                if (Math.abs(disc[0] - sc.squareX) < disc[2] + DOOR_HALF + 12
                        && Math.abs(disc[1] - sc.squareY) < disc[2] + DOOR_HALF + 12) {
                    errors.add(name + ": un disco adentro del cuadrado");
                }
            }
        }
        // los bloques: lejos del arco, con el defensor adentro y sin pisarse
        for (int k = 0; k < defenders.length; k++) {
            DefenderBlock b = defenders[k];
            // Blocks must end by x = 680.
            if (b.maxX > 680) {
                errors.add("el bloque " + (k + 1) + " llega al arco grande (el arquero es azul: lo frenaría)");
            }
            // The defender's start must be more than 20 inside each block edge.
            if (b.defenderX <= b.minX + 20 || b.defenderX >= b.maxX - 20) {
                errors.add("el defensor " + (k + 1) + " espera afuera de su bloque");
            }
            // Reports once per slalom pole strictly inside the block.
            for (double[] p : poles) {
                if (p[0] > b.minX && p[0] < b.maxX) errors.add("el bloque " + (k + 1) + " pisa el slalom");
            }
            // Tests the one-based firstSegmentIndex against the route length.
            if (b.firstSegmentIndex >= routeOrder.length) errors.add("el bloque " + (k + 1) + " no tiene ningún paso adentro");
            // Open ranges are compared, so blocks that only touch at one x do not count as
            // overlapping.
            for (int m = k + 1; m < defenders.length; m++) {
                if (b.minX < defenders[m].maxX && defenders[m].minX < b.maxX) errors.add("los bloques " + (k + 1) + " y " + (m + 1) + " se pisan");
            }
        }
        // An empty list means the circuit passed every check.
        if (routeOrder.length == 0) {
            errors.add("no tiene ningún paso");
        }
        return errors;
    }

    /**
     * Cantidad de puertas.
     */
    int doorCount() {
        return doors.length;
    }

    /** Posición del obstáculo de un tramo del recorrido. */
    double[] segmentEndpoints(int i) {
        // For doors and cones this returns the stored row itself, for stations a new {squareX,
        // squareY}; callers use index 0 as the obstacle's x.
        int[] item = routeOrder[i];
        switch (item[0]) {
            case 0:
                return doors[item[1]];
            case 2: {
                ShootingStation sh = stations[item[1]];
                return new double[]{sh.squareX, sh.squareY};
            }
            default:
                return guideCones[item[1]];
        }
    }

    /** Los arcos de las estaciones: {x1, y, x2, y, 0, dirección, profundidad, radio de poste}. */
    List<double[]> stationRamps() {
        // One entry per hoop in station order; fifth value is always 0, then direction, net depth
        // 40 and post radius 6.
        List<double[]> ramps = new ArrayList<>();
        for (ShootingStation sh : stations) {
            for (double xx : sh.rackXs) {
                ramps.add(new double[]{xx - sh.spacing, sh.hoopY, xx + sh.spacing, sh.hoopY, 0, sh.direction, RECT_NET_DEPTH, 6});
            }
        }
        return ramps;
    }

    // ── La arena completa ──
    String toJson() {
        // vertexes and segments grow together through segmentJson; disc order must match the
        // indices set in the constructor.
        ArrayList<String> verts = new ArrayList<>();
        List<String> segs = new ArrayList<>();
        List<String> discs = new ArrayList<>();
        List<String> planes = new ArrayList<>();

        // paredes invisibles para la pelota detrás de la línea de fondo, a los costados del arco azul
        for (double x = 1000; x >= 965; x -= 5) {
            // The loop runs x = 1000, 995, … 965, eight columns of ball-only walls above and below
            // the goal mouth.
            segs.add(segmentJson(verts, x, -420, x, -88, "\"vis\":false,\"bCoef\":1,\"cMask\":[\"ball\"]"));
            segs.add(segmentJson(verts, x, 88, x, 420, "\"vis\":false,\"bCoef\":1,\"cMask\":[\"ball\"]"));
        }
        // línea de fondo y red del arco azul
        segs.add(segmentJson(verts, FIELD_HALF_X, -FIELD_HALF_Y, FIELD_HALF_X, -GOAL_MOUTH_Y, "\"vis\":true,\"bCoef\":1,\"color\":\"FFFFFF\",\"cMask\":[\"ball\",\"red\",\"blue\"]"));
        segs.add(segmentJson(verts, FIELD_HALF_X, GOAL_MOUTH_Y, FIELD_HALF_X, FIELD_HALF_Y, "\"vis\":true,\"bCoef\":1,\"color\":\"FFFFFF\",\"cMask\":[\"ball\",\"red\",\"blue\"]"));
        // Three ball-only segments build the net from x = 960 to 1004 across |y| = 80; bCoef 0.1
        // makes the net soft.
        segs.add(segmentJson(verts, FIELD_HALF_X, -GOAL_MOUTH_Y, BLUE_POST_X, -GOAL_MOUTH_Y, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
        segs.add(segmentJson(verts, BLUE_POST_X, -GOAL_MOUTH_Y, BLUE_POST_X, GOAL_MOUTH_Y, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
        segs.add(segmentJson(verts, BLUE_POST_X, GOAL_MOUTH_Y, FIELD_HALF_X, GOAL_MOUTH_Y, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));

        // bordes y líneas de la cancha
        segs.add(segmentJson(verts, -FIELD_HALF_X, -FIELD_HALF_Y, FIELD_HALF_X, -FIELD_HALF_Y, "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        // Empty cMask makes the border lines drawn only; the planes below do the bouncing.
        segs.add(segmentJson(verts, -FIELD_HALF_X, FIELD_HALF_Y, FIELD_HALF_X, FIELD_HALF_Y, "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        segs.add(segmentJson(verts, -FIELD_HALF_X, -FIELD_HALF_Y, -FIELD_HALF_X, FIELD_HALF_Y, "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
        // A short line at x = -820 from y -60 to 60.
        segs.add(segmentJson(verts, -FIELD_HALF_X + 140, -60, -FIELD_HALF_X + 140, 60, "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        // Three segments draw the goal area box from x = 830 to 960 and y = -170 to 170.
        segs.add(segmentJson(verts, FIELD_HALF_X, -170, FIELD_HALF_X - 130, -170, "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        segs.add(segmentJson(verts, FIELD_HALF_X - 130, -170, FIELD_HALF_X - 130, 170, "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));
        segs.add(segmentJson(verts, FIELD_HALF_X - 130, 170, FIELD_HALF_X, 170, "\"vis\":true,\"color\":\"E8F5E0\",\"cMask\":[]"));

        // paredes invisibles, solo para el azul, en los bordes de cada bloque
        for (DefenderBlock b : defenders) {
            // Only blue collides with these full-height walls, which keep the defender inside its
            // strip.
            segs.add(segmentJson(verts, b.minX, -FIELD_HALF_Y, b.minX, FIELD_HALF_Y, "\"vis\":false,\"bCoef\":0.2,\"cMask\":[\"blue\"]"));
            segs.add(segmentJson(verts, b.maxX, -FIELD_HALF_Y, b.maxX, FIELD_HALF_Y, "\"vis\":false,\"bCoef\":0.2,\"cMask\":[\"blue\"]"));
        }

        // los arcos de cada estación: red para la pelota y línea de boca sin física
        for (ShootingStation sh : stations) {
            for (double xx : sh.rackXs) {
                // Nets point toward direction, so with direction -1 the back sits 40 below hoopY.
                double back = sh.direction * RECT_NET_DEPTH;
                segs.add(segmentJson(verts, xx - sh.spacing, sh.hoopY, xx - sh.spacing, sh.hoopY + back, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
                segs.add(segmentJson(verts, xx - sh.spacing, sh.hoopY + back, xx + sh.spacing, sh.hoopY + back, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
                segs.add(segmentJson(verts, xx + sh.spacing, sh.hoopY + back, xx + sh.spacing, sh.hoopY, "\"vis\":true,\"bCoef\":0.1,\"color\":\"F8F8F8\",\"cMask\":[\"ball\"]"));
                // The mouth line has an empty cMask, so balls pass into the net through it.
                segs.add(segmentJson(verts, xx - sh.spacing, sh.hoopY, xx + sh.spacing, sh.hoopY, "\"vis\":true,\"color\":\"FFFFFF\",\"cMask\":[]"));
            }
        }

        // planos de los bordes
        planes.add("{\"normal\":[1,0],\"dist\":" + formatNumber(-FIELD_HALF_X) + ",\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]}");
        // Four planes bound the area: left at x = -960, top and bottom at |y| = 420, right at x =
        // 1008 beyond the back of the net.
        planes.add("{\"normal\":[0,1],\"dist\":" + formatNumber(-FIELD_HALF_Y) + ",\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]}");
        planes.add("{\"normal\":[0,-1],\"dist\":" + formatNumber(-FIELD_HALF_Y) + ",\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]}");
        planes.add("{\"normal\":[-1,0],\"dist\":" + formatNumber(-1008) + ",\"bCoef\":0.8,\"cMask\":[\"ball\",\"red\",\"blue\"]}");

        // Must stay first: ballPhysics refers to disc0, and validate and the constructor count
        // obstacles from index 3.
        discs.add("{\"radius\":6.25,\"color\":\"FFD700\",\"bCoef\":0.4,\"invMass\":1.7,\"damping\":0.99,\"cGroup\":[\"ball\",\"kick\",\"score\"],\"pos\":["
                + formatNumber(BALL_START_X) + "," + formatNumber(BALL_START_Y) + "]}");
        // Blue goal posts at (960, ±80), radius 8.
        discs.add(postJson(FIELD_HALF_X, -GOAL_MOUTH_Y, 8, 0xFFFFFF));
        discs.add(postJson(FIELD_HALF_X, GOAL_MOUTH_Y, 8, 0xFFFFFF));

        // slalom, conos guía y postes de la línea de gol
        for (double[] p : poles) discs.add(postJson(p[0], p[1], POST_RADIUS, COLOR_POLE));
        // Guide cones use the pole colour; their side value is not exported.
        for (double[] g : guideCones) discs.add(postJson(g[0], g[1], POST_RADIUS, COLOR_POLE));
        for (double yy : goalOffsets) discs.add(postJson(goalX, yy, POST_RADIUS, COLOR_POLE));
        // por estación: postes de los arcos, lanzador, cuadrado y pelota que espera
        for (ShootingStation sh : stations) {
            // Emits six hoop posts, then shooter, square and waiting ball, the 9-disc order the
            // constructor assigns.
            for (double xx : sh.rackXs) {
                discs.add(postJson(xx - sh.spacing, sh.hoopY, 6, 0xFFFFFF));
                discs.add(postJson(xx + sh.spacing, sh.hoopY, 6, 0xFFFFFF));
            }
            // The shooter is a fixed colliding post of radius 24.
            discs.add(postJson(sh.shooterX, sh.shooterY, SHOOTER_BALL_RADIUS, 0x3B4A63));
            discs.add(goldDiscJson(sh.squareX, sh.squareY));
            discs.add(goldDiscJson(sh.waitingX, sh.waitingY));
        }
        // paredes de conos
        for (double[] wp : wallPosts) discs.add(postJson(wp[0], wp[1], POST_RADIUS, COLOR_POLE));

        // las pelotas que tira el lanzador de cada estación, guardadas sobre él
        for (ShootingStation sh : stations) for (int i = 0; i < STATION_BALLS; i++) {
            // Fourteen balls per station, stacked on the shooter with empty cGroup and cMask, so
            // they collide with nothing as exported.
            discs.add("{\"radius\":" + formatNumber(WAITING_BALL_RADIUS) + ",\"color\":\"FFD700\",\"bCoef\":0.4,\"invMass\":1.7,\"damping\":0.99,\"cGroup\":[],\"cMask\":[],\"pos\":["
                    + formatNumber(sh.shooterX) + "," + formatNumber(sh.shooterY) + "]}");
        }

        // Blue spawns at x = 940, and the scoring line sits at x = 968.95, inside the net.
        return "{\"name\":\"Circuito " + number + " · " + name + "\",\"width\":" + formatNumber(1010) + ",\"height\":"
                + formatNumber(460) + ",\"cameraFollow\":\"player\",\"spawnDistance\":300,\"bg\":{\"type\":\"grass\",\"width\":"
                + formatNumber(FIELD_HALF_X) + ",\"height\":" + formatNumber(FIELD_HALF_Y) + ",\"kickOffRadius\":0,\"cornerRadius\":0},"
                + "\"redSpawnPoints\":[[" + formatNumber(RED_SPAWN_X) + ",0]],\"blueSpawnPoints\":[[" + formatNumber(940) + ",0]],"
                + "\"playerPhysics\":{\"bCoef\":0,\"acceleration\":0.11,\"kickingAcceleration\":0.083,\"kickStrength\":5},\"ballPhysics\":\"disc0\","
                + "\"vertexes\":[" + String.join(",", verts) + "],\"segments\":[" + String.join(",", segs) + "],"
                + "\"goals\":[{\"p0\":[" + formatNumber(BLUE_POST_X - 35.05) + "," + formatNumber(-GOAL_MOUTH_Y) + "],\"p1\":["
                + formatNumber(BLUE_POST_X - 35.05) + "," + formatNumber(GOAL_MOUTH_Y) + "],\"team\":\"blue\"}],"
                + "\"discs\":[" + String.join(",", discs) + "],"
                + "\"planes\":[" + String.join(",", planes) + "],\"traits\":{}}";
    }

    // ── Constructor de circuitos ────────────────────────────────────────────────

    private static final class CircuitBuilder {
        /**
         * Collects everything in add order; build() hands the lists to the Circuit constructor,
         * which also writes into the stored station and block objects.
         */
        final int number;
        final String name;
        final String description;
        final int unlockScore;
        final int timeLimit;
        final List<double[]> slalomPoles = new ArrayList<>();
        final List<double[]> doors = new ArrayList<>();
        final List<double[]> guideCones = new ArrayList<>();
        final List<double[]> wallPosts = new ArrayList<>();
        final List<ShootingStation> stations = new ArrayList<>();
        /**
         * Only addDoor, addGuideCone and addStationWithRadius append here, each alongside a
         * labelIndices entry, keeping the two lists the same length.
         */
        final List<int[]> routeOrder = new ArrayList<>();
        final List<Integer> labelIndices = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<DefenderBlock> defenders = new ArrayList<>();
        /**
         * Default goal line: four posts at x = 770, 28 apart, replaced whole by setGoalLine.
         */
        double goalX = 770;
        double[] goalOffsets = {-42, -14, 14, 42};

        CircuitBuilder(int number, String name, String description, int unlockScore, int timeLimit) {
            this.number = number;
            this.name = name;
            this.description = description;
            this.unlockScore = unlockScore;
            this.timeLimit = timeLimit;
        }

        /**
         * Adds a default label the first time a segment is added before any addLabel, so segments
         * always have a valid label index.
         */
        private int currentLabelIndex() {
            if (labels.isEmpty()) labels.add("RECORRIDO");
            return labels.size() - 1;
        }

        /**
         * Keeps the varargs array as given.
         */
        CircuitBuilder setGoalLine(double x, double... yOffsets) {
            goalX = x;
            goalOffsets = yOffsets;
            return this;
        }

        /**
         * No checks here; validate reports bad blocks.
         */
        CircuitBuilder addBlock(double minX, double maxX, double defenderX, double spanEnd) {
            defenders.add(new DefenderBlock(minX, maxX, defenderX, spanEnd));
            return this;
        }

        CircuitBuilder addStation(double squareX, double squareY, double rectX, double rectY, double direction, double shooterSide, double waitingX, double waitingY) {
            // Uses the default hoop half width of 30.
            return addStationWithRadius(squareX, squareY, rectX, rectY, direction, shooterSide, waitingX, waitingY, 30);
        }

        CircuitBuilder addStationWithRadius(double squareX, double squareY, double rectX, double rectY, double direction, double shooterSide, double waitingX, double waitingY, double spacing) {
            // The station index is taken before adding, so it equals the station's position in the
            // list.
            routeOrder.add(new int[]{2, stations.size()});
            labelIndices.add(currentLabelIndex());
            stations.add(new ShootingStation(squareX, squareY, rectX, rectY, direction, shooterSide, waitingX, waitingY, spacing));
            return this;
        }

        /**
         * Applies to every later route segment until the next addLabel.
         */
        CircuitBuilder addLabel(String name) {
            labels.add(name);
            return this;
        }

        CircuitBuilder addGuideCone(double x, double y, double side) {
            // The route entry uses the cone count before adding, so it points at this cone.
            routeOrder.add(new int[]{1, guideCones.size()});
            labelIndices.add(currentLabelIndex());
            guideCones.add(new double[]{x, y, side});
            return this;
        }

        Circuit build() {
            return new Circuit(this);
        }

        CircuitBuilder addWallPosts(double... xy) {
            // Reads x, y pairs; an odd trailing value is ignored.
            for (int i = 0; i + 1 < xy.length; i += 2) wallPosts.add(new double[]{xy[i], xy[i + 1]});
            return this;
        }

        CircuitBuilder addDoor(double x, double y) {
            // Same index rule as the other route methods.
            routeOrder.add(new int[]{0, doors.size()});
            labelIndices.add(currentLabelIndex());
            doors.add(new double[]{x, y});
            return this;
        }

        CircuitBuilder addSlalomPoles(double... xy) {
            // Pairs as in addWallPosts; a trailing odd value is dropped.
            for (int i = 0; i + 1 < xy.length; i += 2) slalomPoles.add(new double[]{xy[i], xy[i + 1]});
            return this;
        }

        CircuitBuilder addPoleRow(double y, double... xs) {
            // Adds one pole per x, all at the same y.
            for (double x : xs) slalomPoles.add(new double[]{x, y});
            return this;
        }
    }

    /**
     * Una estación de tiro: el cuadrado donde arranca, el rectángulo de tiro, tres arcos
     * del lado de direction y el lanzador, corrido 230 en x hacia shooterSide y 230 en y
     * hacia el lado contrario a los arcos.
     */
    static final class ShootingStation {
        /**
         * Coordinates are fixed at construction; the index fields below start at 0 and get their
         * values from the Circuit constructor.
         */
        final double squareX;
        final double squareY;
        final double rectX;
        final double rectY;
        final double direction;
        final double spacing;
        final double waitingX;
        final double waitingY;
        /**
         * The line through the hoop mouths; the nets extend 40 from it toward direction.
         */
        final double hoopY;
        final double shooterX;
        final double shooterY;
        /**
         * Hoop centre x values, one per hoop: rectX - 110, rectX and rectX + 110.
         */
        final double[] rackXs = new double[RACK_SIZE];
        /**
         * First of the station's 9 discs in the exported list.
         */
        int discStart;
        int shooterIndex;
        int squareIndex;
        int waitingBallIndex;
        int rackStart;

        ShootingStation(double squareX, double squareY, double rectX, double rectY, double direction, double shooterSide, double waitingX, double waitingY, double spacing) {
            this.squareX = squareX;
            this.squareY = squareY;
            this.rectX = rectX;
            this.rectY = rectY;
            this.direction = direction;
            this.spacing = spacing;
            this.waitingX = waitingX;
            this.waitingY = waitingY;
            // Circuit 2 example: 100 + (-1)(72 + 210) = -182.
            this.hoopY = rectY + direction * (RECT_HALF_DEPTH + HOOP_DISTANCE);
            // Circuit 2: rectX -100 gives hoops at -210, -100 and 10.
            for (int i = 0; i < RACK_SIZE; i++) rackXs[i] = rectX + (i - 1) * SHOOT_SPACING;
            this.shooterX = rectX + shooterSide * SHOOTER_OFFSET_X;
            // Subtracting moves the shooter away from the hoops: circuit 2 gets y = 100 + 230 =
            // 330.
            this.shooterY = rectY - direction * SHOOTER_OFFSET_Y;
        }

        boolean isOnRack(double xx, double yy) {
            // True whenever rackIndexAt finds a hoop.
            return rackIndexAt(xx, yy) >= 0;
        }

        /** El arco donde cae el punto (adentro de la red), o -1. */
        int rackIndexAt(double xx, double yy) {
            // Depth past the mouth in the hoop direction; negative means in front of the hoops.
            double along = (yy - hoopY) * direction;
            // Accepts depths 3 to 44 inclusive. Example: (-100, -200) in circuit 2 has depth 18.
            if (along < 3 || along > 44) return -1;
            // Needs |x - centre| under spacing - 2 (28 by default); the first matching hoop wins,
            // so (-100, -200) gives hoop 1.
            for (int i = 0; i < rackXs.length; i++) if (Math.abs(xx - rackXs[i]) < spacing - 2) return i;
            return -1;
        }

        boolean inRectangle(double x, double y) {
            // Inclusive box of 340 by 144 around the rectangle centre.
            return Math.abs(x - rectX) <= RECT_HALF_WIDTH && Math.abs(y - rectY) <= RECT_HALF_DEPTH;
        }

        boolean inSquare(double x, double y) {
            // Inclusive 84 by 84 box around the square centre.
            return Math.abs(x - squareX) <= DOOR_HALF && Math.abs(y - squareY) <= DOOR_HALF;
        }
    }

    /**
     * Franja entre minX y maxX donde se mueve un defensor, que espera en defenderX.
     */
    static final class DefenderBlock {
        final double minX;
        final double maxX;
        final double defenderX;
        final double spanEnd;
        /**
         * One-based route segment indices written by the Circuit constructor; both equal the route
         * length when no segment falls inside.
         */
        int firstSegmentIndex;
        int lastSegmentIndex;

        DefenderBlock(double minX, double maxX, double defenderX, double spanEnd) {
            this.minX = minX;
            this.maxX = maxX;
            this.defenderX = defenderX;
            this.spanEnd = spanEnd;
        }
    }
}
