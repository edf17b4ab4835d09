/*
 * Draws a fixed-width side panel each frame and reports what the user chose as one MenuAction.
 * render is the only entry point: it paints the header with logo and coin pill, the account row,
 * the quit and footer buttons, then, clipped between account row and footer, the room tiles, the
 * score box, the enter button and the scrollable player lists, and finally the web link strip.
 * State kept across frames (selected room key, last external room query, scroll offset, armed
 * confirmation key and deadline) lets clicks take effect over several frames. drawBarButton leaves
 * pressOffset set for the text the caller draws right after it, so each label must follow its own
 * button call. Static image caches are shared by all instances under the class lock.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Barra lateral del cliente con la cuenta, las salas y los botones del pie.
 */
final class LobbyScreen {
    /**
     * render returns NADA when nothing was chosen in the frame; only one action is returned per
     * frame, with later checks in render overriding earlier ones.
     */
    enum MenuAction { NADA, CONFIG, TIENDA, GRABAR, COMPLETA, KICK, TWITCH, WEB, ENTRAR, INICIAR, SALIR, CERRAR_APP }

    /**
     * Both sign-in labels also serve as the hover-animation and confirmation keys of the account
     * button, so changing the text changes those keys too.
     */
    static final String LOGIN_LABEL = "Iniciar sesión";
    static final String LOGOUT_LABEL = "Cerrar sesión";
    static final String QUIT_LABEL = "Cerrar la aplicación";
    /**
     * With PADDING 14 the usable width is 300 - 28 = 272, which the footer splits as 132 + 8 +
     * 132.
     */
    static final int PANEL_WIDTH = 300;

    private static final int PADDING = 14;
    /**
     * The account row starts this far below the panel top, and room content starts HEADER_HEIGHT +
     * 46 = 96 px below it.
     */
    private static final int HEADER_HEIGHT = 50;
    /**
     * Only used as the horizontal advance after a player avatar: 18 + 9 = 27 px.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int ACCOUNT_ROW_HEIGHT = 46;
    private static final int MESSAGE_TIMEOUT_MS = 3500;

    /**
     * Supplies hover, press, click and wheel input, the current time (now) and text measuring and
     * drawing; session supplies rooms, profile and inventory.
     */
    private final Scene painter;
    private final MotorWebClient session;
    /**
     * Either image is null when its resource is missing or cannot be decoded; every drawing path
     * checks for null first.
     */
    private final BitmapImage logoImage;
    private final BitmapImage coinImage;
    private TextFont titleFont;
    private TextFont labelFont;
    private TextFont scoreFont;
    private TextFont captionFont;
    private TextFont roomNameFont;
    private TextFont hintFont;
    private TextFont urlFont;
    private TextFont coinFont;
    private TextFont footerFont;
    /**
     * When null, player rows are drawn without avatars.
     */
    RoomOverlay avatars;
    /**
     * Holds a room's roomKey, not its display name; render replaces it with the busiest room
     * whenever it matches no current room.
     */
    String selectedRoomName;
    /**
     * Set to the selected room's link when "Entrar a esta sala" is clicked, alongside the ENTRAR
     * action, for the caller to read.
     */
    String pendingRoomName;
    /**
     * The last externally requested room id that was resolved, so an outside selection is applied
     * once per change and user clicks are not overwritten on later frames.
     */
    private String lastRoomQuery;
    /**
     * Pixels the player list is scrolled up; clamped to 0..maxScroll at the end of render and
     * reset to 0 when another tile is clicked.
     */
    private int scrollOffset;
    String playerName;
    /** Sesión iniciada con una cuenta. */
    boolean loggedIn;
    BitmapImage userAvatar;
    /**
     * Key of the action armed for a second-click confirmation; it counts only while painter.now is
     * before messageDeadline.
     */
    private String pendingMessage;
    private long messageDeadline;
    /**
     * 1 while the last button drawn is pressed, else 0; text and icons drawn after that button add
     * it to sink by one pixel.
     */
    private int pressOffset;
    /** Marcador en vivo del partido de la sala seleccionada (rojo, azul). */
    int[] scoreOverride;
    /**
     * Only chooses the wording of the armed quit prompt ("back to start" versus "close the
     * program").
     */
    boolean startScreenOn = true;

    /**
     * Both images are loaded once from the classpath here; a missing resource leaves the field
     * null instead of failing construction.
     */
    LobbyScreen(Scene painter, MotorWebClient session) {
        this.painter = painter;
        this.session = session;
        this.logoImage = loadImage("/img/logo-chico.png");
        this.coinImage = loadImage("/img/moneda.png");
    }

    /**
     * Icon kinds for drawIconLabel: 0 none, 1 gear, 2 dashed corners, 3 circle, 4 rounded square,
     * 5 small circle, 6 coin image; the kind also fixes the icon width used for centering.
     */
    private static final int STATE_0 = 0;
    private static final int STATE_1 = 1;
    private static final int STATE_2 = 2;
    private static final int STATE_3 = 3;
    private static final int STATE_4 = 4;
    private static final int STATE_5 = 5;
    private static final int STATE_6 = 6;
    private static BitmapImage cachedLogo;
    /**
     * Set before the load attempt, so a failed load is not retried and cachedLogo stays null.
     */
    private static boolean logoLoaded;

