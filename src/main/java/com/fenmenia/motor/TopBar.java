package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.image.BitmapImage;

/**
 * La barra de arriba de ÑandutíHax: el escudo con el nombre, las secciones (Jugar, Salas, Tienda,
 * Configuración, Amigos, Mi cuenta, Novedades) y, con el menú abierto, la cruz que lo cierra. Si
 * no entran los nombres, quedan los íconos solos.
 */
final class TopBar {

    /** Lo que se tocó en la barra en este cuadro; NADA si nada. */
    enum Action { NADA, JUGAR, SALAS, TIENDA, CONFIGURACION, AMIGOS, CUENTA, NOVEDADES, CERRAR }

    /** Las secciones en orden: el índice es el que se resalta en {@link #draw}. */
    private static final Action[] ITEMS = {Action.JUGAR, Action.SALAS, Action.TIENDA, Action.CONFIGURACION,
            Action.AMIGOS, Action.CUENTA, Action.NOVEDADES};
    private static final String[] LABELS = {"Jugar", "Salas", "Tienda", "Configuración", "Amigos", "Mi cuenta",
            "Novedades"};
    /** Íconos de {@link ToolbarIcons} de cada sección. */
    private static final int[] ICONS = {10, 24, 25, 4, 3, 3, 29};

    private static final Color STRIP = new Color(6, 12, 28, 200);
    private static final Color LINE = new Color(255, 255, 255, 26);
    private static final Color HOVER = new Color(255, 255, 255, 30);
    private static final Color SELECTED_TEXT = new Color(0x0B1A33);

    private final Scene painter;
    private BitmapImage background;
    private int backgroundW, backgroundH;
    private double backgroundScale;

    TopBar(Scene painter) {
        this.painter = painter;
    }

    /** El alto de la barra: más baja en una pantalla petiza. */
    static int height(int w, int h) {
        return h < 480 ? 48 : 64;
    }

    /**
     * El fondo de toda la pantalla detrás de la barra, hecho a los píxeles del aparato (w y h
     * lógicos por la escala) y guardado mientras no cambie el tamaño.
     */
    BitmapImage background(int w, int h, double deviceScale) {
        if (background == null || backgroundW != w || backgroundH != h || backgroundScale != deviceScale) {
            int pw = Math.max(1, (int) Math.round(w * deviceScale)), ph = Math.max(1, (int) Math.round(h * deviceScale));
            BitmapImage image = new BitmapImage(pw, ph, 1);
            CanvasGraphics g = image.createRaster();
            g.scale(pw / (double) w, ph / (double) h);
            Scene.prepare(g);
            painter.drawBackground(g, 0, 0, w, h);
            g.dispose();
            background = image;
            backgroundW = w;
            backgroundH = h;
            backgroundScale = deviceScale;
        }
        return background;
    }

    /**
     * Dibuja la barra arriba, de 0 a w, y devuelve lo que se tocó. highlighted es el índice de la
     * sección que va resaltada (-1 ninguna); en una sala, Jugar vuelve a ella; inMenu agrega la
     * cruz para cerrar el menú.
     */
    Action draw(CanvasGraphics g, int w, int h, int highlighted, boolean inRoom, boolean inMenu) {
        Scene.prepare(g);
        int barH = height(w, h);
        g.setColor(STRIP);
        g.fillRect(0, 0, w, barH);
        g.setColor(LINE);
        g.fillRect(0, barH - 1, w, 1);
        painter.label("barra de arriba", 0, 0, w, barH);

        int logo = barH - 28;
        LobbyScreen.drawLogo(g, 16, (barH - logo) / 2, logo);
        TextFont titleFont = painter.font(4, barH < 64 ? 15.0 : 17.0);
        g.setColor(Scene.textColor);
        int left = painter.drawString(g, titleFont, "ÑandutíHax", 22 + logo, Scene.centerY(g, titleFont, 0, barH)) + 20;

        int closeW = inMenu ? barH - 16 : 0;
        int right = w - 12 - (closeW > 0 ? closeW + 8 : 0);
        TextFont font = painter.font(3, 12.5);
        String[] labels = new String[ITEMS.length];
        int needed = 0;
        for (int i = 0; i < ITEMS.length; i++) {
            labels[i] = Translator.translate(i == 0 && inRoom ? "Volver a la sala" : LABELS[i]).toUpperCase();
            needed += painter.textWidth(g, font, labels[i]) + 50;
        }
        // Without room for the names only the icons are drawn.
        boolean iconsOnly = needed > right - left;
        int itemH = barH - 20;
        int x = iconsOnly ? Math.max(left, right - ITEMS.length * (itemH + 6)) : right - needed;
        Action action = Action.NADA;
        for (int i = 0; i < ITEMS.length; i++) {
            int itemW = iconsOnly ? itemH : painter.textWidth(g, font, labels[i]) + 44;
            int y = 10;
            boolean selected = i == highlighted;
            boolean hovered = painter.isHovered(x, y, itemW, itemH);
            double t = painter.hoverProgress("arriba:" + LABELS[i], hovered);
            if (selected) {
                g.setColor(Color.WHITE);
                g.fillRoundRect(x, y, itemW, itemH, itemH, itemH);
            } else if (t > 0) {
                g.setColor(Scene.blend(new Color(255, 255, 255, 0), HOVER, t));
                g.fillRoundRect(x, y, itemW, itemH, itemH, itemH);
            }
            g.setColor(selected ? SELECTED_TEXT : Scene.textColor);
            double iconSize = Math.min(16, itemH - 14);
            ToolbarIcons.paintIcon(g, ICONS[i], iconsOnly ? x + (itemW - iconSize) / 2.0 : x + 14, y + (itemH - iconSize) / 2.0, iconSize);
            if (!iconsOnly) {
                painter.drawString(g, font, labels[i], x + 36, Scene.centerY(g, font, y, itemH));
            }
            painter.handCursor |= hovered;
            painter.label("arriba:" + LABELS[i], x, y, itemW, itemH);
            if (painter.claimClick(x, y, itemW, itemH)) action = ITEMS[i];
            x += itemW + 6;
        }

        if (inMenu) {
            int cx = w - 12 - closeW, cy = 8;
            boolean hovered = painter.isHovered(cx, cy, closeW, closeW);
            if (hovered) {
                g.setColor(HOVER);
                g.fillRoundRect(cx, cy, closeW, closeW, 12, 12);
            }
            g.setColor(Scene.textColor);
            ShapeTransform old = g.getStroke();
            g.setStroke(new DashedStroke(2.0F, 1, 1));
            int m = closeW / 3;
            g.drawLine(cx + m, cy + m, cx + closeW - m, cy + closeW - m);
            g.drawLine(cx + m, cy + closeW - m, cx + closeW - m, cy + m);
            g.setStroke(old);
            painter.handCursor |= hovered;
            painter.label("Cerrar el menú", cx, cy, closeW, closeW);
            if (painter.claimClick(cx, cy, closeW, closeW)) action = Action.CERRAR;
        }
        return action;
    }
}
