package com.fenmenia.motor;

import com.fenmenia.awt.AppHost;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.LinearGradientPaint;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.TextMetrics;
import com.fenmenia.awt.event.MouseEvent;
import com.fenmenia.awt.event.MouseListener;
import com.fenmenia.awt.event.MouseMotionListener;
import com.fenmenia.awt.event.MouseWheelEvent;
import com.fenmenia.awt.event.MouseWheelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * El pintor de las pantallas: letras, textos, botones, casillas, barritas, listas desplegables y
 * recuadritos de ayuda, dibujados en modo inmediato (cada cuadro se vuelve a dibujar todo y cada
 * control devuelve lo que tocó el usuario). Lee el mouse o el dedo que le pasa la ventana.
 *
 * <p>La ventana lo agrega como oyente del mouse, del movimiento y de la rueda (o le pasa los
 * toques con {@link #touch}), y llama a {@link #beginDraw} al empezar cada cuadro: ahí pasan a
 * este cuadro el clic, la suelta y la rueda que llegaron desde el anterior. Un clic se usa una
 * sola vez por cuadro ({@link #claimClick}).
 */
final class Scene implements MouseListener, MouseMotionListener, MouseWheelListener {

    /** Tema de ÑandutíHax ("nh_tema"); apagado, los cuadros se ven con el estilo clásico. */
    static boolean modernStyle = true;

    static final Color ACCENT_COLOR = new Color(0x38B6FF);
    /** Fondo del campo de texto con el tema apagado. */
    static final Color INPUT_COLOR = new Color(0x111619);
    static final Color FOCUS_BORDER_COLOR = new Color(56, 182, 255, 200);
    static final Color[] ACCENT_COLORS = {new Color(0x7FB8D8), new Color(0x38B6FF)};
    static final Color textColor = new Color(232, 241, 255);
    static final Color borderColor = new Color(255, 255, 255, 36);
    static final Color borderHoverColor = new Color(255, 255, 255, 96);
    static final Color sliderColor = new Color(0x38B6FF);
    static final Color scrollbarColor = new Color(255, 255, 255, 60);
    /** Fondo del marcador con el tema. */
    static final Color panelColor = new Color(9, 18, 42, 217);
    /**
     * Lista desplegable: caja, caja con el puntero encima, borde y flecha, fondo de la lista,
     * opción con el puntero encima y opción elegida.
     */
    static final Color[] dropdownColor = {new Color(0x121D38), new Color(0x16254A), new Color(0x6E7B90),
            new Color(0x111B36), new Color(0x1D3D6B), new Color(0x17305A)};
    /** Botón quieto y con el puntero encima. */
    static final Color[] buttonColors = {new Color(0x16254A), new Color(0x1D3D6B)};
    /** Botón o pestaña elegida. */
    static final Color[] selectedColors = {new Color(0x38B6FF), new Color(0x5CC4FF)};

    private static final Color DARK_TEXT = new Color(0x0B1A33);
    private static final Color PANEL_FILL = new Color(9, 18, 42, 242);
    private static final Color PANEL_FILL_CLASSIC = new Color(26, 33, 37, 242);
    private static final Color TOOLTIP_FILL = new Color(6, 12, 26, 235);
    private static final Color TOOLTIP_DETAIL = new Color(0xA9B6D3);
    private static final Color BACKGROUND_TOP = new Color(0x0E1A38);
    private static final Color BACKGROUND_BOTTOM = new Color(0x050A18);
    /** Milisegundos que tarda una animación de puntero encima en ir de 0 a 1. */
    private static final double HOVER_MS = 140.0;
    /** Milisegundos con el puntero quieto sobre un control antes de mostrar su ayuda. */
    private static final long TOOLTIP_DELAY_MS = 500L;

    // ── Letras ──────────────────────────────────────────────────────────────────────────
    /** Letra de los textos comunes. */
    TextFont normalFont;
    /** Letra de las etiquetas, pestañas y lo que va resaltado. */
    TextFont labelFont;
    /** Letra del marcador con el tema. */
    TextFont hudFont;
    private final Map<String, TextFont> fontCache = new HashMap<>();

    // ── Lo que manda la ventana ─────────────────────────────────────────────────────────
    /** Dónde está el puntero; lejos de la pantalla cuando no hay ninguno. */
    int pointerX = -10_000, pointerY = -10_000;
    /** El botón o el dedo está apretado ahora. */
    boolean pressed;
    /** Dónde empezó la última apretada. */
    int pressX, pressY;
    /** En este cuadro se soltó el botón; clickX y clickY dicen dónde. */
    boolean mouseReleased;
    /** En este cuadro hubo un clic (una apretada que se soltó) en clickX, clickY. */
    boolean mouseClicked;
    /** El clic de este cuadro ya lo tomó alguien. */
    boolean mouseConsumed;
    int clickX, clickY;
    /** Pasos de la rueda de este cuadro; positivo hacia abajo. Quien los usa los pone en 0. */
    int wheelRotation;
    /** Hora del cuadro, en ms. */
    long now = System.currentTimeMillis();

    // ── Lo que ponen las pantallas ──────────────────────────────────────────────────────
    /**
     * Se está dibujando una capa que va arriba de todo (el menú, el cajón, el chat). Sus zonas
     * tapan a las de abajo: desde el cuadro siguiente, lo que no es de una capa de arriba no se
     * entera del puntero dentro de ellas.
     */
    boolean inMenu;
    /** Nadie recibe el puntero (por ejemplo, mientras se espera una tecla para asignar). */
    boolean inputBlocked;
    /** Hay una lista desplegable abierta: hasta que se cierre, solo ella recibe el puntero. */
    boolean overlayVisible;
    /** Un control tiene agarrado el puntero (una barrita que se arrastra). */
    boolean pointerCaptured;
    /** Algo pide otro cuadro después de este (un arrastre, una animación). */
    boolean needsRedraw;
    /** El cuadro anterior pidió este. */
    boolean redrawPending;
    /**
     * Este cuadro se redibuja entero: cambió algo fuera del dibujo, como una lista cerrada con
     * Esc. La ventana también lo puede prender durante un cuadro.
     */
    boolean redrawForced;
    /** Cuadros que quedan por redibujar después de una entrada de mouse o rueda. */
    int pendingRedraws;
    /** Una capa ya se redibujó por tiempo en este cuadro, así que las otras esperan más. */
    boolean throttleRedraws;
    /** Cursor de mano o de texto pedido en este cuadro. */
    boolean handCursor, textCursor;
    /** Alguna animación de puntero encima todavía se está moviendo. */
    boolean hoverChanged;
    /** Ayuda del control que tiene el puntero: texto, clave del control, atajo o aviso, y caja. */
    String tooltipText, tooltipTitle, tooltipDetail;
    int[] tooltipBounds;
    /** Zonas nombradas de este cuadro: {x, y, ancho, alto}. */
    final Map<String, int[]> boxes = new LinkedHashMap<>();
    /** Si no es null, cada zona nombrada también se anota acá. */
    Map<String, int[]> hitRegionRecorder;
    /** 1 si el último {@link #button} está apretado: el texto encima baja un píxel. */
    int textOffset;

    // ── Estado propio ───────────────────────────────────────────────────────────────────
    private boolean pendingPress, pendingRelease, pendingClick, pressOpen, pendingForce;
    private int pendingClickX, pendingClickY, pendingWheel;
    /** Una apretada empezó en este cuadro. */
    private boolean pressBegan;
    private long lastFrameTime = now;
    private double frameDelta;
    private final Map<String, double[]> hoverValues = new HashMap<>();
    /** Claves de las zonas anotadas por una capa de arriba. */
    private final Set<String> overlayIds = new HashSet<>();
    private final List<int[]> overlayRegions = new ArrayList<>();
    private String activeSlider;
    private boolean sliderSeen;
    private String popupId;
    private String[] popupOptions;
    private int[] popupBox;
    private TextFont popupFont;
    private Color[] popupPalette;
    private int popupIndex;
    private boolean popupSeen;
    private boolean drawingPopup;
    private final Map<String, Integer> popupChoices = new HashMap<>();
    private boolean overlaysDrawn;
    private String tooltipId;
    private long tooltipSince;
    private boolean textFieldSeen;

    Scene() {
        normalFont = font(0, 14.0);
        labelFont = font(2, 14.0);
        hudFont = font(4, 20.0);
    }

    // ── Cuadros y entrada ───────────────────────────────────────────────────────────────

    /**
     * Empieza un cuadro: el clic, la suelta y la rueda que llegaron desde el cuadro anterior pasan
     * a este, y se borra lo que cada cuadro vuelve a anotar (zonas, cursor, ayuda).
     */
    synchronized void beginDraw() {
        now = System.currentTimeMillis();
        // A long pause (or the first frame) counts as 100 ms, so animations don't jump.
        frameDelta = Math.max(0, Math.min(100, now - lastFrameTime));
        lastFrameTime = now;

        mouseReleased = pendingRelease;
        mouseClicked = pendingClick;
        clickX = pendingClickX;
        clickY = pendingClickY;
        pressBegan = pendingPress;
        wheelRotation = pendingWheel;
        pendingRelease = pendingClick = pendingPress = false;
        pendingWheel = 0;
        mouseConsumed = false;

        redrawPending = needsRedraw;
        needsRedraw = false;
        redrawForced = pendingForce;
        pendingForce = false;
        if (pendingRedraws > 0) pendingRedraws--;
        throttleRedraws = false;

        // The regions drawn by the upper layers last frame cover the lower layers this frame.
        overlayRegions.clear();
        for (Map.Entry<String, int[]> e : boxes.entrySet()) {
            if (overlayIds.contains(e.getKey())) overlayRegions.add(e.getValue());
        }
        boxes.clear();

        handCursor = textCursor = hoverChanged = false;
        // The tooltip wait restarts when no control asked for one last frame.
        if (tooltipText == null) tooltipId = null;
        tooltipText = tooltipTitle = tooltipDetail = null;
        tooltipBounds = null;
        textOffset = 0;
        overlaysDrawn = false;

        // A slider or a list that was not drawn last frame lets go.
        if (!sliderSeen) activeSlider = null;
        sliderSeen = false;
        pointerCaptured = activeSlider != null;
        if (!popupSeen) popupId = null;
        popupSeen = false;
        overlayVisible = popupId != null;

        if (!textFieldSeen) Medidas.yDelTexto = -1;
        textFieldSeen = false;
    }

    /**
     * Un toque en x, y: aprieta ahí y, si no queda apretado, suelta en el mismo lugar (un clic
     * completo). Llega al cuadro en el próximo {@link #beginDraw}.
     */
    synchronized void touch(int x, int y, boolean held) {
        pointerX = x;
        pointerY = y;
        pressAt(x, y);
        if (held) {
            pressed = true;
        } else {
            releaseAt(x, y);
        }
    }

    private void pressAt(int x, int y) {
        pressX = x;
        pressY = y;
        pendingPress = true;
        pressOpen = true;
        pendingRedraws = 2;
    }

    private void releaseAt(int x, int y) {
        pressed = false;
        pendingRelease = true;
        pendingClickX = x;
        pendingClickY = y;
        // Only a release that ends a press makes a click.
        if (pressOpen) pendingClick = true;
        pressOpen = false;
        pendingRedraws = 2;
    }

    @Override
    public synchronized void mousePressed(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
        pressed = true;
        pressAt(e.getX(), e.getY());
    }

    @Override
    public synchronized void mouseReleased(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
        releaseAt(e.getX(), e.getY());
    }

    /** Los clics salen de cada suelta, así que este evento no agrega nada. */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public synchronized void mouseMoved(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
    }

    @Override
    public synchronized void mouseDragged(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
    }

    @Override
    public synchronized void mouseWheelMoved(MouseWheelEvent e) {
        pendingWheel += e.getWheelRotation();
        pendingRedraws = 2;
    }

    // ── Puntero ─────────────────────────────────────────────────────────────────────────

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** El punto no le llega a quien pregunta ahora. */
    private boolean blockedAt(int px, int py) {
        if (inputBlocked) return true;
        if (drawingPopup) return false;
        if (overlayVisible) return true;
        if (!inMenu) {
            for (int[] r : overlayRegions) {
                if (inside(px, py, r[0], r[1], r[2], r[3])) return true;
            }
        }
        return false;
    }

    /** El puntero está sobre la caja. */
    boolean isHovered(int x, int y, int w, int h) {
        return !pointerCaptured && inside(pointerX, pointerY, x, y, w, h) && !blockedAt(pointerX, pointerY);
    }

    /** Está apretado, la apretada empezó en la caja y el puntero sigue en ella. */
    boolean isPressed(int x, int y, int w, int h) {
        return pressed && !pointerCaptured && inside(pressX, pressY, x, y, w, h)
                && inside(pointerX, pointerY, x, y, w, h) && !blockedAt(pressX, pressY);
    }

    /** Una apretada empezó en la caja en este cuadro. */
    boolean pressStarted(int x, int y, int w, int h) {
        return pressBegan && inside(pressX, pressY, x, y, w, h) && !blockedAt(pressX, pressY);
    }

    /** Hay un clic libre en este cuadro que empezó y terminó en la caja. No lo toma. */
    boolean clicked(int x, int y, int w, int h) {
        return mouseClicked && !mouseConsumed && inside(clickX, clickY, x, y, w, h)
                && inside(pressX, pressY, x, y, w, h) && !blockedAt(clickX, clickY);
    }

    /** Como {@link #clicked}, pero además toma el clic, así nadie más lo recibe en este cuadro. */
    boolean claimClick(int x, int y, int w, int h) {
        if (!clicked(x, y, w, h)) return false;
        mouseConsumed = true;
        return true;
    }

    /** En este cuadro se soltó dentro de la caja. */
    boolean isReleasedIn(int x, int y, int w, int h) {
        return mouseReleased && inside(clickX, clickY, x, y, w, h) && !blockedAt(clickX, clickY);
    }

    /** Toma el clic de este cuadro sin dárselo a nadie. */
    void swallowClick() {
        mouseConsumed = true;
    }

    /**
     * Avance de 0 a 1 de la animación de puntero encima de cada control: sube con el puntero
     * encima y baja sin él, en {@link #HOVER_MS} ms.
     */
    double hoverProgress(String id, boolean hover) {
        double[] value = hoverValues.get(id);
        if (value == null) {
            if (!hover) return 0.0;
            value = new double[1];
            hoverValues.put(id, value);
        }
        double step = frameDelta / HOVER_MS;
        value[0] = Math.max(0.0, Math.min(1.0, value[0] + (hover ? step : -step)));
        double result = value[0];
        if (hover ? result < 1.0 : result > 0.0) {
            hoverChanged = true;
            needsRedraw = true;
        } else if (!hover) {
            hoverValues.remove(id);
        }
        return result;
    }

    /** Anota una zona nombrada de este cuadro. */
    void label(String id, int x, int y, int w, int h) {
        int[] box = {x, y, w, h};
        boxes.put(id, box);
        if (hitRegionRecorder != null) hitRegionRecorder.put(id, box);
        if (inMenu) overlayIds.add(id);
        else overlayIds.remove(id);
    }

    /** La ayuda de un botón, sacada de {@link TooltipTexts}; apagado, muestra el porqué. */
    void trackButton(String id, boolean enabled, int x, int y, int w, int h) {
        String[] texts = TooltipTexts.getTexts(id);
        if (texts == null) return;
        String detail = !enabled && texts[2] != null ? texts[2] : texts[1];
        tooltip(id, texts[0], detail, x, y, w, h);
    }

    /** Con el puntero sobre la caja, deja la ayuda para que {@link #drawOverlays} la dibuje. */
    void tooltip(String id, String text, String detail, int x, int y, int w, int h) {
        if (text == null || !isHovered(x, y, w, h)) return;
        if (!id.equals(tooltipId)) {
            tooltipId = id;
            tooltipSince = now;
        }
        tooltipTitle = id;
        tooltipText = text;
        tooltipDetail = detail;
        tooltipBounds = new int[]{x, y, w, h};
        if (now - tooltipSince < TOOLTIP_DELAY_MS) needsRedraw = true;
    }

    // ── Letras y textos ─────────────────────────────────────────────────────────────────

    /**
     * Letra de peso 0 a 4 (común, media, negrita, extra negrita y negra) al tamaño pedido. Android
     * tiene la común, la negrita y la negra, así que 1 va como la común y 3 como la negrita.
     */
    TextFont font(int weight, double size) {
        String key = weight + "/" + size;
        TextFont font = fontCache.get(key);
        if (font == null) {
            TextFont base = weight >= 4 ? new TextFont("Arial Black", TextFont.PLAIN, 12)
                    : new TextFont("SansSerif", weight >= 2 ? TextFont.BOLD : TextFont.PLAIN, 12);
            font = base.deriveSize((float) size);
            fontCache.put(key, font);
        }
        return font;
    }

    /** Dibuja el texto con la línea de base en y; devuelve la x donde termina. */
    int drawString(CanvasGraphics g, TextFont font, String text, int x, int y) {
        g.setFont(font);
        g.drawString(text, x, y);
        return x + textWidth(g, font, text);
    }

    /** Dibuja el texto centrado en el ancho w que empieza en x. */
    void drawCentered(CanvasGraphics g, TextFont font, String text, int x, int w, int y) {
        drawString(g, font, text, x + (w - textWidth(g, font, text)) / 2, y);
    }

    /** Dibuja el texto terminando en right. */
    void drawRight(CanvasGraphics g, TextFont font, String text, int right, int y) {
        drawString(g, font, text, right - textWidth(g, font, text), y);
    }

    /** Dibuja el texto en el ancho maxW; si no entra, lo corta y termina en "…". */
    void drawClipped(CanvasGraphics g, TextFont font, String text, int x, int y, int maxW) {
        if (textWidth(g, font, text) <= maxW) {
            drawString(g, font, text, x, y);
            return;
        }
        int end = text.length();
        while (end > 0 && textWidth(g, font, text.substring(0, end) + "…") > maxW) {
            end--;
            // A surrogate pair is cut whole.
            if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        }
        drawString(g, font, text.substring(0, end) + "…", x, y);
    }

    int textWidth(CanvasGraphics g, TextFont font, String text) {
        return g.getFontMetrics(font).stringWidth(text);
    }

    /**
     * Parte el texto en renglones de a lo sumo width: corta en los espacios y en cada salto de
     * línea; una palabra más larga que el renglón se corta donde haga falta.
     */
    List<String> wrapLines(CanvasGraphics g, TextFont font, String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (textWidth(g, font, candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word wider than the line is split by characters.
                while (word.length() > 1 && textWidth(g, font, word) > width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && textWidth(g, font, word.substring(0, cut)) > width) cut--;
                    if (Character.isHighSurrogate(word.charAt(cut - 1)) && cut > 1) cut--;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Línea de base que centra la letra en la franja de alto height que empieza en top. */
    static int centerY(CanvasGraphics g, TextFont font, int top, int height) {
        TextMetrics metrics = g.getFontMetrics(font);
        return top + (height - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
    }

    /** Mezcla de a y b: 0 da a y 1 da b, alfa incluida. */
    static Color blend(Color a, Color b, double t) {
        double k = Math.max(0.0, Math.min(1.0, t));
        return new Color(
                (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    /** Suavizado de bordes y de letras para dibujar la interfaz. */
    static void prepare(CanvasGraphics g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Un color de texto que se lea sobre la paleta: oscuro sobre un fondo claro. */
    Color textColorOn(Color[] palette, boolean enabled, Color fallback) {
        Color base = palette[0];
        double light = (0.299 * base.getRed() + 0.587 * base.getGreen() + 0.114 * base.getBlue()) / 255.0;
        Color color = light > 0.6 ? DARK_TEXT : fallback;
        return enabled ? color : new Color(color.getRed(), color.getGreen(), color.getBlue(), 130);
    }

    // ── Controles ───────────────────────────────────────────────────────────────────────

    static int buttonHeight() {
        return modernStyle ? 30 : 25;
    }

    static int cornerRadius() {
        return modernStyle ? 28 : 10;
    }

    /** Ancho de un {@link #drawButton} con esa etiqueta. */
    int buttonWidth(CanvasGraphics g, String text) {
        return textWidth(g, labelFont, text) + 30;
    }

    /**
     * Fondo de botón con la paleta {quieto, puntero encima, apretado}; el texto lo pone quien
     * llama, bajándolo {@link #textOffset}. Devuelve true con un clic.
     */
    boolean button(CanvasGraphics g, int x, int y, int w, int h, boolean enabled, Color[] palette, String id) {
        boolean hover = enabled && isHovered(x, y, w, h);
        boolean down = enabled && isPressed(x, y, w, h);
        double t = hoverProgress(id, hover);
        Color fill = blend(palette[0], palette[Math.min(1, palette.length - 1)], t);
        if (down && palette.length > 2) fill = palette[2];
        if (!enabled) fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), fill.getAlpha() / 2);
        textOffset = down ? 1 : 0;
        int arc = modernStyle ? h : 10;
        g.setColor(fill);
        g.fillRoundRect(x, y + textOffset, w, h, arc, arc);
        if (modernStyle) {
            g.setColor(blend(borderColor, borderHoverColor, down ? 1.0 : t));
            g.drawRoundRect(x, y + textOffset, w - 1, h - 1, arc, arc);
        }
        handCursor |= hover;
        if (!enabled) return false;
        label(id, x, y, w, h);
        return claimClick(x, y, w, h);
    }

    /** Botón con etiqueta; devuelve true con un clic. Apagado no responde. */
    boolean drawButton(CanvasGraphics g, int x, int y, int w, int h, String text, boolean enabled) {
        boolean hover = enabled && isHovered(x, y, w, h);
        boolean down = enabled && isPressed(x, y, w, h);
        double t = hoverProgress("boton:" + text, hover);
        int shift = down ? 1 : 0;
        int arc = modernStyle ? h : 10;
        g.setColor(down ? buttonColors[1] : blend(buttonColors[0], buttonColors[1], t));
        g.fillRoundRect(x, y + shift, w, h, arc, arc);
        if (modernStyle) {
            g.setColor(blend(borderColor, borderHoverColor, down ? 1.0 : t));
            g.drawRoundRect(x, y + shift, w - 1, h - 1, arc, arc);
        }
        g.setColor(textColorOn(buttonColors, enabled, textColor));
        drawCentered(g, labelFont, text, x, w, centerY(g, labelFont, y, h) + shift);
        handCursor |= hover;
        if (!enabled) return false;
        label(text, x, y, w, h);
        return claimClick(x, y, w, h);
    }

    /** Casilla con su texto en un renglón de 25 de alto; devuelve el valor, cambiado si la tocaron. */
    boolean drawCheckbox(CanvasGraphics g, int x, int y, int w, String text, boolean value) {
        boolean hover = isHovered(x, y, w, 25);
        double t = hoverProgress("casilla:" + text, hover);
        int box = 16;
        int bx = x + 4;
        int by = y + (25 - box) / 2;
        g.setColor(value ? sliderColor : blend(buttonColors[0], buttonColors[1], t));
        g.fillRoundRect(bx, by, box, box, modernStyle ? 6 : 3, modernStyle ? 6 : 3);
        g.setColor(blend(borderColor, borderHoverColor, t));
        g.drawRoundRect(bx, by, box - 1, box - 1, modernStyle ? 6 : 3, modernStyle ? 6 : 3);
        if (value) {
            g.setColor(DARK_TEXT);
            g.drawLine(bx + 4, by + 8, bx + 7, by + 11);
            g.drawLine(bx + 7, by + 11, bx + 12, by + 5);
        }
        g.setColor(textColor);
        drawString(g, normalFont, text, bx + box + 8, centerY(g, normalFont, y, 25));
        handCursor |= hover;
        label("casilla:" + text, x, y, w, 25);
        return claimClick(x, y, w, 25) ? !value : value;
    }

    /**
     * Barrita de min a max en pasos de step. Una apretada sobre ella la agarra y, hasta soltar,
     * el valor sigue al puntero. Devuelve el valor, o el mismo value si nadie la mueve.
     */
    double drawSlider(CanvasGraphics g, String id, int x, int y, int w, int h, double min, double max,
                      double step, double value, Color color) {
        if (activeSlider == null && pressStarted(x, y, w, h)) {
            activeSlider = id;
            pointerCaptured = true;
        }
        double result = value;
        if (id.equals(activeSlider)) {
            sliderSeen = true;
            double raw = min + (max - min) * Math.max(0.0, Math.min(1.0, (pointerX - x) / (double) Math.max(1, w)));
            result = step > 0 ? min + Math.round((raw - min) / step) * step : raw;
            result = Math.max(min, Math.min(max, result));
            if (!pressed) {
                // The release that ends the drag is not a click for anything else.
                activeSlider = null;
                pointerCaptured = false;
                if (mouseReleased) mouseConsumed = true;
                pendingForce = true;
            }
        }
        boolean active = id.equals(activeSlider);
        boolean hover = active || isHovered(x, y, w, h);
        double fraction = max > min ? Math.max(0.0, Math.min(1.0, (result - min) / (max - min))) : 0.0;
        int trackY = y + h / 2 - 2;
        int knobX = x + (int) Math.round(fraction * w);
        g.setColor(blend(buttonColors[0], buttonColors[1], hover ? 1.0 : 0.0));
        g.fillRoundRect(x, trackY, w, 4, 4, 4);
        g.setColor(color);
        g.fillRoundRect(x, trackY, knobX - x, 4, 4, 4);
        int knob = Math.max(8, Math.min(h, 16)) + (active ? 2 : 0);
        g.setColor(active ? textColor : color);
        g.fillOval(knobX - knob / 2, y + (h - knob) / 2, knob, knob);
        handCursor |= hover;
        label(id, x, y, w, h);
        return result;
    }

    /** La barrita de esa clave está agarrada. */
    boolean isSliding(String id) {
        return id.equals(activeSlider);
    }

    /**
     * Caja con la opción elegida; un toque abre la lista, que dibuja {@link #drawOverlays}.
     * Devuelve el índice elegido: el que vino, o el que se tocó en la lista en el cuadro anterior.
     * La paleta es la de {@link #dropdownColor}.
     */
    int drawDropdown(CanvasGraphics g, String id, int x, int y, int w, int h, String[] options, int index,
                     boolean enabled, Color[] palette, TextFont font) {
        Integer chosen = popupChoices.remove(id);
        int result = chosen != null ? chosen : index;
        boolean open = id.equals(popupId);
        if (open) {
            popupSeen = true;
            popupBox = new int[]{x, y, w, h};
            popupOptions = options;
            popupFont = font;
            popupPalette = palette;
            popupIndex = result;
        }
        boolean hover = enabled && isHovered(x, y, w, h);
        double t = hoverProgress("lista:" + id, hover || open);
        int arc = modernStyle ? 14 : 6;
        g.setColor(blend(palette[0], palette[1], t));
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setColor(palette[2]);
        g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
        Color text = enabled ? textColor : new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 130);
        g.setColor(text);
        String shown = result >= 0 && result < options.length ? options[result] : "";
        drawClipped(g, font, shown, x + 10, centerY(g, font, y, h), w - 34);
        // The arrow is a small triangle at the right end.
        int ax = x + w - 18;
        int ay = y + h / 2;
        g.fillPolygon(new int[]{ax - 5, ax + 5, ax}, open ? new int[]{ay + 3, ay + 3, ay - 3} : new int[]{ay - 3, ay - 3, ay + 3}, 3);
        handCursor |= hover;
        if (!enabled) return result;
        label(id, x, y, w, h);
        if (claimClick(x, y, w, h)) {
            popupId = id;
            popupSeen = true;
            popupBox = new int[]{x, y, w, h};
            popupOptions = options;
            popupFont = font;
            popupPalette = palette;
            popupIndex = result;
            overlayVisible = true;
        }
        return result;
    }

    /** Cierra la lista abierta; devuelve si había una. */
    boolean closePopup() {
        if (popupId == null) return false;
        popupId = null;
        overlayVisible = false;
        pendingForce = true;
        return true;
    }

    /**
     * Dibuja lo que va arriba de todo: la lista desplegable abierta, que recibe sus propios
     * toques, y la ayuda del control bajo el puntero. bottom es el borde de abajo de la pantalla.
     * Se dibuja una sola vez por cuadro.
     */
    void drawOverlays(CanvasGraphics g, int bottom) {
        if (overlaysDrawn) return;
        overlaysDrawn = true;
        if (popupId != null && popupBox != null) {
            drawPopup(g, bottom);
        }
        if (tooltipText != null && tooltipBounds != null && now - tooltipSince >= TOOLTIP_DELAY_MS) {
            drawTooltip(g, bottom);
        }
    }

    private void drawPopup(CanvasGraphics g, int bottom) {
        int x = popupBox[0], w = popupBox[2], h = popupBox[3];
        int total = popupOptions.length * h;
        // Below the box when it fits, otherwise above it.
        int top = popupBox[1] + h + 2;
        if (top + total > bottom) top = Math.max(0, popupBox[1] - 2 - total);
        Color[] palette = popupPalette;
        int arc = modernStyle ? 14 : 6;
        g.setColor(palette[3]);
        g.fillRoundRect(x, top, w, total, arc, arc);
        g.setColor(palette[2]);
        g.drawRoundRect(x, top, w - 1, total - 1, arc, arc);
        String id = popupId;
        int chosen = -1;
        drawingPopup = true;
        try {
            for (int i = 0; i < popupOptions.length; i++) {
                int itemY = top + i * h;
                boolean hover = isHovered(x, itemY, w, h);
                if (i == popupIndex || hover) {
                    g.setColor(hover ? palette[4] : palette[5]);
                    g.fillRoundRect(x + 2, itemY + 1, w - 4, h - 2, arc, arc);
                }
                g.setColor(textColor);
                drawClipped(g, popupFont, popupOptions[i], x + 10, centerY(g, popupFont, itemY, h), w - 20);
                handCursor |= hover;
                if (claimClick(x, itemY, w, h)) chosen = i;
            }
            label("lista:" + id, x, top, w, total);
        } finally {
            drawingPopup = false;
        }
        if (chosen >= 0) {
            // The widget picks the choice up the next time it is drawn.
            popupChoices.put(id, chosen);
            closePopup();
        } else if (mouseClicked && !mouseConsumed) {
            // A click anywhere else closes the list and goes no further.
            mouseConsumed = true;
            closePopup();
        }
    }

    private void drawTooltip(CanvasGraphics g, int bottom) {
        TextFont detailFont = font(0, 12.0);
        List<String> lines = wrapLines(g, normalFont, tooltipText, 280);
        int width = 0;
        for (String line : lines) width = Math.max(width, textWidth(g, normalFont, line));
        if (tooltipDetail != null) width = Math.max(width, textWidth(g, detailFont, tooltipDetail));
        width += 20;
        int height = lines.size() * 18 + (tooltipDetail != null ? 17 : 0) + 12;
        int[] b = tooltipBounds;
        int x = Math.max(4, b[0] + b[2] / 2 - width / 2);
        int y = b[1] + b[3] + 6;
        if (y + height > bottom) y = Math.max(4, b[1] - 6 - height);
        g.setColor(TOOLTIP_FILL);
        g.fillRoundRect(x, y, width, height, 12, 12);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width - 1, height - 1, 12, 12);
        g.setColor(textColor);
        int lineY = y + 6;
        for (String line : lines) {
            drawString(g, normalFont, line, x + 10, centerY(g, normalFont, lineY, 18));
            lineY += 18;
        }
        if (tooltipDetail != null) {
            g.setColor(TOOLTIP_DETAIL);
            drawString(g, detailFont, tooltipDetail, x + 10, centerY(g, detailFont, lineY, 17));
        }
    }

    /** Título de un cuadro en un renglón de 25; devuelve la y donde sigue el contenido. */
    int drawTitle(CanvasGraphics g, String text, int x, int y, int w, int maxW) {
        TextFont titleFont = font(3, 18.0);
        g.setColor(textColor);
        drawClipped(g, titleFont, text, x, centerY(g, titleFont, y, 25), Math.min(w, maxW));
        return y + 25 + 10;
    }

    /** Fondo de un cuadro sobre la pantalla. */
    void drawPanelBackground(CanvasGraphics g, int x, int y, int w, int h) {
        g.setColor(modernStyle ? PANEL_FILL : PANEL_FILL_CLASSIC);
        g.fillRoundRect(x, y, w, h, cornerRadius(), cornerRadius());
        if (modernStyle) {
            g.setColor(borderColor);
            g.drawRoundRect(x, y, w - 1, h - 1, cornerRadius(), cornerRadius());
        }
    }

    /** Fondo de las pantallas: un degradé azul noche de arriba hacia abajo. */
    void drawBackground(CanvasGraphics g, int x, int y, int w, int h) {
        g.setPaint(new LinearGradientPaint(0f, y, BACKGROUND_TOP, 0f, y + h, BACKGROUND_BOTTOM));
        g.fillRect(x, y, w, h);
        g.setColor(BACKGROUND_BOTTOM);
    }

    /**
     * El campo de texto activo está en la franja de alto h que empieza en y: su borde de abajo
     * queda para la actividad, que sube la vista por encima del teclado de la pantalla.
     */
    void drawFocusGlow(CanvasGraphics g, int y, int h) {
        textFieldSeen = true;
        Medidas.yDelTexto = Math.round((y + h) * AppHost.density);
    }
}