    private static final Color BG_NAVY = new Color(660006);
    private static final Color FAINT_WHITE = new Color(255, 255, 255, 28);
    private static final Color LINE_FAINT = new Color(255, 255, 255, 18);
    private static final Color TEXT_LIGHT = new Color(15659768);
    private static final Color TEXT_MUTED = new Color(11121864);
    private static final Color TEXT_DIM = new Color(7832475);
    private static final Color ROW_FILL = new Color(255, 255, 255, 13);
    private static final Color ROW_FILL_HOVER = new Color(255, 255, 255, 28);
    private static final Color ROW_BORDER = new Color(255, 255, 255, 26);
    private static final Color ROW_BORDER_HOVER = new Color(255, 255, 255, 64);
    private static final Color ACCENT_BLUE = new Color(3716863);
    private static final Color ACCENT_BLUE_LIGHT = new Color(7130111);
    private static final Color BG_DEEP = new Color(266783);
    private static final Color SELECT_FILL = new Color(56, 182, 255, 40);
    private static final Color SELECT_BORDER = new Color(56, 182, 255, 190);
    private static final Color HOVER_FILL = new Color(56, 182, 255, 30);
    private static final Color HOVER_BORDER = new Color(56, 182, 255, 64);
    private static final Color COIN_TEXT = new Color(16770940);
    private static final Color COIN_FILL = new Color(255, 231, 124, 20);
    private static final Color COIN_FILL_HOVER = new Color(255, 231, 124, 44);
    private static final Color COIN_BORDER = new Color(255, 231, 124, 70);
    private static final Color TEAM_RED_TEXT = new Color(15035990);
    private static final Color TEAM_BLUE_TEXT = new Color(5671397);
    private static final Color GREEN_TEXT = new Color(3135104);
    private static final Color DANGER_TEXT = new Color(15022139);
    private static final Color PALE_TEXT = new Color(15881562);
    private static final Color DANGER_FILL = new Color(229, 56, 59, 46);
    private static final Color DANGER_BORDER = new Color(229, 56, 59, 50);
    private static final Color NEUTRAL_FILL = new Color(5504024);
    private static final Color NEUTRAL_ACCENT;
    /**
     * Keyed by image identity rather than equality, then by target size; nothing in this class
     * removes entries, so each (image, size) pair is scaled at most once.
     */
    private static final Map<BitmapImage, Map<Integer, BitmapImage>> scaledImageCache = new IdentityHashMap<>();

    /** Imagen escalada al tamaño pedido, cacheada por imagen y tamaño. */
    static synchronized BitmapImage scaledImage(BitmapImage img, int size) {
        // Null images and non-positive sizes are returned unchanged and never cached.
        if (img == null || size <= 0) return img;
        Map<Integer, BitmapImage> bySize =
                scaledImageCache.computeIfAbsent(img, i -> new HashMap<>());
        BitmapImage cached = bySize.get(size);
        if (cached != null) return cached;
        int w = img.getWidth(), h = img.getHeight();
        BitmapImage result = img;
        // The output is always size x size, so a non-square source loses its aspect ratio. Example
        // 200x200 to 40: 200 > 80 gives 100, 100 > 80 gives 50, 50 is not above 80 so the last
        // step lands on 40, three passes. Enlarging (20 to 40) finishes in one pass because w is
        // not above 80.
        while (w != size || h != size) {
            // Reduce a la mitad por paso hasta llegar al tamaño pedido.
            w = Math.max(size, w > size * 2 ? w / 2 : size);
            h = Math.max(size, h > size * 2 ? h / 2 : size);
            // A fresh bitmap per pass; each pass redraws the previous result stretched into it
            // with bilinear quality hints.
            BitmapImage step = new BitmapImage(w, h, 2);
            CanvasGraphics gg = step.createRaster();
            gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gg.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            gg.drawImage(result, 0, 0, w, h, null);
            gg.dispose();
            result = step;
        }
        bySize.put(size, result);
        return result;
    }

    /**
     * Botón redondeado con hover animado y borde opcional (ring); devuelve
     * true cuando se hace clic sobre él.
     */
    private boolean drawBarButton(CanvasGraphics g, int x, int y, int w, int h,
                                  Color fill18, Color fill18hover, Color ring, boolean enabled, String label) {
        // Draws only the background and optional ring and registers the button; the caller draws
        // the text afterwards using pressOffset. The hover animation is keyed by "barra:" + label,
        // so two buttons with the same label share one animation.
        boolean hover = enabled && painter.isHovered(x, y, w, h);
        boolean press = enabled && painter.isPressed(x, y, w, h);
        double t = painter.hoverProgress("barra:" + label, hover);
        this.pressOffset = press ? 1 : 0;
        g.setColor(Scene.blend(fill18, fill18hover, t));
        g.fillRoundRect(x, y + this.pressOffset, w, h,18, 18);
        if (ring != null) {
            // While pressed the ring jumps fully to the hover border colour instead of following
            // the animation.
            g.setColor(Scene.blend(ring, ROW_BORDER_HOVER, press ? 1.0 : t));
            g.drawRoundRect(x, y + this.pressOffset, w - 1, h - 1,18, 18);
        }
        if (enabled) painter.label(label, x, y, w, h);
        painter.trackButton("barra:" + label, enabled, x, y, w, h);
        // claimClick is consulted only when clicked already holds, and both must agree for the
        // button to report a click.
        return enabled && painter.clicked(x, y, w, h) && painter.claimClick(x, y, w, h);
    }

