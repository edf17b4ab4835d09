package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.TextFont;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Los controles táctiles de la cancha y el editor para acomodarlos ("Acomodar los controles").
 *
 * <p>Son ocho piezas ({@link #PIECES}). Cada una guarda dónde va (en partes del ancho y del alto
 * de la pantalla; NaN es el lugar de fábrica), su tamaño, su opacidad y si está deshabilitada;
 * todas juntas se agrandan con {@link #globalScale}. Además cada pieza se agranda sola con
 * {@link #pieceScale} según los milímetros por píxel de la pantalla ({@link SystemHelper#delay}),
 * para que en un teléfono chico se pueda tocar con el dedo.
 *
 * <p>Lo que se dibujó en el último cuadro (entre {@link #beginFrame} y {@link #endFrame}) es lo que
 * se toca: el palo ({@link #stickPoint}, {@link #grabAt}) y los botones ({@link #buttonAt}), que
 * {@link TouchSupport} pregunta desde el hilo de los toques.
 */
final class LayoutSettings {

    /** Las piezas, en el orden de los arreglos: el palo es la 3, el chat la 2 y los emojis la 5. */
    static final String[] PIECES = {"fila", "camara", "chat", "palo", "patear", "emoji", "escudo", "datos"};
    private static final String[] NAMES = {"Ajustes y Menú", "La cámara", "El chat", "El palo", "Patear",
            "Emojis", "El escudo", "FPS y ping"};
    /** Ancho y alto de cada pieza a escala 1. */
    private static final int[][] BASE = {{184, 40}, {144, 40}, {48, 40}, {196, 196}, {120, 120}, {64, 64},
            {48, 40}, {146, 24}};
    /** Alto mínimo de cada pieza en milímetros, cuando se sabe cuánto mide la pantalla. */
    private static final double[] MIN_MM = {7.5, 7.5, 7.5, 20, 13, 8, 7.5, 4.5};
    private static final int STICK = 3, KICK = 4, EMOJI = 5, STATS = 7;

    private static final Color PILL = new Color(9, 18, 42, 190);
    private static final Color PILL_LINE = new Color(255, 255, 255, 70);
    private static final Color GOLD = new Color(0xFFD166);
    private static final Color VEIL = new Color(4, 9, 20, 150);
    private static final Color GRID = new Color(255, 255, 255, 28);

    /** Dónde va el centro de cada pieza, en partes del ancho y del alto; NaN es el de fábrica. */
    final double[] xs = new double[PIECES.length];
    final double[] ys = new double[PIECES.length];
    final double[] sizes = new double[PIECES.length];
    final double[] opacities = new double[PIECES.length];
    final boolean[] disabled = new boolean[PIECES.length];
    double globalScale;
    /** En el editor, las piezas soltadas quedan sobre una cuadrícula. */
    boolean gridOn;
    /** La pieza elegida en el editor, o -1. */
    int selected = -1;
    /** Lo que dicen las pastillas de FPS y de PING, cuando se muestran. */
    String refreshRate = "", fpsRange = "";
    boolean showStats;

    private int dragging = -1;
    private double dragDX, dragDY;

    // What the last frame drew, for the touch thread.
    private static float[] stickNext, stick;
    private static Map<String, int[]> buttonsNext = new LinkedHashMap<>(), buttons = new LinkedHashMap<>();
    private static int grabPointer = -1;
    private static float knobX, knobY;

    LayoutSettings() {
        load(null);
    }

    /**
     * Cuánto se agranda la pieza para que su alto llegue a los milímetros mínimos. Sin saber
     * cuánto mide la pantalla (delay 0), o si ya llega, 1: nunca achica.
     */
    static double pieceScale(int piece) {
        double mmPerPixel = SystemHelper.delay;
        if (!(mmPerPixel > 0)) return 1;
        return Math.max(1, MIN_MM[piece] / (BASE[piece][1] * mmPerPixel));
    }

    /** La escala de la pantalla respecto de 1280x720. */
    static double scaleFor(int w, int h) {
        return Math.min(w / 1280.0, h / 720.0);
    }

    // ── Guardar y leer ──────────────────────────────────────────────────────────────────

    /**
     * "todos=1.1;palo=0.5:0.5:1.5:1.0:0;...;grilla=1": lo de fábrica no se escribe, así que sin
     * cambios queda "todos=1.0".
     */
    String serialize() {
        StringBuilder sb = new StringBuilder("todos=").append(globalScale);
        for (int i = 0; i < PIECES.length; i++) {
            if (Double.isNaN(xs[i]) && Double.isNaN(ys[i]) && sizes[i] == 1 && opacities[i] == 1 && !disabled[i]) {
                continue;
            }
            sb.append(';').append(PIECES[i]).append('=').append(xs[i]).append(':').append(ys[i]).append(':')
                    .append(sizes[i]).append(':').append(opacities[i]).append(':').append(disabled[i] ? 1 : 0);
        }
        if (gridOn) sb.append(";grilla=1");
        return sb.toString();
    }

    /** Vuelve a lo de fábrica y lee lo guardado; lo que no se entiende se saltea y lo que se pasa se acota. */
    void load(String text) {
        Arrays.fill(xs, Double.NaN);
        Arrays.fill(ys, Double.NaN);
        Arrays.fill(sizes, 1.0);
        Arrays.fill(opacities, 1.0);
        Arrays.fill(disabled, false);
        globalScale = 1.0;
        gridOn = false;
        selected = -1;
        dragging = -1;
        if (text == null) return;
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim();
            String[] values = part.substring(eq + 1).split(":");
            try {
                if (key.equals("todos")) {
                    double g = Double.parseDouble(values[0]);
                    if (!Double.isNaN(g)) globalScale = clamp(g, 0.6, 1.8);
                } else if (key.equals("grilla")) {
                    gridOn = values[0].trim().equals("1");
                } else {
                    int i = Arrays.asList(PIECES).indexOf(key);
                    if (i < 0 || values.length < 2) continue;
                    double[] v = {Double.NaN, Double.NaN, 1, 1, 0};
                    for (int k = 0; k < Math.min(5, values.length); k++) v[k] = Double.parseDouble(values[k]);
                    xs[i] = clamp(v[0], 0, 1);
                    ys[i] = clamp(v[1], 0, 1);
                    sizes[i] = Double.isNaN(v[2]) ? 1 : clamp(v[2], 0.1, 2.5);
                    opacities[i] = Double.isNaN(v[3]) ? 1 : clamp(v[3], 0, 1);
                    disabled[i] = v[4] == 1;
                }
            } catch (NumberFormatException unreadable) {
                // The part keeps its factory values.
            }
        }
    }

    /** NaN queda NaN. */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // ── Dónde va cada pieza ─────────────────────────────────────────────────────────────

    private double pieceFactor(int i, double screen) {
        return screen * globalScale * sizes[i] * pieceScale(i);
    }

    /** {x, y, ancho, alto} de cada pieza en esa pantalla, adentro de ella. */
    private double[][] place(int w, int h) {
        double s = scaleFor(w, h);
        double[][] r = new double[PIECES.length][4];
        for (int i = 0; i < PIECES.length; i++) {
            double k = pieceFactor(i, s);
            r[i][2] = BASE[i][0] * k;
            r[i][3] = BASE[i][1] * k;
        }
        double margin = 8 * s, low = 24 * s;
        // Arriba: los datos a la izquierda; a la derecha, de afuera hacia adentro, Ajustes y Menú
        // y el chat, y debajo de ellos el escudo y la cámara, que así no tapan lo de arriba al medio
        // (el marcador, las pestañas).
        r[STATS][0] = margin;
        r[STATS][1] = margin;
        double right = w - margin, top = margin;
        for (int i : new int[]{0, 2, 6, 1}) {
            if (i == 6) {
                right = w - margin;
                top += r[0][3] + margin;
            }
            r[i][0] = right - r[i][2];
            r[i][1] = top;
            right = r[i][0] - margin;
        }
        // Abajo: el palo a la izquierda, la X a la derecha y los emojis sobre la X.
        r[STICK][0] = low;
        r[STICK][1] = h - low - r[STICK][3];
        r[KICK][0] = w - low - r[KICK][2];
        r[KICK][1] = h - low - r[KICK][3];
        r[EMOJI][0] = r[KICK][0] + (r[KICK][2] - r[EMOJI][2]) / 2;
        r[EMOJI][1] = r[KICK][1] - 12 * s - r[EMOJI][3];
        for (int i = 0; i < PIECES.length; i++) {
            if (!Double.isNaN(xs[i])) r[i][0] = xs[i] * w - r[i][2] / 2;
            if (!Double.isNaN(ys[i])) r[i][1] = ys[i] * h - r[i][3] / 2;
            r[i][0] = Math.max(0, Math.min(w - r[i][2], r[i][0]));
            r[i][1] = Math.max(0, Math.min(h - r[i][3], r[i][1]));
        }
        return r;
    }

    private static int[] box(double x, double y, double w, double h) {
        int left = (int) Math.round(x), top = (int) Math.round(y);
        return new int[]{left, top, (int) Math.round(x + w) - left, (int) Math.round(y + h) - top};
    }

    /** Dónde empieza lo que va arriba al medio (el marcador): después de las pastillas de FPS y PING. */
    int scoreboardX(int w, int h) {
        double s = scaleFor(w, h);
        if (!showStats || disabled[STATS]) return (int) Math.round(8 * s);
        double[] d = place(w, h)[STATS];
        return (int) Math.round(d[0] + d[2]) + (int) Math.round(8 * s);
    }

    // ── Los toques (hilo de los toques) ─────────────────────────────────────────────────

    static synchronized void beginFrame() {
        stickNext = null;
        buttonsNext = new LinkedHashMap<>();
    }

    static synchronized void endFrame() {
        stick = stickNext;
        buttons = buttonsNext;
    }

    /** {x, y, radio} del palo del último cuadro (radio 0 si está deshabilitado), o null si no se dibujó. */
    static synchronized float[] stickPoint() {
        return stick == null ? null : stick.clone();
    }

    /**
     * Un dedo en x, y: si es el que ya tiene el palo, lo mueve; si no, lo agarra cuando cae en el
     * palo y nadie lo tiene.
     */
    static synchronized boolean grabAt(int pointerId, float x, float y) {
        if (grabPointer != pointerId) {
            if (grabPointer != -1 || stick == null || stick[2] <= 0) return false;
            if (Math.hypot(x - stick[0], y - stick[1]) > stick[2] * 1.25) return false;
            grabPointer = pointerId;
        }
        if (stick != null && stick[2] > 0) {
            float dx = (x - stick[0]) / stick[2], dy = (y - stick[1]) / stick[2];
            float length = (float) Math.hypot(dx, dy);
            // The knob stays inside the stick's circle.
            if (length > 1) {
                dx /= length;
                dy /= length;
            }
            knobX = dx;
            knobY = dy;
        }
        return true;
    }

    static synchronized boolean isGrabbed() {
        return grabPointer != -1;
    }

    static synchronized void clearTouch() {
        grabPointer = -1;
        knobX = knobY = 0;
    }

    /** Hacia dónde apunta el palo: x e y de -1 a 1. */
    static synchronized float[] knob() {
        return new float[]{knobX, knobY};
    }

    /** El botón del último cuadro que está en x, y ("ajustes", "patear"...), o null. */
    static synchronized String buttonAt(float x, float y) {
        for (Map.Entry<String, int[]> e : buttons.entrySet()) {
            int[] b = e.getValue();
            if (x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3]) return e.getKey();
        }
        return null;
    }

    // ── Dibujo ──────────────────────────────────────────────────────────────────────────

    private static Color faded(Color c, double opacity) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(c.getAlpha() * opacity));
    }

    /**
     * Los controles sobre la cancha: arriba siempre; el palo, la X y los emojis solo jugando. El
     * escudo se prende con la barra a la vista y el globito lleva un punto dorado con chat nuevo.
     */
    void renderScene(CanvasGraphics g, Scene scene, int w, int h, boolean playing, boolean sideBarShown,
                     boolean newChat) {
        double[][] r = place(w, h);
        double s = scaleFor(w, h);
        synchronized (LayoutSettings.class) {
            for (int i = 0; i < PIECES.length; i++) {
                boolean gameOnly = i == STICK || i == KICK || i == EMOJI;
                if (gameOnly && !playing || i == STATS && !showStats) continue;
                if (disabled[i]) {
                    if (i == STICK) {
                        stickNext = new float[]{(float) (r[i][0] + r[i][2] / 2), (float) (r[i][1] + r[i][3] / 2), 0};
                    }
                    continue;
                }
                Map<String, int[]> boxes = drawPiece(g, scene, i, r[i], pieceFactor(i, s), opacities[i],
                        sideBarShown, newChat);
                for (Map.Entry<String, int[]> e : boxes.entrySet()) {
                    scene.label("tactil:" + e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2], e.getValue()[3]);
                    if (!e.getKey().equals("datos") && !e.getKey().equals("palo")) buttonsNext.put(e.getKey(), e.getValue());
                }
                if (i == STICK) {
                    stickNext = new float[]{(float) (r[i][0] + r[i][2] / 2), (float) (r[i][1] + r[i][3] / 2),
                            (float) (r[i][2] / 2)};
                }
            }
        }
    }

    /** Dibuja la pieza en p ({x, y, ancho, alto}) y devuelve las cajas de sus botones. */
    private Map<String, int[]> drawPiece(CanvasGraphics g, Scene scene, int piece, double[] p, double k,
                                         double opacity, boolean sideBarShown, boolean newChat) {
        Map<String, int[]> boxes = new LinkedHashMap<>();
        double x = p[0], y = p[1];
        TextFont font = scene.font(3, 13 * k);
        Color text = faded(Scene.textColor, opacity);
        switch (PIECES[piece]) {
            case "fila" -> {
                boxes.put("ajustes", pill(g, scene, box(x, y, 96 * k, 40 * k), "AJUSTES", font, opacity));
                boxes.put("menu", pill(g, scene, box(x + 104 * k, y, 80 * k, 40 * k), "MENÚ", font, opacity));
            }
            case "camara" -> {
                int[] camera = pill(g, scene, box(x, y, 52 * k, 40 * k), "", font, opacity);
                g.setColor(text);
                int bw = (int) Math.round(22 * k), bh = (int) Math.round(15 * k);
                int cx = camera[0] + camera[2] / 2, cy = camera[1] + camera[3] / 2;
                g.fillRoundRect(cx - bw / 2, cy - bh / 2, bw, bh, bh / 3, bh / 3);
                g.setColor(faded(PILL, opacity));
                g.fillOval(cx - bh / 3, cy - bh / 3, bh * 2 / 3, bh * 2 / 3);
                boxes.put("camara", camera);
                boxes.put("mas", pill(g, scene, box(x + 58 * k, y, 40 * k, 40 * k), "+", font, opacity));
                boxes.put("menos", pill(g, scene, box(x + 104 * k, y, 40 * k, 40 * k), "−", font, opacity));
            }
            case "chat" -> {
                int[] b = pill(g, scene, box(x, y, 48 * k, 40 * k), "", font, opacity);
                int bw = (int) Math.round(24 * k), bh = (int) Math.round(16 * k);
                int bx = b[0] + (b[2] - bw) / 2, by = b[1] + (b[3] - bh) / 2 - 2;
                g.setColor(text);
                g.fillRoundRect(bx, by, bw, bh, bh / 2, bh / 2);
                g.fillPolygon(new int[]{bx + bw / 4, bx + bw / 2, bx + bw / 4}, new int[]{by + bh - 1, by + bh - 1, by + bh + bh / 2}, 3);
                if (newChat) {
                    g.setColor(faded(GOLD, opacity));
                    int dot = (int) Math.round(9 * k);
                    g.fillOval(b[0] + b[2] - dot - 3, b[1] + 3, dot, dot);
                }
                boxes.put("chat", b);
            }
            case "escudo" -> {
                int[] b = pill(g, scene, box(x, y, 48 * k, 40 * k), "", font, opacity);
                int sw = (int) Math.round(20 * k), sh = (int) Math.round(24 * k);
                int sx = b[0] + (b[2] - sw) / 2, sy = b[1] + (b[3] - sh) / 2;
                g.setColor(faded(sideBarShown ? Scene.ACCENT_COLOR : Scene.textColor, opacity));
                g.fillPolygon(new int[]{sx, sx + sw, sx + sw, sx + sw / 2, sx},
                        new int[]{sy, sy, sy + sh * 3 / 5, sy + sh, sy + sh * 3 / 5}, 5);
                boxes.put("escudo", b);
            }
            case "datos" -> {
                int[] b = box(x, y, 146 * k, 24 * k);
                TextFont small = scene.font(2, 11 * k);
                pill(g, scene, box(x, y, 70 * k, 24 * k), "FPS " + refreshRate, small, opacity);
                pill(g, scene, box(x + 76 * k, y, 70 * k, 24 * k), "PING " + fpsRange, small, opacity);
                boxes.put("datos", b);
            }
            case "palo" -> {
                int[] b = box(x, y, p[2], p[3]);
                g.setColor(faded(new Color(255, 255, 255, 40), opacity));
                g.fillOval(b[0], b[1], b[2], b[3]);
                g.setColor(faded(PILL_LINE, opacity));
                g.drawOval(b[0], b[1], b[2] - 1, b[3] - 1);
                float[] aim = grabPointer != -1 ? new float[]{knobX, knobY} : new float[]{0, 0};
                double radius = p[2] / 2, knob = radius * 0.45;
                double kx = x + radius + aim[0] * radius * 0.55, ky = y + radius + aim[1] * radius * 0.55;
                g.setColor(faded(new Color(255, 255, 255, 150), opacity));
                g.fillOval((int) Math.round(kx - knob), (int) Math.round(ky - knob), (int) Math.round(knob * 2), (int) Math.round(knob * 2));
                boxes.put("palo", b);
            }
            case "patear" -> {
                int[] b = box(x, y, p[2], p[3]);
                g.setColor(faded(new Color(56, 182, 255, 120), opacity));
                g.fillOval(b[0], b[1], b[2], b[3]);
                g.setColor(text);
                scene.drawCentered(g, scene.font(4, 34 * k), "X", b[0], b[2], Scene.centerY(g, scene.font(4, 34 * k), b[1], b[3]));
                boxes.put("patear", b);
            }
            default -> {
                int[] b = box(x, y, p[2], p[3]);
                g.setColor(faded(PILL, opacity));
                g.fillOval(b[0], b[1], b[2], b[3]);
                g.setColor(text);
                int eye = Math.max(2, (int) Math.round(6 * k));
                int cx = b[0] + b[2] / 2, cy = b[1] + b[3] / 2;
                g.fillOval(cx - eye * 2, cy - eye * 2, eye, eye);
                g.fillOval(cx + eye, cy - eye * 2, eye, eye);
                g.drawArc(cx - eye * 2, cy - eye, eye * 4, eye * 3, 200, 140);
                boxes.put("emoji", b);
            }
        }
        return boxes;
    }

    private int[] pill(CanvasGraphics g, Scene scene, int[] b, String label, TextFont font, double opacity) {
        g.setColor(faded(PILL, opacity));
        g.fillRoundRect(b[0], b[1], b[2], b[3], b[3], b[3]);
        g.setColor(faded(PILL_LINE, opacity));
        g.drawRoundRect(b[0], b[1], b[2] - 1, b[3] - 1, b[3], b[3]);
        if (!label.isEmpty()) {
            g.setColor(faded(Scene.textColor, opacity));
            scene.drawCentered(g, font, label, b[0], b[2], Scene.centerY(g, font, b[1], b[3]));
        }
        return b;
    }

    // ── El editor ───────────────────────────────────────────────────────────────────────

    /** El centro c en una pantalla de ese tamaño, adentro y, con paso, sobre la cuadrícula. */
    private static double fit(double c, double half, int size, int step) {
        c = Math.max(half, Math.min(size - half, c));
        if (step > 0) {
            long k = Math.round(c / step);
            if (k * step < half) k = (long) Math.ceil(half / step);
            if (k * step > size - half) k = (long) Math.floor((size - half) / step);
            c = k * (double) step;
        }
        return c;
    }

    private static boolean inside(int[] b, int x, int y) {
        return x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3];
    }

    /**
     * Un cuadro del editor: cada pieza se arrastra con el dedo y se elige; abajo de todo, en el
     * cuadro del medio, su tamaño, su opacidad y deshabilitarla, la cuadrícula, Restablecer y Listo.
     * Devuelve true cuando se tocó Listo.
     */
    boolean drawEditor(CanvasGraphics g, Scene scene, int w, int h) {
        Scene.prepare(g);
        double s = scaleFor(w, h);
        int step = gridOn ? (int) Math.round(s * 40.0) : 0;
        g.setColor(VEIL);
        g.fillRect(0, 0, w, h);
        if (step > 0) {
            g.setColor(GRID);
            for (int gx = step; gx < w; gx += step) g.fillRect(gx, 0, 1, h);
            for (int gy = step; gy < h; gy += step) g.fillRect(0, gy, w, 1);
        }
        int pw = Math.min(460, w - 40), ph = 232;
        int[] panel = {(w - pw) / 2, (h - ph) / 2, pw, ph};

        double[][] r = place(w, h);
        if (dragging >= 0) {
            double[] p = r[dragging];
            double cx = fit(scene.pointerX - dragDX, p[2] / 2, w, step);
            double cy = fit(scene.pointerY - dragDY, p[3] / 2, h, step);
            xs[dragging] = cx / w;
            ys[dragging] = cy / h;
            // Released: the piece stays where it was dropped.
            if (!scene.pressed) dragging = -1;
            r = place(w, h);
        } else if (scene.pressed && !inside(panel, scene.pressX, scene.pressY)) {
            for (int i = PIECES.length - 1; i >= 0; i--) {
                if (inside(box(r[i][0], r[i][1], r[i][2], r[i][3]), scene.pressX, scene.pressY)) {
                    dragging = i;
                    selected = i;
                    dragDX = scene.pressX - (r[i][0] + r[i][2] / 2);
                    dragDY = scene.pressY - (r[i][1] + r[i][3] / 2);
                    break;
                }
            }
        }
        for (int i = 0; i < PIECES.length; i++) {
            int[] b = box(r[i][0], r[i][1], r[i][2], r[i][3]);
            drawPiece(g, scene, i, r[i], pieceFactor(i, s), disabled[i] ? 0.35 : Math.max(0.35, opacities[i]), false, false);
            g.setColor(i == selected ? Scene.ACCENT_COLOR : Scene.borderHoverColor);
            ShapeTransform old = g.getStroke();
            g.setStroke(disabled[i] ? new DashedStroke(2f, 0, 0, 10f, new float[]{6f, 5f}, 0f) : new DashedStroke(2f));
            g.drawRoundRect(b[0] - 3, b[1] - 3, b[2] + 5, b[3] + 5, 14, 14);
            g.setStroke(old);
            scene.label("acomodar:" + PIECES[i], b[0], b[1], b[2], b[3]);
            if (dragging < 0 && scene.clicked(b[0], b[1], b[2], b[3]) && !inside(panel, scene.clickX, scene.clickY)) {
                selected = i;
            }
        }

        int px = panel[0], py = panel[1];
        scene.drawPanelBackground(g, px, py, pw, ph);
        scene.drawTitle(g, selected >= 0 ? NAMES[selected] : "Tocá un control y arrastralo", px + 18, py + 12, pw - 36, pw - 36);
        int sliderX = px + 130, sliderW = pw - 130 - 76;
        if (selected >= 0) {
            int sel = selected;
            g.setColor(Scene.textColor);
            scene.drawString(g, scene.normalFont, "Tamaño", px + 18, Scene.centerY(g, scene.normalFont, py + 52, 28));
            double size = scene.drawSlider(g, "acomodar:tamano", sliderX, py + 52, sliderW, 28, 0.1, 2.5, 0.05, sizes[sel], Scene.sliderColor);
            sizes[sel] = Math.round(size * 100) / 100.0;
            g.setColor(Scene.textColor);
            scene.drawRight(g, scene.normalFont, Math.round(sizes[sel] * 100) + " %", px + pw - 18, Scene.centerY(g, scene.normalFont, py + 52, 28));
            scene.drawString(g, scene.normalFont, "Opacidad", px + 18, Scene.centerY(g, scene.normalFont, py + 88, 28));
            double opacity = scene.drawSlider(g, "acomodar:opacidad", sliderX, py + 88, sliderW, 28, 0, 1, 0.05, opacities[sel], Scene.sliderColor);
            opacities[sel] = Math.round(opacity * 100) / 100.0;
            g.setColor(Scene.textColor);
            scene.drawRight(g, scene.normalFont, Math.round(opacities[sel] * 100) + " %", px + pw - 18, Scene.centerY(g, scene.normalFont, py + 88, 28));
            if (textButton(g, scene, px + 18, py + 128, pw - 36, disabled[sel] ? "Habilitar botón" : "Deshabilitar botón", "acomodar:apagar", false)) {
                disabled[sel] = !disabled[sel];
            }
        }
        int third = (pw - 36 - 16) / 3;
        int rowY = py + ph - 48;
        if (textButton(g, scene, px + 18, rowY, third, "Cuadrícula", "acomodar:cuadricula", gridOn)) {
            gridOn = !gridOn;
        }
        if (textButton(g, scene, px + 26 + third, rowY, third, "Restablecer", "acomodar:todo", false)) {
            load(null);
        }
        return textButton(g, scene, px + 34 + third * 2, rowY, pw - 52 - third * 2, "Listo", "acomodar:listo", true);
    }

    private static boolean textButton(CanvasGraphics g, Scene scene, int x, int y, int w, String text, String id,
                                      boolean lit) {
        int h = 34;
        boolean clicked = scene.button(g, x, y, w, h, true, lit ? Scene.selectedColors : Scene.buttonColors, id);
        g.setColor(scene.textColorOn(lit ? Scene.selectedColors : Scene.buttonColors, true, Scene.textColor));
        scene.drawCentered(g, scene.labelFont, text, x, w, Scene.centerY(g, scene.labelFont, y, h) + scene.textOffset);
        return clicked;
    }
}