    private static Color withAlpha(Color base, int alpha) {
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    /** Una acción peligrosa exige un segundo clic en el mismo botón dentro del plazo. */
    private boolean confirmPending(String sticke, boolean run) {
        // The first click stores the key with a deadline of now + 3500 and returns false; a second
        // click with the same key before the deadline clears it and returns true. Example: click
        // at 1000 arms until 4500; a click at 3000 confirms, a click at 5000 only re-arms. Arming
        // one key replaces any other armed key.
        if (!run) return false;
        if (this.isPendingMessage(sticke)) {
            this.pendingMessage = null;
            return true;
        }
        this.pendingMessage = sticke;
        this.messageDeadline = this.painter.now + 3500L;
        return false;
    }

    /** Formatea milisegundos como m:ss. */
    private static String formatTime(long ms) {
        // Negative input clamps to 0:00; 125000 ms gives 125 s, formatted "2:05".
        long t = Math.max(0L, ms / 1000L);
        return t / 60L + ":" + String.format("%02d", t % 60L);
    }

    /** Engranaje: ocho dientes y el cuerpo en el color actual, el agujero en el color dado. */
    private static void drawPowerIcon(CanvasGraphics g, double cx, double cy, double r, Color color) {
        // Works on a copy so the translate and rotations do not leak into the caller's graphics;
        // teeth and body use the caller's current colour.
        CanvasGraphics ring = (CanvasGraphics) g.create();
        ring.translate(cx, cy);
        // Eight teeth rotated by 45 degrees each, all anchored at the top of the circle before
        // rotation.
        for (int i = 0; i < 8; i++) {
            ring.fill(new RoundRect.RoundRectDouble(
                    -r * 0.2, -r, r * 0.4, r * 0.6, r * 0.16, r * 0.16));
            ring.rotate(Math.PI / 4.0);
        }
        ring.fill(new Ellipse.DoubleEllipse(-r * 0.72, -r * 0.72, r * 1.44, r * 1.44));
        ring.setColor(color);
        ring.fill(new Ellipse.DoubleEllipse(-r * 0.32, -r * 0.32, r * 0.64, r * 0.64));
        ring.dispose();
    }

    /** Dibuja la lista de jugadores de un equipo (1 rojo / 2 azul). Devuelve la y siguiente. */
    private int drawPlayerList(CanvasGraphics g, int x, int y, int w,
                               MotorWebClient.Room room, int team, Color accent, String title) {
        // Players are filtered by the given team number; the count beside the title is the
        // filtered list size.
        List<MotorWebClient.RoomPlayer> list = new ArrayList<>();
        for (MotorWebClient.RoomPlayer p : room.players) {
            if (p.team == team) list.add(p);
        }
        g.setColor(accent);
        g.fillRoundRect(x, y + 5, 10, 10,4, 4);
        g.setColor(TEXT_MUTED);
        int afterTitle = painter.drawString(g, captionFont, title, x + 17, Scene.centerY(g, captionFont, y, 20));
        g.setColor(TEXT_DIM);
        painter.drawString(g, captionFont, String.valueOf(list.size()), afterTitle + 6,
                Scene.centerY(g, captionFont, y, 20));
        y += 22;

        // An empty team still takes 42 px (22 header plus 20), matching the y the caller chains
        // the next list from.
        if (list.isEmpty()) {
            g.setColor(TEXT_DIM);
            painter.drawString(g, this.hintFont, "nadie", x, y + 13);
            return y + 20;
        }
        for (MotorWebClient.RoomPlayer p : list) {
            int cursorX = x;
            BitmapImage avatar = this.avatars == null ? null : this.avatars.getShadowAvatar(p.name);
            if (avatar != null) {
                ImageScaler.drawScaled(g, avatar, x, y + 2, 20);
                // Shifts the name by 27 px only when an avatar exists, so names without avatars
                // sit flush left.
                cursorX += ROW_HEIGHT + 9;
            }
            g.setColor(TEXT_LIGHT);
            // Emoji al lado del nombre.
            if (p.emoji != null && !p.emoji.isEmpty()) {
                cursorX = painter.drawString(g, this.roomNameFont, p.emoji, cursorX, y + 17) + 6;
            }
            Integer elo = p.elo;
            String eloText = elo == null ? "" : String.valueOf(elo);
            int eloW = painter.textWidth(g, this.hintFont, eloText);
            // The name is clipped to the room left after the avatar, emoji, right-aligned elo text
            // and a 10 px gap; a null elo takes no width.
            painter.drawClipped(g, this.roomNameFont, p.name, cursorX, y + 17, x + w - cursorX - eloW - 10);
            g.setColor(TEXT_MUTED);
            painter.drawRight(g, this.hintFont, eloText, x + w, y + 17);
            y += 24;
        }
        return y;
    }

    /** El logo en su tamaño de uso, cargado una sola vez y cacheado. */
    static synchronized BitmapImage getLogo(int size) {
        // The flag and the cached logo are guarded by the class lock; getLogo and drawLogo both
        // synchronize on LobbyScreen.class.
        if (!logoLoaded) {
            logoLoaded = true;
            cachedLogo = loadImage("/img/logo-chico.png");
        }
        return scaledImage(cachedLogo, size);
    }

    /** Las cuatro esquinas de un cuadrado, con trazo de 1.7. */
    private static void drawHatchedBox(CanvasGraphics g, int x, int y, int side) {
        ShapeTransform previous = g.getStroke();
        g.setStroke(new DashedStroke(1.7f, 1, 1));
        // Each corner is two legs of side/3 pixels; with side 12 the legs are 4 px long. The
        // previous stroke is restored afterwards.
        int gap = side / 3;
        g.drawPolyline(new int[]{x, x, x + gap}, new int[]{y + gap, y, y}, 3);
        g.drawPolyline(new int[]{x + side - gap, x + side, x + side},
                new int[]{y, y, y + gap}, 3);
        g.drawPolyline(new int[]{x + side, x + side, x + side - gap},
                new int[]{y + side - gap, y + side, y + side}, 3);
        g.drawPolyline(new int[]{x + gap, x, x}, new int[]{y + side, y + side, y + side - gap}, 3);
        g.setStroke(previous);
    }

    private boolean isPendingMessage(String sticke) {
        // Both conditions are needed, so an armed key stops counting once now reaches the deadline
        // even though the field still holds it.
        return sticke.equals(this.pendingMessage) && this.painter.now < this.messageDeadline;
    }

    static BitmapImage loadImage(String resourcePath) {
        // Returns null both when the resource is absent and when reading or decoding throws; the
        // stream is closed either way.
        try (InputStream stream = LobbyScreen.class.getResourceAsStream(resourcePath)) {
            return stream == null ? null : ImageFiles.decodeStream(stream);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns INICIAR on a single click when signed out and SALIR only after a confirmed second
     * click when signed in; otherwise NADA.
     */
    private MenuAction drawAccountRow(CanvasGraphics g, int x, int y, int width) {
        MenuAction action = MenuAction.NADA;
        int avatarX = x + PADDING;
        int contentW = width - PADDING * 2;

        int avatarY = y + 9;
        if (this.loggedIn && this.userAvatar != null) {
            ImageScaler.drawScaled(g, this.userAvatar, avatarX, avatarY, 28);
        } else {
            g.setColor(ROW_FILL_HOVER);
            g.fillOval(avatarX, avatarY, 28, 28);
            g.setColor(TEXT_MUTED);
            ToolbarIcons.paintIcon(g, 3, x + 21, avatarY + 6.5, 14.0);
        }

        // The literal equals LOGOUT_LABEL, so this becomes true after confirmPending(LOGOUT_LABEL,
        // ...) arms it below.
        boolean confirmingExit = this.isPendingMessage("Cerrar sesión");
        String label = this.loggedIn ? LOGOUT_LABEL : LOGIN_LABEL;
        String shown = confirmingExit ? "¿Seguro?" : label;
        // Sized for the wider of the label and the confirm prompt, so the button does not change
        // width when it arms.
        int btnW = Math.max(painter.textWidth(g, this.labelFont, label), painter.textWidth(g, this.labelFont, "¿Seguro?")) + 22;
        int btnX = x + PADDING + contentW - btnW;

        boolean signClicked;
        if (confirmingExit) {
            // The button is still registered under the plain label, not the shown prompt, so its
            // hover animation and click area stay the same while armed.
            signClicked = this.drawBarButton(g, btnX, avatarY, btnW, 28,
                    DANGER_FILL, this.withAlpha(DANGER_TEXT, 80), DANGER_TEXT, true, label);
        } else if (this.loggedIn) {
            signClicked = this.drawBarButton(g, btnX, avatarY, btnW, 28,
                    ROW_FILL, ROW_FILL_HOVER, ROW_BORDER, true, label);
        } else {
            signClicked = this.drawBarButton(g, btnX, avatarY, btnW, 28,
                    HOVER_FILL, HOVER_BORDER, SELECT_BORDER, true, label);
        }

        g.setColor(confirmingExit || !this.loggedIn ? Color.WHITE_ALIAS : TEXT_LIGHT);
        painter.drawCentered(g, labelFont, shown, btnX, btnW,
                Scene.centerY(g, labelFont, avatarY, 28) + this.pressOffset);
        if (confirmingExit) painter.label("armado:Cerrar sesión", btnX, avatarY, btnW, 28);

        if (this.loggedIn) {
            if (this.confirmPending(LOGOUT_LABEL, signClicked)) action = MenuAction.SALIR;
        } else if (signClicked) {
            action = MenuAction.INICIAR;
        }

        // Text starts after the avatar: 14 padding + 28 avatar + 9 gap = 51.
        int textX = x + 51;
        int textW = btnX - 8 - textX;
        String name = this.playerName == null || this.playerName.isEmpty() ? "Sin nombre" : this.playerName;
        // The hint tells three states apart: signed in, no name chosen yet, or named but without
        // an account.
        String hint = this.loggedIn ? "con tu cuenta" : (this.playerName == null || this.playerName.isEmpty() ? "todavía no elegiste" : "sin cuenta");

        g.setColor(TEXT_LIGHT);
        painter.drawClipped(g, this.coinFont, name, textX, y + 21, textW);
        g.setColor(this.loggedIn ? GREEN_TEXT : TEXT_DIM);
        painter.drawClipped(g, this.urlFont, hint, textX, y + 35, textW);
        painter.label("cuenta:" + name + " · " + hint, avatarX, y, btnX - 8 - avatarX, ACCOUNT_ROW_HEIGHT);

        g.setColor(LINE_FAINT);
        g.fillRect(x + 1, y + ACCOUNT_ROW_HEIGHT - 1, width - 1, 1);

        return action;
    }

    /**
     * Recreated at the start of every render, so the fonts always come from the painter's current
     * setup.
     */
    private void initFonts() {
        titleFont = painter.font(2, 15.0);
        labelFont = painter.font(2, 11.0);
        scoreFont = painter.font(3, 28.0);
        captionFont = painter.font(2, 10.5);
        roomNameFont = painter.font(1, 12.5);
        hintFont = painter.font(0, 11.0);
        urlFont = painter.font(0, 10.5);
        coinFont = painter.font(2, 12.5);
        footerFont = painter.font(1, 12.0);
    }

    /** Dibuja una imagen a su tamaño lógico; con una escala uniforme distinta de 1
     *  usa la imagen cacheada al tamaño físico y la dibuja sin transformar. */
    static void drawImageScaled(CanvasGraphics g, BitmapImage img, int x, int y, int size) {
        // Nothing is drawn for a null image or non-positive size.
        if (img == null || size <= 0) return;
        AffineTransform tx = g.getTransform();
        double sc = tx.getScaleX();
        // The fast path requires no shear and equal positive x and y scales within 1e-9; any other
        // transform falls through to drawing the logical-size bitmap under the transform.
        boolean simpleScale = tx.getShearX() == 0.0 && tx.getShearY() == 0.0 && sc > 0
                && Math.abs(sc - tx.getScaleY()) < 1.0E-9;
        if (simpleScale && sc != 1.0) {
            // Example: scale 1.5 and size 26 fetch a 39 px bitmap, drawn under an identity
            // transform at translateX + x * 1.5, so it is not resampled again by the transform.
            BitmapImage physical = scaledImage(img, Math.max(1, (int) Math.round(size * sc)));
            CanvasGraphics t2 = (CanvasGraphics) g.create();
            t2.setTransform(new AffineTransform());
            t2.drawImage(physical, (int) Math.round(tx.getTranslateX() + x * sc),
                    (int) Math.round(tx.getTranslateY() + y * sc), null);
            t2.dispose();
            return;
        }
        g.drawImage(scaledImage(img, size), x, y, null);
    }

    /** Dibuja el logo al tamaño pedido. */
    static void drawLogo(CanvasGraphics g, int x, int y, int size) {
        // Called only to trigger the one-time load; the cached field is then read under the class
        // lock and scaled by drawImageScaled for the current transform.
        getLogo(size);
        BitmapImage logo;
        synchronized (LobbyScreen.class) {
            logo = cachedLogo;
        }
        drawImageScaled(g, logo, x, y, size);
    }

    /** La franja del pie con el estado a la izquierda y el enlace a la web a la
     *  derecha; devuelve true si se hizo clic en el enlace. */
    private boolean drawWebLink(CanvasGraphics g, int x, int y, int width, String status) {
        int marginX = x + PADDING;
        int contentW = width - PADDING * 2;
        g.setColor(BG_NAVY);
        // The strip covers the 30 px above y, which render passes as the footer's top line.
        g.fillRect(x + 1, y - 30, width - 1, 30);
        String links = "salas-futsal.example";
        int linkW = painter.textWidth(g, this.urlFont, links);
        int linkX = marginX + contentW - linkW;
        // The hit area pads the link text by 6 px on each side and spans 24 px of the 30 px strip.
        boolean over = painter.isHovered(linkX - 6, y - 26, linkW + 12, 24);
        g.setColor(over ? ACCENT_BLUE_LIGHT : ACCENT_BLUE);
        painter.drawString(g, this.urlFont, links, linkX, Scene.centerY(g, this.urlFont, y - 28, 28));
        if (over) g.fillRect(linkX, Scene.centerY(g, this.urlFont, y - 28, 28) + 2, linkW, 1);
        g.setColor(TEXT_DIM);
        // The status text is clipped to leave 12 px before the right-aligned link; a null status
        // is drawn as empty.
        painter.drawClipped(g, this.urlFont, status == null ? "" : status, marginX,
                Scene.centerY(g, this.urlFont, y - 28, 28), contentW - linkW - 12);
        painter.label("salas-futsal.example", linkX - 6, y - 26, linkW + 12, 24);
        // Unlike drawBarButton this does not call claimClick.
        return painter.clicked(linkX - 6, y - 26, linkW + 12, 24);
    }

    /** Quita el prefijo "Futsal" y, si el nombre no entra, lo parte en dos líneas por espacios. */
    private List<String> wrapRoomName(CanvasGraphics g, String text, int maxWidth) {
        // The prefix is removed case-insensitively together with the spaces after it, before any
        // measuring.
        text = text.replaceFirst("(?i)^Futsal\\s*", "");
        List<String> lines = new ArrayList<>();
        // One line when the name fits within maxWidth - 8 or has no space to break at; the line is
        // then drawn even if too wide.
        if (this.painter.textWidth(g, this.labelFont, text) <= maxWidth - 8 || !text.contains(" ")) {
            lines.add(text);
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder first = new StringBuilder();
        int i = 0;
        // Packs words greedily into the first line but always leaves at least the last word for
        // the second; the first word is taken even if it alone is too wide. Example: "Sala Grande
        // Norte" where "Sala Grande" does not fit gives "Sala" and "Grande Norte". The second line
        // is not measured.
        while (i < words.length - 1) {
            String candidate = (first.length() == 0) ? words[i] : first + " " + words[i];
            if (first.length() > 0 && this.painter.textWidth(g, this.labelFont, candidate) > maxWidth - 8) break;
            first.setLength(0);
            first.append(candidate);
            i++;
        }
        lines.add(first.toString());
        lines.add(String.join(" ", Arrays.copyOfRange(words, i, words.length)));
        return lines;
    }

    /** Etiqueta centrada en el botón con un símbolo opcional a la izquierda. */
    private void drawIconLabel(CanvasGraphics g, int x, int y, int w, int h,
                               int kind, String label, TextFont font, Color textColor, Color hoverText, Color iconColor) {
        // Icon widths: none 0, small circle 8, circle or square 10, gear, corners and coin 15; a
        // non-zero icon adds a 7 px gap.
        int iconW = kind == STATE_0 ? 0 : kind == STATE_5 ? 8 : (kind == STATE_3 || kind == STATE_4) ? 10 : 15;
        int gap = iconW != 0 ? 7 : 0;
        int textW = this.painter.textWidth(g, font, label);
        // Centers the whole icon, gap and text group inside the button.
        int startX = x + (w - (iconW + gap + textW)) / 2;
        int cy = y + h / 2 + this.pressOffset;

        // A null hoverText makes the icon take the text colour; for the gear, iconColor fills only
        // the hole.
        g.setColor(hoverText != null ? hoverText : textColor);
        switch (kind) {
            case 1 -> drawPowerIcon(g, startX + iconW / 2.0, cy, iconW / 2.0, iconColor);
            case 2 -> drawHatchedBox(g, startX + 1, cy - 6, 12);
            case 3 -> g.fillOval(startX, cy - 5, 10, 10);
            case 4 -> g.fillRoundRect(startX, cy - 5, 10, 10,3, 3);
            case 5 -> g.fillOval(startX, cy - 4, 8, 8);
            case 6 -> drawImageScaled(g, this.coinImage, startX, cy - 8, 16);
            default -> { }
        }
        g.setColor(textColor);
        painter.drawString(g, font, label, startX + iconW + gap, Scene.centerY(g, font, y, h));
    }

    String getPendingMessage() {
        // Returns null once the deadline has passed, even though the field itself is not cleared.
        return this.pendingMessage != null && this.painter.now < this.messageDeadline ? this.pendingMessage : null;
    }

    /** Dibuja la barra y devuelve la acción elegida en este cuadro. */
    MenuAction render(
            CanvasGraphics g, int x, int y, int height,
            String selectedRoomId, long elapsedMs, boolean signingIn, String webStatus) {
        // Later checks override earlier ones: header coin pill, then account row, then quit,
        // Tienda, Configuración, Entrar, and the web link last of all.
        Scene.prepare(g);
        this.initFonts();
        MenuAction action = MenuAction.NADA;

        int pad = PADDING;
        int panelW = PANEL_WIDTH;
        int contentW = panelW - pad * 2;
        int rx = x + pad;

        g.setColor(BG_NAVY);
        g.fillRect(x, y, panelW, height);
        g.setColor(FAINT_WHITE);
        g.fillRect(x, y, 1, height);
        painter.label("barra", x, y, panelW, height);
        int headerBase = y;
        BitmapImage logo = this.logoImage;
        int textStart = rx;
        if (logo != null) {
            drawImageScaled(g, logo, rx, headerBase + 12, 26);
            textStart = rx + 34;
        }
        g.setColor(TEXT_LIGHT);
        painter.drawString(g, this.titleFont, "ÑandutíHax", textStart, Scene.centerY(g, this.titleFont, headerBase, 50));
        // Monedas del jugador: las del perfil o, si no hay, las del inventario.
        MotorWebClient.Profile profile = this.session.profile;
        MotorWebClient.Inventory inventory = this.session.inventory;
        Double coinValue = profile != null && profile.coins != null ? profile.coins
                : inventory != null ? inventory.coins : null;
        MenuAction headerAction = MenuAction.NADA;
        if (coinValue != null) {
            String monedasText = MotorWebClient.formatCoins(coinValue);
            int coinW = painter.textWidth(g, this.coinFont, monedasText);
            // Pill width: 9 px margin + 16 px coin + 3 px gap (text at pillX + 31) plus text width
            // and 15 px trailing room.
            int pillW = 28 + 15 + coinW;
            int pillX = x + panelW - pad - pillW;
            int pillY = headerBase + 11;
            boolean coinHover = painter.isHovered(pillX, pillY, pillW, 28);
            g.setColor(coinHover ? COIN_FILL_HOVER : COIN_FILL);
            g.fillRoundRect(pillX, pillY, pillW, 28,28, 28);
            g.setColor(COIN_BORDER);
            g.drawRoundRect(pillX, pillY, pillW - 1, 27,28, 28);
            drawImageScaled(g, this.coinImage, pillX + 9, headerBase + 17,16);
            g.setColor(COIN_TEXT);
            painter.drawString(g, this.coinFont, monedasText, pillX + 31, Scene.centerY(g, this.coinFont, pillY, 28));
            painter.label("pastilla-de-monedas", pillX, pillY, pillW, 28);
            if (painter.clicked(pillX, pillY, pillW, 28)) headerAction = MenuAction.TIENDA;
        }
        g.setColor(LINE_FAINT);
        g.fillRect(x + 1, headerBase + HEADER_HEIGHT - 1, panelW - 1, 1);

        MenuAction accountAction = this.drawAccountRow(g, x, y + HEADER_HEIGHT, panelW);
        // An account-row action replaces the coin pill's TIENDA in the same frame.
        MenuAction effectiveAction = accountAction != MenuAction.NADA ? accountAction : headerAction;
        // Cerrar la aplicación: pide un segundo toque para confirmar.
        int quitY = y + height - 44;
        // When armed, the button uses the danger style and a confirm prompt whose wording depends
        // on startScreenOn.
        boolean quitArmed = this.isPendingMessage(QUIT_LABEL);
        boolean quitHover;
        if (quitArmed) {
            quitHover = this.drawBarButton(g, rx, quitY, contentW, 30,
                    DANGER_FILL, this.withAlpha(DANGER_TEXT, 80), DANGER_TEXT, true,QUIT_LABEL);
        } else {
            quitHover = this.drawBarButton(g, rx, quitY, contentW, 30,
                    BG_NAVY, ROW_FILL_HOVER, ROW_BORDER, true,QUIT_LABEL);
        }
        String quitText = !quitArmed ? QUIT_LABEL
                : this.startScreenOn ? "¿Volver al inicio? Tocá otra vez" : "¿Cerrar el programa? Tocá otra vez";
        int quitW = contentW;
        int quitTextW = painter.textWidth(g, this.footerFont, quitText);
        // The icon and text are centered as one group: 15 px icon plus 7 px gap, so the text
        // starts 22 px after the icon.
        int iconX = rx + (quitW - (quitTextW + 22)) / 2;
        g.setColor(quitArmed ? Color.WHITE_ALIAS : TEXT_MUTED);
        ToolbarIcons.paintIcon(g, 27, iconX, quitY + 7.5 + this.pressOffset, 15.0);
        painter.drawString(g, this.footerFont, quitText, iconX + 22, Scene.centerY(g, this.footerFont, quitY, 30) + this.pressOffset);
        if (quitArmed) painter.label("armado:Cerrar la aplicación", rx, quitY, contentW, 30);
        // The value returned by the quit button is its click result, so a first click arms the
        // prompt and a second one within the deadline yields CERRAR_APP.
        if (confirmPending(QUIT_LABEL, quitHover)) {
            effectiveAction = MenuAction.CERRAR_APP;
        }
        // Pie: Tienda y Configuración.
        int footerY = y + height - 92;
        int half = 132;
        if (drawBarButton(g, rx, footerY, half, 40,
                ROW_FILL, ROW_FILL_HOVER, ROW_BORDER, true, "Tienda")) {
            effectiveAction = MenuAction.TIENDA;
        }
        drawIconLabel(g, rx, footerY, half, 40, 6, "Tienda", this.coinFont, TEXT_LIGHT, null, null);
        // Measured before the button is drawn so the gear hole can follow the hover state.
        boolean configHover = painter.isHovered(rx + half + 8, footerY, half, 40);
        if (drawBarButton(g, rx + half + 8, footerY, half, 40,
                ACCENT_BLUE, ACCENT_BLUE_LIGHT, null, true,"Configuración")) {
            effectiveAction = MenuAction.CONFIG;
        }
        // El engranaje solo se dibuja si la etiqueta deja lugar.
        boolean configSmall = painter.textWidth(g, this.coinFont, "Configuración") + 22 <= 120;
        drawIconLabel(g, rx + half + 8, footerY, half, 40,
                configSmall ? 1 : 0, "Configuración", this.coinFont, BG_DEEP, null,
                configHover ? ACCENT_BLUE_LIGHT : ACCENT_BLUE);
        // Línea sobre el pie.
        int footerTopY = footerY - 6;
        g.setColor(LINE_FAINT);
        g.fillRect(x + 1, footerTopY, panelW - 1, 1);

        List<MotorWebClient.Room> rooms = this.session.rooms;
        // Room content starts after the 50 px header and 46 px account row and ends at the line
        // above the footer.
        int contentTop = y + HEADER_HEIGHT + 46;
        int contentBottom = footerTopY;
        int innerY = contentTop + 12;
        int innerH = Math.max(0, contentBottom - contentTop);

        // Recorta el contenido al espacio entre la cuenta y el pie.
        Shape clipRoot = g.getClip();
        // Intersects with the caller's clip; the saved clip is restored before the web link is
        // drawn on every return path.
        g.clipRect(x + 1, contentTop, panelW - 1, innerH);

        if (rooms.isEmpty()) {
            g.setColor(TEXT_MUTED);
            // The message is chosen in order: LAN mode, offline, failed room request, otherwise
            // still loading.
            String emptyText = this.session.lanMode ? "Sin internet: jugando en tu red (LAN)." : (!this.session.online ? "Sin conexión con ÑandutíHax." : (this.session.roomsFailed ? "No se pudo hablar con ÑandutíHax." : "Buscando las salas…"));
            painter.drawString(g, this.footerFont, emptyText, rx, innerY + 14);
            g.setClip(clipRoot);
            action = drawWebLink(g, x, footerTopY, panelW, webStatus) ? MenuAction.WEB : effectiveAction;
            return action;
        }

        // Si cambió la sala pedida, se selecciona la que le corresponde.
        if (selectedRoomId != null && !selectedRoomId.equals(this.lastRoomQuery)) {
            MotorWebClient.Room entry = this.session.findRoomByKey(selectedRoomId);
            if (entry != null) {
                this.selectedRoomName = entry.roomKey;
                this.lastRoomQuery = selectedRoomId;
            }
        }
        if (selectedRoomId == null) {
            // Clearing it lets the same id select its room again once it is requested anew.
            this.lastRoomQuery = null;
        }

        MotorWebClient.Room selectedInfo = null;
        MotorWebClient.Room firstRoom = null;
        for (MotorWebClient.Room candidate : rooms) {
            if (candidate.roomKey.equals(this.selectedRoomName)) selectedInfo = candidate;
            // The strict comparison keeps the earliest room among those tied for most players.
            if (firstRoom == null || candidate.playerCount > firstRoom.playerCount) {
                firstRoom = candidate;
            }
        }
        // Si la sala elegida ya no existe, se toma la que tiene más jugadores.
        if (selectedInfo == null) {
            // rooms is non-empty here because of the early return above, so firstRoom is never
            // null.
            this.selectedRoomName = firstRoom.roomKey;
            selectedInfo = firstRoom;
        }

        int rowY = innerY;
        // Up to four tiles per row, the last row split evenly. Example with 6 rooms: the first row
        // has 4 tiles of (272 - 18) / 4 = 63 px, the second 2 tiles of (272 - 6) / 2 = 133 px.
        int columnCount = Math.min(4, rooms.size());
        int rowIndex = 0;
        while (rowIndex < rooms.size()) {
            int rowItems = Math.min(columnCount, rooms.size() - rowIndex);
            int tileW = (contentW - (rowItems - 1) * 6) / rowItems;
            for (int i = 0; i < rowItems; i++) {
                MotorWebClient.Room candidateInfo = rooms.get(rowIndex + i);
                int cellX = rx + (tileW + 6) * i;
                // Compared by identity with the Room object chosen above.
                boolean isSelected = candidateInfo == selectedInfo;
                boolean hover = painter.isHovered(cellX, rowY, tileW, 38);
                g.setColor(isSelected ? SELECT_FILL : hover ? ROW_FILL_HOVER : ROW_FILL);
                g.fillRoundRect(cellX, rowY, tileW, 38,16, 16);
                g.setColor(isSelected ? SELECT_BORDER : hover ? ROW_BORDER_HOVER : ROW_BORDER);
                g.drawRoundRect(cellX, rowY, tileW - 1, 37,16, 16);
                Color cellTextColor = isSelected ? Color.WHITE_ALIAS : TEXT_MUTED;
                // Closed rooms keep the same colour at alpha 105.
                g.setColor(candidateInfo.open ? cellTextColor : withAlpha(cellTextColor, 105));
                List<String> nameLines = wrapRoomName(g, candidateInfo.roomName, tileW);
                // Vertically centres 13 px lines in the 38 px tile: two lines start (38 - 26) / 2
                // = 6 px down.
                int textTop = rowY + (38 - nameLines.size() * 13) / 2;
                for (int k = 0; k < nameLines.size(); k++) {
                    painter.drawCentered(g, this.labelFont, nameLines.get(k), cellX, tileW, textTop + 10 + k * 13);
                }
                painter.label("sala:" + candidateInfo.roomKey, cellX, rowY, tileW, 38);
                // The new selection is stored for the next frame; the tiles already drawn and the
                // score box below still use the previous selectedInfo in this frame.
                if (painter.clicked(cellX, rowY, tileW, 38)) {
                    this.selectedRoomName = candidateInfo.roomKey;
                    this.scrollOffset = 0;
                }
            }
            rowY += 44;
            rowIndex += columnCount;
        }

        int boxY = rowY + 4;
        // The caller's live score is used only when the selected room is the one whose id the
        // caller passed in; otherwise the room's listed scores are shown.
        int[] score = this.scoreOverride != null && selectedInfo.roomId != null
                && selectedInfo.roomId.equals(selectedRoomId)
                ? this.scoreOverride : null;
        // Live means either an override is in use, or the room reports a game in progress and is
        // not the caller's own room.
        boolean liveMatch = score != null || selectedInfo.inGame
                && (selectedInfo.roomId == null || !selectedInfo.roomId.equals(selectedRoomId));
        int scoreRed = score != null ? score[0] : selectedInfo.redScore;
        int scoreBlue = score != null ? score[1] : selectedInfo.blueScore;

        g.setColor(ROW_FILL);
        g.fillRoundRect(rx, boxY, contentW, 64,22, 22);
        g.setColor(ROW_BORDER);
        g.drawRoundRect(rx, boxY, contentW - 1, 63,22, 22);

        String redText = String.valueOf(scoreRed);
        String blueText = String.valueOf(scoreBlue);
        int redW = painter.textWidth(g, this.scoreFont, redText);
        int blueW = painter.textWidth(g, this.scoreFont, blueText);
        // Group width: red marker 12 + 14 gap + red text + 14 gap + dash 10 + 14 gap + blue text +
        // 14 gap + blue marker 12, that is the 64 and 26 constants.
        int scoreGroupW = redW + 64 + blueW + 26;
        int scoreStart = rx + (contentW - scoreGroupW) / 2;
        // The digits are centred on a 42 px band starting at rowY + 6, inside the 64 px box that
        // starts at rowY + 4.
        int scoreBaseline = Scene.centerY(g, this.scoreFont, rowY + 6, 42);

        g.setColor(TEAM_RED_TEXT);
        g.fillRoundRect(scoreStart, rowY + 21, 12, 12,5, 5);
        g.setColor(TEXT_LIGHT);
        painter.drawString(g, this.scoreFont, redText, scoreStart + 12 + 14, scoreBaseline);
        g.setColor(TEXT_DIM);
        int scoreDashX = scoreStart + 12 + 14 + redW + 14;
        g.fillRoundRect(scoreDashX, rowY + 26, 10, 2,2, 2);
        g.setColor(TEXT_LIGHT);
        painter.drawString(g, this.scoreFont, blueText, scoreDashX + 24, scoreBaseline);
        g.setColor(TEAM_BLUE_TEXT);
        g.fillRoundRect(scoreStart + scoreGroupW - 12, rowY + 21, 12, 12,5, 5);

        // Estado de la sala.
        String statusText = !selectedInfo.open ? "cerrada" : liveMatch ? "jugando" : "sin partido";
        int statusW = painter.textWidth(g, this.urlFont, statusText);
        int statusLine = 0;
        if (liveMatch) {
            statusLine = 11;
        }
        // A live match adds a 6 px dot plus 5 px gap (11 px) to the centred width.
        int statusX = rx + (contentW - (statusW + statusLine)) / 2;
        if (liveMatch) {
            g.setColor(GREEN_TEXT);
            g.fillOval(statusX, rowY + 51, 6, 6);
            statusX += 11;
        }
        g.setColor(liveMatch ? GREEN_TEXT : TEXT_DIM);
        painter.drawString(g, this.urlFont, statusText, statusX, rowY + 58);
        painter.label("marcador:" + scoreRed + "-" + scoreBlue, rx, boxY, contentW, 64);

        // Skips past the 64 px score box and its margins.
        rowY += 76;

        // Entrar a esta sala: si está abierta, tiene enlace y no es la sala actual.
        boolean enterMatchRoom = selectedInfo.open && selectedInfo.link != null
                && selectedInfo.roomId != null && !selectedInfo.roomId.equals(selectedRoomId);
        if (enterMatchRoom) {
            if (drawBarButton(g, rx, rowY, contentW, 34,
                    HOVER_FILL, HOVER_BORDER, SELECT_BORDER, true,"Entrar a esta sala")) {
                this.pendingRoomName = selectedInfo.link;
                effectiveAction = MenuAction.ENTRAR;
            }
            drawIconLabel(g, rx, rowY, contentW, 34, 0, "Entrar a esta sala", this.coinFont, Color.WHITE_ALIAS, null, null);
            rowY += 42;
        }

        // Jugadores de la sala (rojos | azules) + conteo de mirones, con scroll.
        rowY += 4;
        int listTop = rowY;
        // The list area ends 128 px above the panel bottom, and its clip is intersected with the
        // content clip set earlier.
        int listH = Math.max(0, y + height - 128 - listTop);
        g.clipRect(x + 1, listTop, panelW - 1, listH);
        // Both lists are drawn shifted up by scrollOffset; the blue list starts 8 px below
        // wherever the red list ends.
        int afterRed = this.drawPlayerList(g, rx, listTop - this.scrollOffset, contentW, selectedInfo, 1, TEAM_RED_TEXT, "ROJO");
        rowY = this.drawPlayerList(g, rx, afterRed + 8, contentW, selectedInfo, 2, TEAM_BLUE_TEXT, "AZUL");
        int spectators = 0;
        for (MotorWebClient.RoomPlayer player : selectedInfo.players) {
            // Team 0 counts as spectators; the other total is the room's own playerCount.
            if (player.team == 0) spectators++;
        }
        g.setColor(TEXT_DIM);
        painter.drawString(g, this.hintFont, spectators + " mirando · " + selectedInfo.playerCount + " en la sala", rx, rowY + 20);
        rowY += 30;

        // Adding scrollOffset back gives the unscrolled content height. Example: 400 px of content
        // in a 250 px area allows scrolling up to 150 px.
        int totalContentH = rowY + this.scrollOffset - listTop;
        if (painter.isHovered(x, listTop, panelW, listH)) {
            // Each wheel step moves 40 px; the new offset is clamped and takes effect on the next
            // frame.
            this.scrollOffset += painter.wheelRotation * 40;
        }
        int maxScroll = Math.max(0, totalContentH - listH);
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxScroll));

        g.setClip(clipRoot);

        // Enlace a la web al pie de la barra.
        if (drawWebLink(g, x, footerTopY, panelW, webStatus)) {
            action = MenuAction.WEB;
        } else {
            action = effectiveAction;
        }

        return action;
    }

    static {
        NEUTRAL_ACCENT = new Color(9520895);
    }
}
