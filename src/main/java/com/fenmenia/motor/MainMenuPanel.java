/*
 * Draws the program's own menu in immediate mode: each paint call redraws everything from the
 * fields and reads that frame's mouse state through Scene. paintMenu draws the header, the tab
 * column and one scrolling tab body; paintOverlay slides in a friends drawer that reuses the
 * friends tab with inDrawerPass set; paintLoginScreen and paintEntryScreen draw the sign-in
 * screens. Helpers advance a shared pen, layoutY, and each section stores its height so the next
 * frame can paint a background behind it. Text stays in fieldTexts, while field order and Enter
 * actions are rebuilt on every pass. Web callbacks only set volatile status fields that the next
 * paint reads.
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
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * El menú propio de ÑandutíHax: pestañas de rendimiento, pantalla, controles, salas, tienda,
 * cuenta, amigos y novedades, más el cajón lateral de amigos y las pantallas de ingreso.
 * Dibuja directo sobre un {@link CanvasGraphics} y lee el mouse con {@link Scene}.
 */
final class MainMenuPanel {

    private static final int HEADER_HEIGHT = 64;

    private static final int SIDEBAR_WIDTH = 208;

    private static final int ICON_SIZE = 18;

    private static final int ROW_HEIGHT = 38;

    static final String VERSION = "0.68";

    private static final int CARD_WIDTH = 230;

    /**
     * Tab indices follow the order of tabTitles; drawBadge and endSection multiply the active one
     * by 100 to key sectionHeights, so the order matters beyond the sidebar.
     */
    static final int TAB_PERFORMANCE = 0;

    static final int TAB_SCREEN = 1;

    static final int TAB_CONTROLS = 2;

    static final int TAB_ROOMS = 3;

    static final int TAB_SHOP = 4;

    static final int TAB_ACCOUNT = 5;

    static final int TAB_FRIENDS = 6;

    static final int TAB_NEWS = 7;

    /**
     * Lazily filled by allCountryCodes with every ISO country code in lower case, sorted by
     * accent-free Spanish name; it stays null until the first country search or room sort needs
     * it.
     */
    private static List<String> countryNameCache;

    /** Las pestañas, en orden. */
    static final String[] tabTitles = {"Rendimiento", "Pantalla", "Controles", "Salas", "Tienda", "Mi cuenta", "Amigos", "Novedades",};

    /** Los valores guardados en nh_modo. */
    static final String[] borderModes = {"barra", "marco", "no"};

    /** Los movimientos de la hinchada, en el orden de la lista. */
    private static final String[] crowdMovementModes = {"dinamico", "todo", "populares", "nada"};

    /**
     * Index-aligned with crowdMovementModes: drawScreenTab shows these labels and stores the mode
     * at the same index.
     */
    private static final String[] crowdMovementLabels = {"Dinámico (según la cámara)", "Todos se mueven", "Saltan las populares", "Quietos (solo flashes)",};

    /**
     * Index-aligned with borderModes; drawScreenTab maps the stored value back to an index, and
     * any unknown value shows as the first label.
     */
    private static final String[] borderLabels = {"Barra al costado", "Marco alrededor del juego", "Apagada — HaxBall como viene",};

    /** Las resoluciones de la cancha, en el orden de la lista. */
    private static final double[] resolutionScales = {1.0, 0.85, 0.75, 0.6, 0.5};

    /**
     * Index-aligned with resolutionScales. The scales must stay in descending order, because
     * drawPerformanceTab stops at the first scale that is not above the stored one.
     */
    private static final String[] resolutionLabels = {"Nativa (como viene)", "85% — casi no se nota", "75% — más liviano", "60% — para una compu lenta", "50% — la mitad de los píxeles",};

    private static final Color COLOR_SURFACE = new Color(0x080F20);

    private static final Color COLOR_BLUE_DEEP = new Color(10, 22, 52, 190);

    private static final Color COLOR_BLUE_BORDER = new Color(10, 22, 52, 215);

    private static final Color COLOR_BLUE_EDGE = new Color(11, 20, 44, 236);

    private static final Color COLOR_TEXT = new Color(0xEEF2F8);

    private static final Color COLOR_MUTED = new Color(0xA4AEC2);

    private static final Color COLOR_DIM = new Color(0x77839B);

    private static final Color COLOR_SOFT = new Color(0xD5DCEA);

    private static final Color COLOR_HOVER_FILL = new Color(255, 255, 255, 0x1A);

    private static final Color COLOR_LINE = new Color(255, 255, 255, 14);

    private static final Color COLOR_ACCENT = new Color(0x38B6FF);

    private static final Color COLOR_ACCENT_SOFT = new Color(0x6CCBFF);

    private static final Color COLOR_ACCENT_DEEP = new Color(0x2FA3EA);

    private static final Color COLOR_GLOW = new Color(56, 182, 255, 110);

    private static final Color COLOR_GLOW_SOFT = new Color(56, 182, 255, 34);

    private static final Color COLOR_RED = new Color(0x121D38);

    private static final Color COLOR_RED_SOFT = new Color(0x16254A);

    private static final Color COLOR_OUTLINE = new Color(255, 255, 255, 42);

    private static final Color COLOR_OUTLINE_STRONG = new Color(255, 255, 255, 84);

    private static final Color COLOR_OUTLINE_SOFT = new Color(255, 255, 255, 46);

    private static final Color COLOR_DARK_STRIPE = new Color(0x04121F);

    private static final Color COLOR_FILL_FAINT = new Color(255, 255, 255, 16);

    private static final Color COLOR_FILL_SOFT = new Color(255, 255, 255, 34);

    private static final Color COLOR_GLOW_FAINT = new Color(56, 182, 255, 60);

    private static final Color COLOR_GOLD = new Color(0xFFD166);

    private static final Color COLOR_GREEN_DARK = new Color(0x1C5BD6);

    private static final Color COLOR_GREEN = new Color(0x2A6DF0);

    private static final Color COLOR_GREEN_DEEP = new Color(0x164AB0);

    /** Botón principal apagado. */
    private static final Color COLOR_BLUE_BUTTON = new Color(28, 91, 214, 110);

    /**
     * The palette passed to every dropdown that drawChoice draws.
     */
    private static final Color[] TEAM_COLORS = {COLOR_RED, COLOR_RED_SOFT, new Color(0x6E7B90), new Color(0x111B36), new Color(0x1D3D6B), new Color(0x17305A),};

    /** La cancha vacía de las tarjetas. */
    private static final Color COLOR_PITCH_EMPTY = new Color(0x2A3A40);

    private static final Color COLOR_PITCH_LINES = new Color(0xB3B6B6);

    /** Los valores guardados en nh_control_j1 y nh_control_j2. */
    static final String[] controlOptions = {"auto", "teclado", "mando1", "mando2", "mando3", "mando4",};

    /** Las banderas que se ofrecen con la búsqueda vacía. */
    private static final String[] flagCountryCodes = {"py", "ar", "br", "uy", "cl", "bo", "pe", "co", "ve", "ec", "mx", "us", "es", "it", "pt", "fr", "de", "gb",};

    /**
     * The y where the section being drawn began. drawBadge sets it, endSection measures the
     * section height from it, and the row drawers skip the top divider on a section's first row by
     * comparing against it.
     */
    private int sectionTop;

    /**
     * Id of the text field that receives typed characters, Backspace, Tab and Enter; null means
     * none. Presses, Tab and the sign-in screens set it, and tab changes and menu closes clear it.
     */
    private String focusedField;

    /**
     * Set true before the second player's login request and set back to false in its callback,
     * which can run on another thread. While true the Enter button is disabled and repeated
     * submits return early.
     */
    private volatile boolean player2LoggingIn;

    /**
     * Guards the main login the same way; the login screen, the entry screen and the account tab
     * all share it, so only one main login can be in flight.
     */
    private volatile boolean mainLoggingIn;

    /**
     * True while a guest-name check is pending; it disables both guest buttons and makes
     * submitGuestName return early.
     */
    private volatile boolean guestNameChecking;

    /**
     * Written by the avatar loader thread once the image is decoded; it is null while loading,
     * after a failure, or after logOut.
     */
    private volatile BitmapImage ownAvatar;

    /**
     * URL of the avatar last requested. loadOwnAvatar skips a URL equal to it, and the loader
     * keeps its result only if the key still matches, so a stale download cannot replace a newer
     * one. Setting it to null forces the next call to download again.
     */
    private volatile String ownAvatarKey;

    /**
     * The goal-sound slot object that was last copied into soundVolumes. It is compared by
     * identity, so any new object from the session resets the local percentages and the touch
     * order.
     */
    private MotorWebClient.InventorySlot lastSoundSet;

    /**
     * Painter time of the last slider change in manual sound mode that has not been saved yet; 0
     * means nothing is pending.
     */
    private long manualSaveAt;

    /**
     * May be null; the pitch picker then shows only the default card.
     */
    PitchRenderer pitchRenderer;

    /**
     * True while the drawer is on screen, including its closing animation; paintOverlay clears it
     * once the close animation reaches zero.
     */
    boolean overlayVisible;

    /**
     * Marks that the running animation counts down. It blocks a second close and ignores clicks
     * outside the drawer while the drawer leaves.
     */
    private boolean overlayClosing;

    /**
     * True only while drawFriendsDrawer runs drawFriendsTab. It moves section heights to key block
     * 99, turns rows with buttons into stacked rows and changes how the guest login button acts.
     */
    private boolean inDrawerPass;

    /**
     * Set from outside after construction. Most calls use it without a null check; only
     * drawMenuFrame and drawFlagSection test it.
     */
    MenuActions actions;

    /**
     * Wall-clock start of the current open or close animation; overlayProgress eases over 230 ms
     * from it, and the drawer ignores outside clicks until that time has passed.
     */
    private long overlayStartMillis;

    /**
     * When null, drawMenuFrame draws its own plain header with the logo, title and a close cross
     * instead of the top bar.
     */
    TopBar topBar;

    /**
     * Pixels the drawer list is scrolled. The wheel adds to it after each draw and it is then
     * clamped to the overflow of that frame.
     */
    private int drawerScroll;

    /**
     * May be null; drawFlag then paints a small box with the country code instead.
     */
    ResourceDownloader flagPainter;

    /**
     * Whether the country search grid is open under the flag section; setFlag closes it after any
     * choice.
     */
    private boolean flagPickerOpen;

    /**
     * All fonts are fetched from the painter by loadFonts, which runs in the constructor and again
     * at the start of every paint.
     */
    private TextFont fontCaption;

    private TextFont fontRegular;

    private TextFont fontMedium;

    private TextFont fontLabel;

    private TextFont fontButton;

    private TextFont fontTitle;

    private TextFont fontHeading;

    private TextFont fontHuge;

    private TextFont fontMono;

    private TextFont fontMonoSmall;

    /**
     * Counts the sections drawn in the current pass. It is reset to 0 at the start of each frame
     * and advanced by endSection, and together with the tab it forms the sectionHeights key.
     */
    private int itemIndex;

    /**
     * Set by openTab and cleared by closeMenu; this class only writes it.
     */
    boolean menuOpen;

    /**
     * Pixels the tab body is scrolled. Every tab change resets it to 0; drawNewsTab may set it to
     * bring a requested item into view.
     */
    private int scrollOffset;

    /**
     * Left edge of the content column for the current pass; drawMenuFrame centres it in the body
     * and the drawer overwrites it with its own inset.
     */
    private int contentX;

    /**
     * Width of the content column; every row, button and section outline is laid out against it.
     */
    private int contentWidth;

    /**
     * The running pen: each draw helper reads it as its top and leaves it below what it drew, so
     * calling order decides vertical order.
     */
    private int layoutY;

    /**
     * Section height by key tab*100+index, or 99*100+index in the drawer. For example the third
     * section of the screen tab uses 1*100+2 = 102, and the drawer's second uses 9901.
     */
    private final Map<Integer, Integer> sectionHeights = new HashMap<>();

    /**
     * Selected tab, one of the TAB_ constants; any value outside the handled ones draws the
     * account tab.
     */
    int tabIndex = 0;

    /**
     * Text of every field by id. It survives frames and tab changes and is cleared only where the
     * code resets a builder, such as after a login or a sent request.
     */
    private final Map<String, StringBuilder> fieldTexts = new HashMap<>();

    /**
     * Field ids in the order they were drawn this frame; it is cleared at the start of each pass,
     * and Tab moves focus along it.
     */
    private final List<String> fieldOrder = new ArrayList<>();

    /**
     * Enter action per field id for this frame; a field may register null, and Enter then does
     * nothing.
     */
    private final Map<String, Runnable> fieldActions = new HashMap<>();

    /**
     * Length limit per field id. It is never cleared, so a limit stays known after its field stops
     * being drawn.
     */
    private final Map<String, Integer> fieldMaxLengths = new HashMap<>();

    // Los mensajes se escriben desde otros hilos, por eso volatile.
    private volatile String player2Status = "";

    /**
     * Message shown in gold on the account tab, for both the login form and the linked-account
     * buttons; empty means nothing is shown.
     */
    private volatile String accountStatus = "";

    /**
     * Result of the last equip request on the shop tab; refreshTabData clears it whenever shop
     * data is refetched.
     */
    private volatile String itemStatus = "";

    /**
     * Message under the photo button: a file check error, the upload progress or the upload
     * result.
     */
    private volatile String photoStatus = "";

    /**
     * Message under the goal-sound section: saving, a success text chosen by mode, or the error
     * returned.
     */
    private volatile String soundStatus = "";

    /**
     * Message shown on the login and entry screens; paintLoginScreen makes its card taller while
     * it is non-empty.
     */
    private volatile String mainLoginStatus = "";

    /**
     * Message under the guest card: a name-length error or a name that already has an account.
     */
    private volatile String guestNameStatus = "";

    /**
     * Local percentages per goal-sound item id, in insertion order. Sliders edit this copy and the
     * saves send it whole.
     */
    private final Map<String, Integer> soundVolumes = new LinkedHashMap<>();

    /** Los sonidos que se tocaron, del más viejo al último. */
    private final List<String> soundNames = new ArrayList<>();

    /** A qué novedad hacerle scroll al abrir la pestaña. */
    private int scrollTargetId = -1;

    /**
     * The news item last scrolled to through openNewsAt; written during paint and read from
     * outside, hence volatile.
     */
    volatile int highlightedNewsId = -1;

    /**
     * Downscaled copies keyed weakly by source image, so an entry goes away once its source is
     * unreachable; each value holds the pixel width as an Integer and the scaled image.
     */
    private final Map<BitmapImage, Object[]> scaledImageCache = new WeakHashMap<>();

    /**
     * Message under the flag section: saving, done, or the server error.
     */
    private String flagStatus = "";

    /**
     * The Scene used for all drawing helpers, hover and click queries, and the labels placed on
     * controls.
     */
    private final Scene painter;

    private final Settings settingsStore;

    private final MotorWebClient session;

    private final BitmapImage logoImage;

    private final BitmapImage coinImage;

    /**
     * Fonts and the two images are loaded once here, so the fields are set before the first paint;
     * fonts are fetched again on every paint.
     */
    MainMenuPanel(Scene painter, Settings settingsStore, MotorWebClient session) {
        this.painter = painter;
        this.settingsStore = settingsStore;
        this.session = session;
        this.loadFonts();
        this.logoImage = LobbyScreen.loadImage("/img/logo-chico.png");
        this.coinImage = LobbyScreen.loadImage("/img/moneda.png");
    }

    /** Marca el comienzo de una sección y pinta su fondo con la altura del cuadro anterior. */
    private void drawBadge(CanvasGraphics canvas) {
        // Remembers where the section starts so endSection can measure it.
        this.sectionTop = this.layoutY;
        // The height comes from the previous frame's endSection, so the background lags one frame
        // behind the content; on the first pass no height exists and only the outline appears.
        Integer height = this.sectionHeights.get((this.inDrawerPass ? 99 : this.tabIndex) * 100 + this.itemIndex);
        // A missing or zero height paints no background.
        if (height != null && height.intValue() > 0) {
            canvas.setColor(COLOR_BLUE_BORDER);
            canvas.fillRoundRect(this.contentX, this.layoutY, this.contentWidth, height, 18, 18);
        }
    }

    private void submitLoginPanel() {
        // Both sign-in screens submit the same "p-" fields in panel mode, so their results go to
        // mainLoginStatus rather than accountStatus.
        submitLogin("p-nick", "p-clave", true);
    }

    private void submitEntryPanel() {
        // Same call as submitLoginPanel; the entry screen keeps its own method for its Enter
        // actions.
        submitLogin("p-nick", "p-clave", true);
    }

    /**
     * Cambia el porcentaje de un sonido y acomoda los demás para que sigan sumando 100:
     * primero los que nunca se tocaron, después los tocados, del más viejo al último.
     */
    static Map<String, Integer> redistributePercentages(Map<String, Integer> weights, List<String> names, String changed, int value, List<String> touched) {
        Integer zero = 0;
        int size = names.size();
        // With a single sound the changed one always gets 100, whatever value was asked for.
        int newValue = 100;
        if (size != 1) {
            newValue = Math.min(100, Math.max(0, value));
        }
        // Splits the others into sounds touched before, in touch order from oldest, and untouched
        // sounds in names order; touched names no longer listed are dropped.
        List<String> touchedBefore = new ArrayList<>();
        List<String> untouched = new ArrayList<>();
        for (String name : touched) {
            if (!name.equals(changed) && names.contains(name)) {
                touchedBefore.add(name);
            }
        }
        for (String name : names) {
            if (!name.equals(changed) && !touchedBefore.contains(name)) {
                untouched.add(name);
            }
        }
        // What is left for every sound except the changed one; for example setting one to 70
        // leaves 30.
        int remaining = 100 - newValue;
        Map<String, Integer> result = new LinkedHashMap<>();
        int touchedSum = 0;
        // Touched sounds first keep their current weights.
        for (String name : touchedBefore) {
            Integer weight = weights.getOrDefault(name, zero);
            result.put(name, weight);
            touchedSum += weight;
        }
        // If no untouched sound can absorb the change, or the touched ones already exceed what is
        // left, untouched sounds drop to 0 and the touched ones give up the excess, oldest first.
        // Example: a=70, b=18, c=12 with a touched; b set to 50 leaves 50, a exceeds it, so c
        // becomes 0 and a becomes 50.
        if (untouched.isEmpty() || touchedSum > remaining) {
            for (String name : untouched) {
                result.put(name, zero);
            }
            // Each touched weight moves by the remaining difference but never below 0; the part it
            // could not absorb passes on to the next one.
            int difference = remaining - touchedSum;
            for (String name : touchedBefore) {
                if (difference == 0) {
                    break;
                }
                int current = result.get(name);
                int adjusted = Math.max(0, current + difference);
                result.put(name, adjusted);
                difference -= adjusted - current;
            }
        } else {
            // Otherwise the untouched sounds share what is left after the touched ones in
            // proportion to their old weights. Example: a=50, b=30, c=20, none touched, a set to
            // 70: b and c share 30 as 18 and 12.
            result.putAll(distributeShares(remaining - touchedSum, untouched, weights));
        }
        // Written last so the changed sound keeps its requested value even though earlier loops
        // put other values.
        result.put(changed, newValue);
        // The caller's list is rewritten in place with the changed sound at the end, so it is the
        // last one adjusted on the next move.
        touched.clear();
        touched.addAll(touchedBefore);
        touched.add(changed);
        // Rebuilt in names order, with 0 for any name that received no value.
        Map<String, Integer> ordered = new LinkedHashMap<>();
        for (String name : names) {
            ordered.put(name, result.getOrDefault(name, zero));
        }
        return ordered;
    }

    private void showSoundSaveMessage(String mode, String message) {
        // A null message means the save succeeded. The text then depends on the mode that was
        // saved: null for the equipped sound, "auto" for equal chance, anything else for manual
        // percentages.
        if (message == null) {
            if (mode == null) {
                message = "Listo: suena el que tenés puesto.";
            } else if ("auto".equals(mode)) {
                message = "Listo: en cada gol suena uno de los tuyos, todos con la misma chance.";
            } else {
                message = "Porcentajes guardados.";
            }
        }
        this.soundStatus = message;
    }

    private void refreshTabData() {
        // Runs on every tab change. News is requested for the news tab, and the profile and shop
        // are refetched only when missing or older than 60 s and 30 s.
        long now = System.currentTimeMillis();
        if (this.tabIndex == TAB_NEWS) {
            this.session.requestNews();
        }
        if (this.session.isLoggedIn()) {
            if (this.tabIndex == TAB_ACCOUNT && (this.session.profile == null || now - this.session.profileFetchedAt > 60000L)) {
                this.session.fetchProfile();
            }
            if (this.tabIndex == TAB_FRIENDS) {
                // Opening the friends tab reports the presence value "inicio".
                this.session.setPresence("inicio");
            }
            if (this.tabIndex == TAB_SHOP && (this.session.inventory == null || now - this.session.shopFetchedAt > 30000L)) {
                // The old equip message is cleared so it does not stay on screen next to freshly
                // fetched data.
                this.itemStatus = "";
                this.session.fetchShop();
            }
        }
    }

    private void showSoundSaved(String message) {
        // Used by the automatic saves of manual percentages, which need no mode-specific text.
        this.soundStatus = message == null ? "Guardado ✓" : message;
    }

    private void drawFriendsTab(CanvasGraphics canvas) {
        // Guests get a note and a login button. Inside the drawer the button closes the drawer and
        // opens the menu on the account tab; in the tab it switches tabs in place.
        if (!this.session.isLoggedIn()) {
            drawGuestNote(canvas, "Entrá con tu cuenta para agregar amigos, armar un grupo y buscar partida juntos.");
            if (drawButton(canvas, this.contentX, this.layoutY, this.contentWidth, 38, "Entrar con mi cuenta", true, true, "Entrar con mi cuenta")) {
                if (this.inDrawerPass) {
                    startOverlayClose();
                    openTab(TAB_ACCOUNT);
                } else {
                    this.tabIndex = TAB_ACCOUNT;
                    this.scrollOffset = 0;
                }
            }
            this.layoutY += 52;
            return;
        }
        MotorWebClient.Friends friendsData = this.session.friends;
        // Before the friend data arrives the note states a group size of 4.
        drawGuestNote(canvas, "Invitá a tus amigos a tu grupo y buscan partida juntos. En el grupo entran hasta " + (friendsData == null ? 4 : friendsData.maxGroupSize) + ".");
        // A notice from the session is drawn in gold and labelled with its text.
        if (!this.session.friendsNotice.isEmpty()) {
            this.painter.label("aviso:" + this.session.friendsNotice, this.contentX, this.layoutY, this.contentWidth, 18);
            this.layoutY = drawWrappedText(canvas, this.session.friendsNotice, this.fontLabel, COLOR_GOLD, this.contentX + 2, this.layoutY, this.contentWidth - 4) + 12;
        }
        // Nothing below can be drawn without friend data, so the tab ends after the loading note.
        if (friendsData == null) {
            drawNote(canvas, "Trayendo tus amigos…");
            return;
        }
        String ownName = this.session.accountName();

        if (!friendsData.invitations.isEmpty()) {
            drawSectionTitle(canvas, "Te invitan a un grupo");
            // Each invitation row uses the invitation id as its row id, so the hover state of each
            // row's buttons stays separate; 1 accepts and 2 declines.
            for (MotorWebClient.Invitation invitation : friendsData.invitations) {
                int answer = drawButtonRow(canvas, drawRow(canvas, invitation.from + " te invita a su grupo", "Si entrás, salís del grupo en el que estés.", 230), "Unirme", true, true, "No", invitation.id);
                if (answer == 1) {
                    this.session.answerInvitation(invitation.id, true);
                } else if (answer == 2) {
                    this.session.answerInvitation(invitation.id, false);
                }
            }
            endSection(canvas);
        }
        // The title shows the count only when a group exists, for example "Tu grupo · 3 de 4".
        drawSectionTitle(canvas, friendsData.hasGroup() ? "Tu grupo · " + friendsData.groupMembers.size() + " de " + friendsData.maxGroupSize : "Tu grupo");
        if (!friendsData.hasGroup()) {
            drawRow(canvas, "Estás solo", "Invitá a un amigo conectado (abajo, en tus amigos) y se arma el grupo, con vos de líder.", 0);
        } else {
            // Leader and self checks ignore case. Your own row offers leaving, the leader sees a
            // kick button on the other rows, and other members see plain rows.
            boolean ownLeader = friendsData.isLeader(ownName);
            for (MotorWebClient.GroupMember member : friendsData.groupMembers) {
                boolean isLeader = member.name.equalsIgnoreCase(friendsData.leader);
                boolean isSelf = member.name.equalsIgnoreCase(ownName);
                String title = member.name + (isSelf ? " (vos)" : "");
                String subtitle = (isLeader ? "Líder del grupo · " : "") + (member.online ? "Conectado" : "Sin conexión");
                if (isSelf) {
                    // The fixed row id "yo" is enough because only one row can be your own.
                    if (drawButtonRow(canvas, drawRow(canvas, title, subtitle, 160), "Salir del grupo", false, true, null, "yo") == 1) {
                        this.session.leaveGroup();
                    }
                } else if (ownLeader) {
                    if (drawButtonRow(canvas, drawRow(canvas, title, subtitle, 100), "Sacar", false, true, null, member.name) == 1) {
                        this.session.kickFromGroup(member.name);
                    }
                } else {
                    drawRow(canvas, title, subtitle, 0);
                }
            }
        }
        endSection(canvas);

        drawSectionTitle(canvas, "Agregar un amigo");
        // The field leaves 206 px for the 160 px button and its gaps; the pen moves down 14 px
        // inside the argument before the field is drawn.
        int fieldX = this.contentX + 18;
        int width = this.contentWidth;
        String fieldValue = drawTextField(canvas, fieldX, this.layoutY += 14, width - 206, "amigo", "El nombre de su cuenta", false, 25, () -> this.submitFriendRequest());
        // The button's right edge lines up 18 px inside the content column, and it is enabled only
        // when the trimmed text is not empty.
        if (drawButton(canvas, fieldX + (width - 36) - 160, this.layoutY + 2, 160, 34, "Mandar pedido", true, !fieldValue.trim().isEmpty(), "Mandar pedido")) {
            this.session.sendFriendRequest(fieldValue.trim());
            // Clearing the builder empties the field on the next frame, which also stops the
            // search below.
            getFieldBuilder("amigo").setLength(0);
        }
        this.layoutY += 52;

        // Lo que se va tipeando se busca entre las cuentas.
        String query = fieldValue.trim();
        // Called on every frame with the current text, even when it is empty or one letter;
        // results are only shown from two characters on.
        this.session.searchAccounts(query);
        if (query.length() >= 2) {
            // Lower-cased names of friends and of incoming and outgoing requests, so search hits
            // already in the list get no Add button.
            Set<String> known = new HashSet<>();
            for (MotorWebClient.Friend friend : friendsData.friends) {
                known.add(friend.name.toLowerCase());
            }
            for (MotorWebClient.Friend friend : friendsData.incoming) {
                known.add(friend.name.toLowerCase());
            }
            for (String name : friendsData.outgoing) {
                known.add(name.toLowerCase());
            }
            // Results are used only when they belong to the exact text now typed; older results
            // stay hidden while a new search runs.
            List<String> results = query.equals(this.session.searchQuery) ? this.session.searchResults : Collections.<String>emptyList();
            if (results.isEmpty()) {
                canvas.setColor(COLOR_MUTED);
                // "No account" appears only once the search for this exact text has finished;
                // otherwise the searching message is shown.
                this.painter.drawString(canvas, this.fontRegular, !this.session.searching && query.equals(this.session.searchQuery) ? "No hay ninguna cuenta con «" + query + "»" : "Buscando…", fieldX, this.layoutY + 12);
                this.layoutY += 28;
            }
            int shown = 0;
            for (String account : results) {
                // At most 8 results are listed.
                if (shown >= 8) {
                    break;
                }
                shown++;
                boolean listed = known.contains(account.toLowerCase());
                int[] row = drawRow(canvas, account, listed ? "Ya está en tu lista" : "Cuenta de ÑandutíHax", 120);
                // The "buscado:" prefix keeps these button ids apart from the friend rows below
                // that may carry the same name.
                if (!listed && drawButtonRow(canvas, row, "Agregar", true, true, null, "buscado:" + account) == 1) {
                    this.session.sendFriendRequest(account);
                    getFieldBuilder("amigo").setLength(0);
                }
            }
        }
        endSection(canvas);

        if (!friendsData.incoming.isEmpty()) {
            drawSectionTitle(canvas, "Te quieren agregar");
            for (MotorWebClient.Friend request : friendsData.incoming) {
                int answer = drawButtonRow(canvas, drawRow(canvas, request.name, "Quiere ser tu amigo", 230), "Aceptar", true, true, "Rechazar", request.name);
                if (answer == 1) {
                    this.session.answerFriendRequest(request.name, true);
                } else if (answer == 2) {
                    this.session.answerFriendRequest(request.name, false);
                }
            }
            endSection(canvas);
        }
        int onlineCount = 0;
        for (MotorWebClient.Friend friend : friendsData.friends) {
            if (friend.online) {
                onlineCount++;
            }
        }
        drawSectionTitle(canvas, "Tus amigos · " + onlineCount + " conectado" + (onlineCount != 1 ? "s" : "") + " de " + friendsData.friends.size());
        if (friendsData.friends.isEmpty()) {
            drawRow(canvas, "Todavía no tenés amigos", "Escribí arriba el nombre de la cuenta de alguien y mandale un pedido.", 0);
        }
        // Every invite is disabled once the members reach the maximum, for example 4 of 4.
        boolean groupFull = friendsData.groupMembers.size() >= friendsData.maxGroupSize;
        for (MotorWebClient.Friend friend : friendsData.friends) {
            String status;
            // Offline wins over any activity; the known activities "sala" and "buscando" get their
            // own text and anything else reads as being on the home screen.
            if (!friend.online) {
                status = "Sin conexión";
            } else if ("sala".equals(friend.activity)) {
                status = "Conectado · en una sala";
            } else if ("buscando".equals(friend.activity)) {
                status = "Conectado · buscando partida";
            } else {
                status = "Conectado · en el inicio";
            }
            if (friend.inGroup) {
                status = status + " · en tu grupo";
            }
            int[] row = drawRow(canvas, friend.name, status, 230);
            // Inviting needs the friend online, outside the group and a free place in the group;
            // the Remove button stays enabled either way.
            boolean canInvite = friend.online && !friend.inGroup && !groupFull;
            int answer = drawButtonRow(canvas, row, friend.inGroup ? "En tu grupo" : "Invitar", true, canInvite, "Quitar", friend.name);
            if (answer == 1) {
                this.session.inviteToGroup(friend.name);
            } else if (answer == 2) {
                this.session.removeFriend(friend.name);
            }
        }
        endSection(canvas);
        // Each pending outgoing request gets a Cancel button, which uses the same remove call as
        // for friends.
        if (!friendsData.outgoing.isEmpty()) {
            drawSectionTitle(canvas, "Pedidos que mandaste");
            for (String name : friendsData.outgoing) {
                if (drawButtonRow(canvas, drawRow(canvas, name, "Esperando que acepte", 120), "Cancelar", false, true, null, name) == 1) {
                    this.session.removeFriend(name);
                }
            }
            endSection(canvas);
        }
    }

    private void setPhotoStatus(String message) {
        // Called with the upload result. Clearing the avatar key makes the next loadOwnAvatar call
        // download the photo again, so a new photo replaces the old one.
        this.photoStatus = message == null ? "" : message;
        this.ownAvatarKey = null;
    }

    /** El ancho del cajón lateral: 36% del disponible, entre 360 y 500 píxeles. */
    static int sidebarWidth(int width) {
        // Examples: width 800 gives 288, raised to 360; width 1200 gives 432; width 1600 gives
        // 576, cut to 500.
        return Math.max(360, Math.min(500, (int) (width * 0.36)));
    }

    private void setItemStatus(MotorWebClient.SlotItem slotItem, int slot, String message) {
        // A null message means success. The text names the chosen item, or for a cleared slot says
        // the scoreboard default is back or that the slot is now empty, using the slot's display
        // name.
        if (message == null) {
            if (slotItem != null) {
                message = "Listo: ahora tenés «" + slotItem.name + "».";
            } else {
                String[][] slots = MotorWebClient.SLOTS;
                if ("marcador".equals(slots[slot][0])) {
                    message = "Listo: vuelve el marcador de fábrica.";
                } else {
                    message = "Listo: sin " + slots[slot][1].toLowerCase() + ".";
                }
            }
        }
        this.itemStatus = message;
    }

    private void drawFlag(CanvasGraphics canvas, String code, int x, int y, double scale) {
        // A null code draws nothing.
        if (code == null) {
            return;
        }
        // Works on a copy so the translate, the scale and the interpolation hint do not leak into
        // the caller's canvas; the finally block disposes it even if drawing throws.
        CanvasGraphics copy = (CanvasGraphics) canvas.create();
        try {
            copy.translate(x, y);
            copy.scale(scale, scale);
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST);
            // Sin la bandera: un cuadrito con el código.
            ResourceDownloader resources = this.flagPainter;
            // If no painter is set or the painter cannot draw the code, a 16 by 11 box with the
            // upper-case code is drawn; at scale 3.0 that becomes 48 by 33.
            if (resources == null || !resources.drawFlag(copy, code, 0, 0)) {
                copy.setColor(COLOR_FILL_SOFT);
                copy.fillRect(0, 0, 16, 11);
                copy.setColor(COLOR_TEXT);
                copy.setFont(this.painter.font(2, 7.0));
                copy.drawString(code.toUpperCase(), 2, 9);
            }
        } finally {
            copy.dispose();
        }
    }

    private void openBrowserLogin(String[] result) {
        // result[0] carries the URL to open and result[1] an error; an error stops here and
        // nothing is opened.
        String error = result[1];
        if (error != null) {
            this.accountStatus = error;
            return;
        }
        this.accountStatus = "Se abrió en tu navegador: terminá ahí y volvé.";
        this.actions.openUrl(result[0]);
        // Zeroing the fetch time makes the next refreshTabData on the account tab refetch the
        // profile, because any elapsed time then exceeds 60 s.
        this.session.profileFetchedAt = 0L;
    }

    /** Una fila con barrita deslizable a la derecha; devuelve el valor elegido. */
    private double drawSlider(CanvasGraphics canvas, String title, String hint, double minVal, double maxVal, double step, double currentVal, String valLabel) {
        // Reserves 300 px on the right: the 180 px slider starts 318 px from the right edge and
        // the value text is right-aligned 18 px from it.
        int[] rowBounds = drawRow(canvas, title, hint, 300);
        int sliderX = this.contentX + this.contentWidth - 318;
        int sliderY = rowBounds[0] + (rowBounds[1] - 26) / 2;
        double newVal = this.painter.drawSlider(canvas, title, sliderX, sliderY, 180, 26, minVal, maxVal, step, currentVal, COLOR_ACCENT);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawRight(canvas, this.fontMono, valLabel, this.contentX + this.contentWidth - 18, Scene.centerY(canvas, this.fontMono, sliderY, 26));
        return newVal;
    }

    private void loadFonts() {
        // The first argument to painter.font selects a face and the second is its size; both are
        // used as given.
        this.fontCaption = this.painter.font(2, 10.5);
        this.fontRegular = this.painter.font(0, 12.0);
        this.fontMedium = this.painter.font(0, 13.0);
        this.fontLabel = this.painter.font(2, 13.0);
        this.fontButton = this.painter.font(2, 13.5);
        this.fontTitle = this.painter.font(2, 17.0);
        this.fontHeading = this.painter.font(3, 23.0);
        this.fontHuge = this.painter.font(3, 29.0);
        this.fontMono = this.painter.font(1, 12.5);
        this.fontMonoSmall = this.painter.font(1, 13.0);
    }

    private boolean drawButton(CanvasGraphics canvas, int x, int y, int w, int h, String label, boolean filled, boolean enabled, String id) {
        // Hover and press only count when enabled, so a disabled button never reacts or changes
        // colour.
        boolean hovered = enabled && this.painter.isHovered(x, y, w, h);
        boolean pressed = enabled && this.painter.isPressed(x, y, w, h);
        // The hover animation is keyed by "app:" and the id, so two buttons with the same id share
        // one animation.
        double hoverAmt = this.painter.hoverProgress("app:" + id, hovered);

        Color bg;
        // Filled buttons blend between two fills by hover amount and get a fixed fill when
        // disabled; outline buttons blend faint fills and also get an outline below.
        if (filled) {
            if (!enabled) {
                bg = COLOR_BLUE_BUTTON;
            } else {
                bg = Scene.blend(COLOR_GREEN_DARK, COLOR_GREEN, hoverAmt);
            }
        } else {
            bg = Scene.blend(COLOR_FILL_FAINT, COLOR_FILL_SOFT, hoverAmt);
        }
        // A press overrides the fill and moves the whole button down 1 px.
        if (pressed) {
            bg = filled ? COLOR_GREEN_DEEP : COLOR_GLOW_FAINT;
        }
        int yShift = pressed ? y + 1 : y;
        canvas.setColor(bg);
        canvas.fillRoundRect(x, yShift, w, h, 18, 18);

        if (!filled) {
            canvas.setColor(Scene.blend(COLOR_OUTLINE, COLOR_OUTLINE_STRONG, pressed ? 1.0 : hoverAmt));
            canvas.drawRoundRect(x, yShift, w - 1, h - 1, 18, 18);
        }

        Color textColor = COLOR_TEXT;
        // Disabled buttons draw their text at alpha 130.
        canvas.setColor(!enabled ? new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 130) : textColor);

        // Only labels with a known icon are measured. The icon and a 22 px gap are drawn only if
        // text plus gap fits in the width minus 12; otherwise the label is just centred.
        int iconCode = ToolbarIcons.idForLabel(label);
        int textWidth = iconCode < 0 ? 0 : this.painter.textWidth(canvas, this.fontLabel, label);
        if (iconCode >= 0 && textWidth + 22 <= w - 12) {
            int startX = x + (w - textWidth - 22) / 2;
            ToolbarIcons.paintIcon(canvas, iconCode, startX, yShift + (h - 15) / 2.0, 15.0);
            this.painter.drawString(canvas, this.fontLabel, label, startX + 22, Scene.centerY(canvas, this.fontLabel, yShift, h));
        } else {
            this.painter.drawCentered(canvas, this.fontLabel, label, x, w, Scene.centerY(canvas, this.fontLabel, yShift, h));
        }

        // Only enabled buttons get a label, so disabled ones are not reported as controls.
        if (enabled) {
            this.painter.label(id, x, y, w, h);
        }
        // True only for a click inside the button that claimClick also grants, so one click is
        // reported by at most the one button that claims it.
        return enabled && this.painter.clicked(x, y, w, h) && this.painter.claimClick(x, y, w, h);
    }

    private void drawGamepadTab(CanvasGraphics canvas) {
        drawSectionTitle(canvas, "Mandos");
        String[] pads = this.actions.gamepadNames();
        String hint = this.actions.getGamepadName();
        // With no pads the row shows the painter's gamepad hint if there is one, else the built-in
        // help text.
        if (pads.length == 0) {
            drawRow(canvas, "No hay ningún mando conectado", hint == null ? "Enchufá uno (Xbox, PS4, PS5 o uno de PC) o conectalo por Bluetooth: aparece acá solo. El de PS3 necesita el driver DsHidMini." : hint, 0);
        }
        for (int i = 0; i < pads.length; i++) {
            int[] rowBounds = drawRow(canvas, "Mando " + (i + 1), pads[i], 0);
            // Each pad row is labelled "mando:" with its 1-based number.
            this.painter.label("mando:" + (i + 1), this.contentX, rowBounds[0], this.contentWidth, rowBounds[1]);
        }
        boolean newVal = drawSwitch(canvas, "Invertir arriba y abajo de la palanca", "Para un mando que corre para arriba cuando se empuja la palanca para abajo.", this.settingsStore.getBoolean("nh_mando_invertir", false));
        if (newVal != this.settingsStore.getBoolean("nh_mando_invertir", false)) {
            // The switch stores TRUE when on and null when off rather than false.
            this.settingsStore.put("nh_mando_invertir", newVal ? Boolean.TRUE : null);
            this.actions.saveSettings();
        }
        endSection(canvas);
        drawNote(canvas, "Con el mando: la palanca izquierda o la cruz para correr; cualquier botón de adelante (A, B, X, Y o la cruz, el círculo, el cuadrado y el triángulo) o los de arriba para patear; Start (Options) abre el menú de la sala. Jugando solo, cualquier mando mueve a tu jugador.");
    }

    private StringBuilder getFieldBuilder(String id) {
        // Creates an empty builder on first use, so callers never get null; even reading a field
        // that was never drawn creates its entry, unlike getFieldText.
        return this.fieldTexts.computeIfAbsent(id, key -> new StringBuilder());
    }

    /** El nombre del país en castellano, o el código si no se conoce. */
    static String countryName(String code) {
        // Null or empty gives a dash. Locale returns the code itself for an unknown region, so
        // that case falls back to the upper-case code, for example "zz" gives "ZZ".
        if (code != null && !code.isEmpty()) {
            String displayCountry = new Locale("", code.toUpperCase()).getDisplayCountry(new Locale("es"));
            if (displayCountry != null && !displayCountry.isEmpty() && !displayCountry.equalsIgnoreCase(code)) {
                return displayCountry;
            }
            return code.toUpperCase();
        }
        return "—";
    }

    private String drawTextField(CanvasGraphics canvas, int x, int y, int width, String id, String placeholder, boolean masked, int maxLen, Runnable onSubmit) {
        // Every call registers the field for this frame: its place in the Tab order, its Enter
        // action and its length limit.
        StringBuilder sb = getFieldBuilder(id);
        this.fieldOrder.add(id);
        this.fieldActions.put(id, onSubmit);
        this.fieldMaxLengths.put(id, maxLen);

        // A press that starts inside the 38 px tall box moves the focus here, taking it from any
        // other field.
        if (this.painter.pressStarted(x, y, width, 38)) {
            this.focusedField = id;
        }

        boolean focused = id.equals(this.focusedField);
        boolean hovered = this.painter.isHovered(x, y, width, 38);

        if (focused) {
            this.painter.drawFocusGlow(canvas, y, 38);
        }

        canvas.setColor(!hovered && !focused ? COLOR_RED : COLOR_RED_SOFT);
        canvas.fillRoundRect(x, y, width, 38, 18, 18);

        canvas.setColor(focused ? COLOR_ACCENT : (hovered ? COLOR_OUTLINE_STRONG : COLOR_OUTLINE));
        canvas.drawRoundRect(x, y, width - 1, 37, 18, 18);

        // Masked text shows one bullet per code point, so a character outside the basic plane
        // still counts as one.
        String text = masked ? Strings.repeat("•", sb.codePointCount(0, sb.length())) : sb.toString();

        Shape oldClip = canvas.getClip();
        // Clipped 10 px inside each side, so scrolled text never overlaps the rounded border.
        canvas.clipRect(x + 10, y, width - 20, 38);

        int ty = Scene.centerY(canvas, this.fontMedium, y, 38);

        int caretX = x + 12;
        if (text.isEmpty()) {
            canvas.setColor(COLOR_DIM);
            this.painter.drawString(canvas, this.fontMedium, placeholder, x + (focused ? 19 : 14), ty);
        } else {
            // Text wider than the width minus 30 shifts left by the excess so its end stays
            // visible. Example: width 300 and text 350 wide shift it 80 px left.
            int textX = x + 14 - Math.max(0, this.painter.textWidth(canvas, this.fontMedium, text) - (width - 30));
            canvas.setColor(COLOR_TEXT);
            // The caret goes where drawString ended, which is the end of the text; with empty text
            // it stays 12 px inside the left edge.
            caretX = this.painter.drawString(canvas, this.fontMedium, text, textX, ty);
        }

        // The caret shows during even half-second periods of the painter clock, so it blinks with
        // a 1 s cycle.
        if (focused && this.painter.now / 500L % 2L == 0L) {
            canvas.setColor(COLOR_ACCENT);
            canvas.fillRect(caretX, y + 10, 2, 18);
        }

        canvas.setClip(oldClip);
        this.painter.label("campo:" + id, x, y, width, 38);
        // Returns the current text so callers can react to it in the same frame.
        return sb.toString();
    }

    private void drawNote(CanvasGraphics canvas, String text) {
        // Adds 14 px after the wrapped text.
        this.layoutY = drawWrappedText(canvas, text, this.fontRegular, COLOR_MUTED, this.contentX + 2, this.layoutY, this.contentWidth - 4) + 14;
    }

    /** Las tarjetas de las canchas: la normal y las de la tienda, con candado si no son tuyas. */
    private void drawStadiumPicker(CanvasGraphics canvas) {
        PitchRenderer renderer = this.pitchRenderer;
        List<PitchRenderer.PitchEntry> entries = renderer == null ? new ArrayList<>() : renderer.getEntries();
        String value = this.settingsStore.getString("nh_cancha", "");
        // A saved pitch that is not available anymore is treated as the default card.
        if (!this.actions.isFieldAvailable(value)) {
            value = "";
        }
        int size = entries.size();
        int cardCount = size + 1;
        // Card width is the space left after margins and 10 px gaps, split over all cards and kept
        // between 80 and 176. Example: width 872 with 3 entries gives (872-32-30)/4 = 202, cut to
        // 176, and height round(0.484*176) = 85.
        int cardW = Math.max(80, Math.min(176, (this.contentWidth - 32 - size * 10) / cardCount));
        double cardWidth = cardW;
        int cardH = (int) Math.round(0.484 * cardWidth);
        int cardY = this.layoutY + 14;
        ShapeTransform oldStroke = canvas.getStroke();
        for (int i = 0; i < cardCount; i++) {
            // Card 0 is the default pitch with id "" and no entry; the others map to entries
            // offset by one.
            PitchRenderer.PitchEntry entry = i == 0 ? null : entries.get(i - 1);
            String id = entry == null ? "" : entry.key;
            String name = entry == null ? "Normal" : entry.name;
            int cardX = this.contentX + 16 + (cardW + 10) * i;
            boolean selected = id.equals(value);
            int cardTotal = cardH + 24;
            boolean hovered = this.painter.isHovered(cardX, cardY, cardW, cardTotal);
            Shape clip = canvas.getClip();
            // The thumbnail and the lock overlay are clipped to the rounded card; the clip is
            // restored before the border is drawn.
            canvas.clip(new RoundRect.RoundRectDouble(cardX, cardY, cardWidth, cardH, 12.0, 12.0));

            // Asks for a thumbnail 352 px wide; when none comes back the card falls back to a
            // plain fill.
            BitmapImage pitchImage = entry == null ? null : this.pitchRenderer.loadThumbnail(entry, 352);
            if (pitchImage != null) {
                canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                canvas.drawImage(pitchImage, cardX, cardY, cardW, cardH, null);
            } else {
                canvas.setColor(COLOR_PITCH_EMPTY);
                canvas.fillRect(cardX, cardY, cardW, cardH);
                // Only the default card, which has no thumbnail, gets drawn field lines: an inset
                // rectangle, a halfway line and a centre circle one third of the card height
                // across.
                if (entry == null) {
                    canvas.setColor(COLOR_PITCH_LINES);
                    int insetX = cardW / 9;
                    int insetY = cardH / 7;
                    int lineTop = cardY + insetY;
                    canvas.drawRect(cardX + insetX, lineTop, cardW - insetX * 2, cardH - insetY * 2);
                    int midX = cardW / 2 + cardX;
                    canvas.drawLine(midX, lineTop, midX, cardY + cardH - insetY);
                    int radius = cardH / 6;
                    int circleY = cardH / 2 + cardY - radius;
                    int diameter = cardH / 3;
                    canvas.drawOval(midX - radius, circleY, diameter, diameter);
                }
            }

            // Sin comprar: tapada, con candado y el precio.
            boolean locked = entry != null && !this.actions.isFieldAvailable(id);
            // A pitch the player does not have is darkened and gets a drawn padlock, and the price
            // below it when the entry has one.
            if (locked) {
                canvas.setColor(new Color(4, 9, 20, 165));
                canvas.fillRect(cardX, cardY, cardW, cardH);
                int lockX = cardX + cardW / 2;
                int lockY = cardY + cardH / 2;
                canvas.setColor(COLOR_TEXT);
                canvas.fillRoundRect(lockX - 6, lockY - 2, 12, 10, 3, 3);
                ShapeTransform savedStroke = canvas.getStroke();
                canvas.setStroke(new DashedStroke(1.8F));
                canvas.drawArc(lockX - 4, lockY - 9, 8, 14, 0, 180);
                canvas.setStroke(savedStroke);
                if (entry.price != null) {
                    canvas.setColor(COLOR_GOLD);
                    this.painter.drawCentered(canvas, this.fontCaption, MotorWebClient.formatCoins(entry.price), cardX, cardW, lockY + 23);
                }
            }

            canvas.setClip(clip);
            // The border colour marks selected, hovered or neither; the selected card also draws
            // its border with a wider stroke, and the old stroke is restored afterwards.
            canvas.setColor(selected ? COLOR_ACCENT : (hovered ? COLOR_OUTLINE : COLOR_HOVER_FILL));
            if (selected) {
                canvas.setStroke(new DashedStroke(2.0F));
            }
            canvas.drawRoundRect(cardX, cardY, cardW - 1, cardH - 1, 12, 12);
            canvas.setStroke(oldStroke);

            canvas.setColor(selected ? COLOR_TEXT : COLOR_MUTED);
            this.painter.drawCentered(canvas, selected ? this.fontLabel : this.fontMedium, name, cardX, cardW, cardY + cardH + 17);
            this.painter.label("estadio:" + (id.isEmpty() ? "normal" : id) + (locked ? ":candado" : ""), cardX, cardY, cardW, cardTotal);

            // A click on the selected card does nothing. A locked card opens its shop page;
            // otherwise the choice is stored, with null for the default, applied and saved.
            if (this.painter.clicked(cardX, cardY, cardW, cardTotal) && !selected) {
                if (locked) {
                    this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/cancha/?c=" + id);
                } else {
                    this.settingsStore.put("nh_cancha", id.isEmpty() ? null : id);
                    this.actions.setPitch(id);
                    this.actions.saveSettings();
                }
            }
        }
        // Moves the pen below the cards and their 24 px name strip, plus a 10 px margin.
        this.layoutY = cardY + cardH + 34;
    }

    private void drawNewsTab(CanvasGraphics canvas, int top) {
        // News is requested on every frame while this tab draws.
        this.session.requestNews();
        drawSectionHeader(canvas, "Novedades", "Lo que cambió en ÑandutíHax: lo mismo que sale en el Discord y en portal.example.");
        List<MotorWebClient.News> list = this.session.news;
        // Null means nothing has arrived yet and an empty list means there is no news; the two get
        // different notes.
        if (list == null) {
            drawNote(canvas, this.session.online ? "Buscando las novedades…" : "Sin internet no se pueden traer las novedades.");
            return;
        }
        if (list.isEmpty()) {
            drawNote(canvas, "Todavía no hay novedades.");
            return;
        }
        TextFont dateFont = this.painter.font(2, 12.0);
        TextFont titleFont = this.painter.font(4, 20.0);
        TextFont bodyFont = this.painter.font(0, 13.5);
        TextFont boldFont = this.painter.font(3, 13.5);
        int width = this.contentWidth - 36;
        for (MotorWebClient.News news : list) {
            // A pending target sets the scroll so this item sits 14 px below the body top. The
            // first item always scrolls to 0. The target is then cleared and the item marked as
            // highlighted.
            if (this.scrollTargetId == news.id) {
                this.scrollOffset = news == list.get(0) ? 0 : Math.max(0, this.layoutY + this.scrollOffset - top - 14);
                this.scrollTargetId = -1;
                this.highlightedNewsId = news.id;
            }
            int start = this.layoutY;
            drawBadge(canvas);
            this.layoutY += 18;
            String imageUrl = news.imageUrl;
            // The image height keeps the source proportions at the column width. While the image
            // is not cached, a 1200 by 630 proportion reserves the space with a filled box.
            if (imageUrl != null) {
                BitmapImage image = this.session.cachedImage(imageUrl);
                double scaledHeight;
                double imageWidth;
                if (image != null) {
                    scaledHeight = image.getHeight() * width;
                    imageWidth = image.getWidth();
                } else {
                    scaledHeight = width * 630;
                    imageWidth = 1200.0;
                }
                int imageH = (int) Math.round(scaledHeight / imageWidth);
                if (image != null) {
                    drawScaledImage(canvas, image, this.contentX + 18, this.layoutY, width, imageH);
                } else {
                    canvas.setColor(COLOR_RED);
                    canvas.fillRoundRect(this.contentX + 18, this.layoutY, width, imageH, 12, 12);
                }
                this.layoutY += imageH + 16;
            }
            canvas.setColor(COLOR_ACCENT);
            // formatDate returns "" for a zero or negative date, so such items show an empty date
            // line.
            this.painter.drawString(canvas, dateFont, formatDate(news.date).toUpperCase(), this.contentX + 18, this.layoutY + 12);
            this.layoutY += 22;
            this.layoutY = drawWrappedText(canvas, news.title, titleFont, COLOR_TEXT, this.contentX + 18, this.layoutY, width) + 6;
            String body = news.body;
            if (body != null && !body.isEmpty()) {
                // The body goes through drawRichText, so double asterisks in it switch to the bold
                // font.
                this.layoutY = drawRichText(canvas, news.body, bodyFont, boldFont, COLOR_SOFT, this.contentX + 18, this.layoutY, width);
            }
            this.layoutY += 14;
            // One label covers the whole item, from its top to the end of its body.
            this.painter.label("novedad:" + news.id, this.contentX, start, this.contentWidth, this.layoutY - start);
            // Each item is its own section, so each gets its own background and outline.
            endSection(canvas);
        }
        drawNote(canvas, "Todas están también en portal.example/frm/novedades.");
    }

    /** Por el nombre en castellano: primero los que empiezan así, después los que lo contienen. */
    private static List<String> searchCountries(String query) {
        // The query must already be normalized by the caller. Codes that equal the query or whose
        // normalized name starts with it come first, then names that only contain it, each group
        // in sorted name order.
        List<String> matches = new ArrayList<>();
        List<String> partial = new ArrayList<>();
        // An empty query gives no matches; drawFlagSection shows its fixed list instead.
        if (query.isEmpty()) {
            return matches;
        }
        for (String code : allCountryCodes()) {
            String normalized = normalizeForSearch(countryName(code));
            if (code.equals(query) || normalized.startsWith(query)) {
                matches.add(code);
            } else if (normalized.contains(query)) {
                partial.add(code);
            }
        }
        matches.addAll(partial);
        return matches;
    }

    private void drawScreenTab(CanvasGraphics canvas) {
        drawSectionHeader(canvas, "Pantalla", "Qué se ve alrededor de la cancha.");
        drawSectionTitle(canvas, "Dónde va el juego");
        String value = this.settingsStore.getString("nh_modo", "barra");
        // Any stored value other than "marco" or "no" shows as the first label, "barra".
        int current = "marco".equals(value) ? 1 : "no".equals(value) ? 2 : 0;
        int newIndex = drawChoice(canvas, "Cómo se ve ÑandutíHax", "El juego adentro de ÑandutíHax, con la barra al costado o con el marco alrededor.", borderLabels, current, true);
        if (newIndex != current) {
            this.settingsStore.put("nh_modo", borderModes[newIndex]);
            this.actions.saveSettings();
        }
        endSection(canvas);

        drawSectionTitle(canvas, "Cómo se ve HaxBall");
        drawToggle(canvas, "nh_tema", true, "Tema de ÑandutíHax", "La lista de salas, los cuadros, el menú de la sala, el chat y el marcador, con los colores y la letra de nuestra web. Apagado, se ven como en HaxBall.");
        endSection(canvas);

        drawSectionTitle(canvas, "La cancha");
        drawStadiumPicker(canvas);
        endSection(canvas);
        // Pulls the following note 12 px up into the 22 px gap that endSection leaves.
        this.layoutY -= 12;
        drawNote(canvas, "Se ve en nuestras canchas de futsal (x3, x4, x5 y x7). Solo la ves vos: los demás siguen viendo la de siempre.");

        drawSectionTitle(canvas, "Lo de la cancha");
        drawToggle(canvas, "nh_arcos3d", true, "Arcos en 3D", "Los postes y el travesaño de pie, con su sombra, y la red que se infla cuando entra la pelota. Es solo cómo se ve: la pelota sigue rebotando igual que en HaxBall.");
        drawToggle(canvas, "nh_repeticion", true, "Repetición de tu gol", "Cuando el gol lo hacés vos, arriba a la derecha sale un recuadro que vuelve a pasar la jugada y se va solo. Con los goles de los demás no sale.");
        drawToggle(canvas, "nh_sin_caras", false, "Ocultar las fotos de perfil en la cancha", "Cada jugador con foto la muestra sobre su disco. Apagalo si preferís los avatares de siempre.");
        boolean touch = TouchSupport.ENABLED;
        drawToggle(canvas, "nh_sin_chat", false, "Ocultar el chat", touch ? "Se esconde la caja entera. Con el globito de arriba la mostrás un momento para leer o escribir." : "Se esconde la caja entera. Al escribir (Enter) vuelve mientras escribís.");
        endSection(canvas);

        drawSectionTitle(canvas, "El sonido");
        drawToggle(canvas, "nh_sonido_gol", true, "Sonido de gol de la tienda", "El que compró el que hizo el gol. Suena en las salas de ÑandutíHax.");
        // The volume is stored as a fraction and edited as a whole percent: 0.35 shows as 35%.
        int volume = (int) Math.round(this.settingsStore.getDouble("sound_volume", 1.0) * 100.0);
        int chosenVolume = (int) Math.round(drawSlider(canvas, "Volumen", "El mismo del parlante de arriba a la derecha.", 0.0, 100.0, 1.0, volume, volume + "%"));
        if (chosenVolume != volume) {
            this.settingsStore.put("sound_volume", chosenVolume / 100.0);
            // Raising the volume above 0 also turns on the sound_main setting.
            if (chosenVolume > 0) {
                this.settingsStore.put("sound_main", Boolean.TRUE);
            }
            this.actions.saveSettings();
        }
        endSection(canvas);

        drawSectionTitle(canvas, "Al abrir el programa");
        drawToggle(canvas, "nh_portada", true, "Pantalla de inicio", "«Tocá cualquier botón»: lo primero que se ve al abrir, y a donde se vuelve al cerrar sesión. Desde ahí también se inicia sesión o se cierra el programa.");
        drawToggle(canvas, "nh_presentacion", true, "Presentación", touch ? "Los ocho segundos de animación con el escudo, después de tocar la pantalla de inicio. Tocando la pantalla (o con atrás) se saltea; apagada, se pasa derecho al programa." : "Los ocho segundos de animación con el escudo, después de tocar un botón en la pantalla de inicio. Con Esc o con un clic se saltea; apagada, se pasa derecho al programa.");
        endSection(canvas);

        drawSectionTitle(canvas, "El marcador");
        drawToggle(canvas, "nh_encabezado", true, "Encabezado de ÑandutíHax", "Arriba, al medio: RED y BLUE con los goles, el escudo y el reloj colgando. Apagado, va el marcador de HaxBall.");
        endSection(canvas);

        drawSectionTitle(canvas, "Modo estadio");
        drawStadiumGrid(canvas);
        // The note about buying stadiums appears only while at least one team is still locked.
        if (Arrays.stream(StadiumRenderer.teams).anyMatch(team -> isStadiumLocked(team))) {
            drawNote(canvas, "Los estadios se consiguen en la tienda, con ÑanduCoins. Los que todavía no tenés salen con candado: tocalos para verlos en la tienda.");
        }
        // Crowd volume and movement are offered only when the saved stadium exists and is
        // available.
        if (StadiumRenderer.findTeam(this.settingsStore.getString("nh_hinchada", "")) != null && this.actions.isCrowdAvailable(this.settingsStore.getString("nh_hinchada", ""))) {
            int crowdVolume = (int) Math.round(this.settingsStore.getDouble("nh_hinchada_volumen", 0.35) * 100.0);
            int chosenCrowdVolume = (int) Math.round(drawSlider(canvas, "Volumen de la hinchada", "Suena por debajo de todo y sube en los goles y en las jugadas de peligro. Con «Crowd» apagado en Settings no suena.", 0.0, 100.0, 1.0, crowdVolume, crowdVolume + "%"));
            if (chosenCrowdVolume != crowdVolume) {
                this.settingsStore.put("nh_hinchada_volumen", chosenCrowdVolume / 100.0);
                this.actions.saveSettings();
            }
            String modeStr = this.settingsStore.getString("nh_hinchada_movimiento", "dinamico");
            // An unknown stored mode shows as "dinamico".
            int modeIdx = "todo".equals(modeStr) ? 1 : "populares".equals(modeStr) ? 2 : "nada".equals(modeStr) ? 3 : 0;
            int movChosen = drawChoice(canvas, "Movimiento de la hinchada", "Dinámico mira cuánta tribuna entra en la cámara y lo que aguanta tu máquina: con la cámara cerca se mueven todos, con la cancha entera saltan las populares. El festejo de tu gol sale igual.", crowdMovementLabels, modeIdx, true);
            if (movChosen != modeIdx) {
                this.settingsStore.put("nh_hinchada_movimiento", crowdMovementModes[movChosen]);
                this.actions.saveSettings();
            }
        }
        endSection(canvas);
        this.layoutY -= 12;

        drawNote(canvas, "Las tribunas llenas con los colores del club, flashes de fotos, bufandas, la ola y la hinchada sonando. Cuando mete un gol tu equipo, el grito de gol de la hinchada y el festejo de ese estadio. Lo ves y lo escuchás solo vos, y la cancha se ve un poco más chica para que entren las tribunas. Los sonidos son grabaciones libres de Freesound (el del Camp Nou es de sonidista_uno y los gritos de Belgrano de grabador_dos, CC BY 4.0); no son los cantos de cada hinchada en su estadio.");

        drawSectionTitle(canvas, "Clima");
        String chosenWeather = WeatherRenderer.normalizeKind(this.settingsStore.getString("nh_clima", ""));
        String[] weatherKeys = WeatherRenderer.KINDS;
        // The index is -1 when the stored kind is not in the list; the dropdown then shows the
        // first option.
        int weatherIdx = Arrays.asList(weatherKeys).indexOf(chosenWeather);
        int weatherChosen = drawChoice(canvas, "Clima", "Lluvia, tormenta con relámpagos y truenos, nieve sobre la cancha blanqueada, niebla, hojas de otoño volando o la noche.", WeatherRenderer.LABELS, Math.max(0, weatherIdx), true);
        if (weatherChosen != weatherIdx) {
            // Index 0 and below are stored as null instead of a key.
            this.settingsStore.put("nh_clima", weatherChosen <= 0 ? null : weatherKeys[weatherChosen]);
            this.actions.saveSettings();
        }
        // The weather volume appears only when a kind is chosen.
        if (!chosenWeather.isEmpty()) {
            int weatherVolume = (int) Math.round(this.settingsStore.getDouble("nh_clima_volumen", 0.5) * 100.0);
            int chosenWeatherVolume = (int) Math.round(drawSlider(canvas, "Volumen del clima", "La lluvia, el viento, los truenos o los grillos: suenan solo con un partido en pantalla. En 0 no suena nada.", 0.0, 100.0, 1.0, weatherVolume, weatherVolume + "%"));
            if (chosenWeatherVolume != weatherVolume) {
                this.settingsStore.put("nh_clima_volumen", chosenWeatherVolume / 100.0);
                this.actions.saveSettings();
            }
        }
        endSection(canvas);
        this.layoutY -= 12;
        drawNote(canvas, "Lo ves y lo escuchás solo vos: no cambia el partido (la pelota rueda igual con lluvia que sin ella). Los sonidos los arma el programa, no son grabaciones.");

        drawSectionTitle(canvas, "El idioma");
        // The stored value is the language code at the chosen index.
        int langNow = Translator.currentIndex();
        int langChosen = drawChoice(canvas, "Idioma", "En qué idioma se ven los textos del programa. Las pantallas que son de HaxBall (la lista de salas, el menú de la sala) siguen en inglés.", Translator.NAMES, langNow, true);
        if (langChosen != langNow) {
            this.settingsStore.put("nh_idioma", Translator.CODES[langChosen]);
            this.actions.saveSettings();
        }
        endSection(canvas);
    }

    /** Cierra la sección: guarda su altura para el fondo del cuadro siguiente y dibuja el borde. */
    private void endSection(CanvasGraphics canvas) {
        // Stores this section's height under the current key, then advances itemIndex; the next
        // frame's drawBadge paints its background at that height.
        this.sectionHeights.put((this.inDrawerPass ? 99 : this.tabIndex) * 100 + this.itemIndex++, this.layoutY - this.sectionTop);
        canvas.setColor(COLOR_HOVER_FILL);
        int top = this.sectionTop;
        canvas.drawRoundRect(this.contentX, top, this.contentWidth - 1, this.layoutY - top - 1, 18, 18);
        // Leaves a 22 px gap after every section; callers that pull notes up subtract from it.
        this.layoutY += 22;
    }

    /** Texto con ajuste de línea; devuelve la y donde quedó la pluma. */
    private int drawWrappedText(CanvasGraphics canvas, String message, TextFont font, Color color, int x, int y, int wrapWidth) {
        canvas.setColor(color);
        // Line height is 1.45 times the font size and the baseline sits one font size below the
        // top; at size 12 that gives 17 px lines with the first baseline at y+12.
        int lineHeight = Math.round(font.getSize() * 1.45F);
        int ascent = Math.round(font.getSize());
        for (String line : this.painter.wrapLines(canvas, font, message, wrapWidth)) {
            this.painter.drawString(canvas, font, line, x, y + ascent);
            y += lineHeight;
        }
        return y;
    }

    private boolean drawCountryRow(CanvasGraphics canvas, int x, int y, int width, String code, boolean selected) {
        // The row is 32 px tall: flag at x+10, name from x+32, clipped 40 px short of the width so
        // it never reaches the border.
        boolean hovered = this.painter.isHovered(x, y, width, 32);
        canvas.setColor(selected ? COLOR_GLOW_SOFT : (hovered ? COLOR_FILL_SOFT : COLOR_FILL_FAINT));
        canvas.fillRoundRect(x, y, width, 32, 16, 16);
        canvas.setColor(selected ? COLOR_ACCENT : (hovered ? COLOR_OUTLINE_STRONG : COLOR_OUTLINE));
        canvas.drawRoundRect(x, y, width - 1, 31, 16, 16);
        drawFlag(canvas, code, x + 10, y + 10, 1.0);
        Shape oldClip = canvas.getClip();
        int textX = x + 32;
        canvas.clipRect(textX, y, width - 40, 32);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawString(canvas, this.fontRegular, countryName(code), textX, Scene.centerY(canvas, this.fontRegular, y, 32));
        canvas.setClip(oldClip);
        this.painter.label("pais:" + code, x, y, width, 32);
        // Reports the click only if this row also claims it.
        return this.painter.clicked(x, y, width, 32) && this.painter.claimClick(x, y, width, 32);
    }

    /**
     * Texto con **negrita**: ajusta por palabras midiendo cada una en su fuente. Una línea en
     * blanco deja media línea de espacio; devuelve la y donde quedó la pluma.
     */
    private int drawRichText(CanvasGraphics canvas, String text, TextFont font, TextFont boldFont, Color color, int x, int currentY, int wrapWidth) {
        // Rich text uses 1.5 times the font size between lines instead of 1.45.
        int lineHeight = Math.round(font.getSize() * 1.5F);
        int ascent = Math.round(font.getSize());
        int spaceWidth = this.painter.textWidth(canvas, font, " ");
        canvas.setColor(color);
        // The -1 limit keeps trailing empty paragraphs, and each blank paragraph adds half a line.
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isBlank()) {
                currentY += lineHeight / 2;
            } else {
                List<String> words = new ArrayList<>();
                List<Boolean> boldFlags = new ArrayList<>();
                // Si la palabra va pegada a la anterior (sin espacio entre medio).
                List<Boolean> glued = new ArrayList<>();
                // Splitting on the markers makes every odd part bold. Example: "**Hola**, mundo"
                // gives "", "Hola" and ", mundo", so "Hola" is bold and the rest plain.
                String[] parts = paragraph.split("\\*\\*", -1);
                boolean bold = false;
                boolean endedWithSpace = true;
                for (int part = 0; part < parts.length; part++) {
                    if (part > 0) {
                        bold = !bold;
                    }
                    String segment = parts[part];
                    boolean first = true;
                    for (String word : segment.split(" ")) {
                        if (!word.isEmpty()) {
                            // A word is glued when it starts a part that directly follows text
                            // with no trailing space; in the example the comma is glued to "Hola".
                            glued.add(first && !endedWithSpace && !words.isEmpty());
                            words.add(word);
                            boldFlags.add(bold);
                        }
                        first = false;
                    }
                    if (!segment.isEmpty()) {
                        // Empty parts keep the earlier space state, so back-to-back markers do not
                        // count as a space.
                        endedWithSpace = segment.endsWith(" ");
                    }
                }
                int penX = x;
                for (int i = 0; i < words.size(); i++) {
                    TextFont wordFont = boldFlags.get(i) ? boldFont : font;
                    String word = words.get(i);
                    int wordWidth = this.painter.textWidth(canvas, wordFont, word);
                    // A glued word is pulled back one space width and never wraps. Other words
                    // wrap only when they overflow and the pen is not already at the line start,
                    // so an overlong word stays on its own line.
                    if (glued.get(i)) {
                        penX -= spaceWidth;
                    } else if (penX > x && penX + wordWidth > x + wrapWidth) {
                        currentY += lineHeight;
                        penX = x;
                    }
                    this.painter.drawString(canvas, wordFont, word, penX, currentY + ascent);
                    penX += wordWidth + spaceWidth;
                }
                currentY += lineHeight;
            }
        }
        return currentY;
    }

    private void loadOwnAvatar(String url) {
        // The same URL is not fetched twice. A new URL clears the avatar at once and loads it on a
        // daemon thread, which does not keep the program alive.
        if (url.equals(this.ownAvatarKey)) {
            return;
        }
        this.ownAvatarKey = url;
        this.ownAvatar = null;
        Thread thread = new Thread(() -> this.loadAvatarImage(url), "foto-propia");
        thread.setDaemon(true);
        thread.start();
    }

    private void drawControlsSection(CanvasGraphics canvas) {
        // Touch devices get their own tab in place of the key list.
        if (TouchSupport.ENABLED) {
            drawTouchControlsTab(canvas);
            return;
        }
        drawSectionHeader(canvas, "Controles", "Con qué teclas se juega. Son las de HaxBall, y se cambian en su cuadro Settings → Input.");
        drawSectionTitle(canvas, "Tus teclas");
        String[] actionNames = {"Arriba", "Abajo", "Izquierda", "Derecha", "Patear", "Esconder el chat"};
        // Bindings map key names to actions; for each action every bound key is collected in map
        // order and shown joined.
        Map<String, String> bindings = this.settingsStore.getKeys(1);
        // The local display names are index-aligned with Settings.actionNames.
        for (int i = 0; i < Settings.actionNames.length; i++) {
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, String> entry : bindings.entrySet()) {
                if (Settings.actionNames[i].equals(entry.getValue())) {
                    keys.add(SettingsMenu.displayKeyName(entry.getKey()));
                }
            }
            drawRow(canvas, actionNames[i], keys.isEmpty() ? "Sin ninguna tecla" : String.join("  ·  ", keys), 0);
        }
        // The menu closes before the key binding dialog opens.
        if (drawActionButton(canvas, "Cambiarlas", "Se abre el cuadro de HaxBall: la crucecita saca una tecla y el + agrega otra.", "Cambiar las teclas")) {
            closeMenu();
            this.actions.openKeyBindings();
        }
        endSection(canvas);
        drawGamepadTab(canvas);
        drawTwoPlayerSection(canvas);
        drawNote(canvas, "Además: Enter o Tab para escribir en el chat, Esc para el menú de la sala, P para la pausa y los números del 0 al 8 para la cámara. " + (TouchSupport.ENABLED ? "En el teléfono: el palo para correr y la X para patear; arriba, AJUSTES, la cámara con su + y su −, el escudo (la barra de ÑandutíHax) y el globito del chat." : "Los controles táctiles son del teléfono: acá se juega con el teclado."));
    }

    /** Dibuja la imagen achicada; la versión achicada se guarda mientras viva la original. */
    private void drawScaledImage(CanvasGraphics canvas, BitmapImage image, int x, int y, int width, int height) {
        // Works in device pixels: the width is multiplied by the transform scale, so at scale 2 a
        // 400 px wide draw needs an 800 px image.
        AffineTransform transform = canvas.getTransform();
        int pixelWidth = Math.max(1, (int) Math.round(width * transform.getScaleX()));
        int pixelHeight = Math.max(1, (int) Math.round(height * transform.getScaleY()));
        BitmapImage scaled;
        // Only downscaling is cached. An image already at or below the needed width is drawn as it
        // is, and the cache is rebuilt whenever the needed pixel width changes.
        if (pixelWidth < image.getWidth()) {
            Object[] cached = this.scaledImageCache.get(image);
            if (cached == null || ((Integer) cached[0]).intValue() != pixelWidth) {
                scaled = ImageScaler.scale(image, pixelWidth, pixelHeight);
                this.scaledImageCache.put(image, new Object[]{pixelWidth, scaled});
            } else {
                scaled = (BitmapImage) cached[1];
            }
        } else {
            scaled = image;
        }
        canvas.drawImage(scaled, x, y, width, height, null);
    }

    private void drawTouchControlsTab(CanvasGraphics canvas) {
        drawSectionHeader(canvas, "Controles", "Cómo se juega con el dedo. Los controles salen solos cuando estás en la cancha.");
        drawSectionTitle(canvas, "Acomodarlos a tu mano");
        // The menu closes before arranging starts.
        if (drawActionButton(canvas, "Moverlos y cambiarles el tamaño", "Arrastrás cada uno a donde lo quieras y lo agrandás o lo achicás.", "Acomodar los controles")) {
            closeMenu();
            this.actions.arrangeControls();
        }
        double uiScale = this.actions.getUiScale();
        double chosenScale = drawSlider(canvas, "Tamaño de todos", "Ya vienen agrandados según el tamaño de tu pantalla; desde acá los cambiás todos juntos.", 0.6, 1.8, 0.05, uiScale, Math.round(100.0 * uiScale) + " %");
        // Tiny rounding differences are ignored, so the scale is only set when the slider really
        // moved.
        if (Math.abs(chosenScale - uiScale) > 1.0E-9) {
            this.actions.setUiScale(chosenScale);
        }
        if (drawActionButton(canvas, "Volver a como venían", "Cada uno vuelve a su lugar y a su tamaño de fábrica.", "Como venían")) {
            this.actions.resetControlLayout();
        }
        endSection(canvas);
        drawSectionTitle(canvas, "Para jugar");
        drawRow(canvas, "Correr", "El palo de la izquierda: lo arrastrás para donde querés ir.", 0);
        drawRow(canvas, "Patear", "La X de la derecha. Podés correr y patear a la vez, con un dedo en cada lado.", 0);
        drawRow(canvas, "Emojis", "El botón de arriba de la X: con uno a mano sale de una; con varios, elegís en la tira cuál mostrar.", 0);
        endSection(canvas);
        drawSectionTitle(canvas, "Arriba de la cancha");
        drawRow(canvas, "AJUSTES", "Abre esta configuración.", 0);
        drawRow(canvas, "La cámara, + y −", "La cámara vuelve a la de siempre; con + y − la acercás o la alejás.", 0);
        drawRow(canvas, "El escudo", "Muestra y esconde la barra de ÑandutíHax.", 0);
        drawRow(canvas, "El globito", "Muestra y esconde el chat (un punto dorado avisa que alguien escribió).", 0);
        endSection(canvas);
        drawNote(canvas, "La tecla atrás del teléfono cierra lo que esté abierto, como el menú de la sala.");
    }

    /** Un ajuste apagable guardado con su clave; se guarda apenas se toca. */
    private boolean drawToggle(CanvasGraphics canvas, String key, boolean defaultValue, String title, String description) {
        // Reads the stored value with its default, and writes and saves only when the switch
        // flipped this frame.
        boolean stored = this.settingsStore.getBoolean(key, defaultValue);
        boolean newVal = drawSwitch(canvas, title, description, stored);
        if (newVal != stored) {
            this.settingsStore.put(key, newVal);
            this.actions.saveSettings();
        }
        return newVal;
    }

    private static String stadiumName(StadiumRenderer.TeamInfo teamInfo) {
        // Known ids get a short stadium name; any other team shows its own name.
        return switch (teamInfo.id) {
            case "olimpia" -> "M. Ferreira";
            case "madrid" -> "Bernabéu";
            case "hg" -> "Arena HG";
            case "boca" -> "Bombonera";
            case "cerro" -> "Nueva Olla";
            case "river" -> "Monumental";
            case "barcelona" -> "Camp Nou";
            case "nanduti" -> "El Ñandutí";
            default -> teamInfo.name;
        };
    }

    private double overlayProgress() {
        // Cubic ease-out over 230 ms: at 115 ms it gives 1-(0.5)^3 = 0.875. While closing it runs
        // from 1 back to 0 over the same time.
        double eased = 1.0 - Math.pow(1.0 - Math.min(1.0, (System.currentTimeMillis() - this.overlayStartMillis) / 230.0), 3.0);
        if (this.overlayClosing) {
            return 1.0 - eased;
        }
        return eased;
    }

    private void drawAccountTab(CanvasGraphics canvas) {
        if (!this.session.isLoggedIn()) {
            drawSectionHeader(canvas, "Mi cuenta", "Entrá con la misma cuenta de ÑandutíHax con la que jugás. La sesión te queda abierta tres días, y en las salas entrás sin escribir la clave.");
            // A guest name is shown only when the session entered in "invitado" mode.
            String guestName = "invitado".equals(this.session.entryMode()) ? this.session.guestName() : null;
            if (guestName != null) {
                drawNote(canvas, "Estás jugando sin cuenta como " + guestName + ": no sumás puntaje ni monedas. Entrá con tu cuenta para que cuente.");
            }
            // The login form is a section without a title, so it starts with drawBadge directly.
            drawBadge(canvas);
            int fieldX = this.contentX + 18;
            int fieldW = this.contentWidth - 36;
            this.layoutY += 16;
            // One action serves Enter in both fields and the button.
            Runnable submit = () -> this.submitAccountLogin();
            canvas.setColor(COLOR_MUTED);
            this.painter.drawString(canvas, this.fontRegular, "Tu nombre", fieldX, this.layoutY + 11);
            drawTextField(canvas, fieldX, this.layoutY + 18, fieldW, "nick", "Como entrás a la sala", false, 25, submit);
            this.layoutY += 68;
            canvas.setColor(COLOR_MUTED);
            this.painter.drawString(canvas, this.fontRegular, "Tu contraseña", fieldX, this.layoutY + 11);
            drawTextField(canvas, fieldX, this.layoutY + 18, fieldW, "clave", "", true, 60, submit);
            // The button is disabled and shows a progress label while any main login runs.
            if (drawButton(canvas, fieldX, this.layoutY += 70, fieldW, 40, this.mainLoggingIn ? "Entrando…" : "Entrar", true, !this.mainLoggingIn, "Entrar")) {
                submit.run();
            }
            this.layoutY += 48;
            if (!this.accountStatus.isEmpty()) {
                this.painter.label("aviso:" + this.accountStatus, fieldX, this.layoutY, fieldW, 18);
                this.layoutY = drawWrappedText(canvas, this.accountStatus, this.fontRegular, COLOR_GOLD, fieldX, this.layoutY, fieldW);
            }
            this.layoutY += 12;
            endSection(canvas);
            drawNote(canvas, "¿Todavía no tenés cuenta? Creala en portal.example — es la misma que usás con !clave adentro de la sala.");
            if (drawButton(canvas, this.contentX, this.layoutY, 220, 34, "Crear una cuenta", false, true, "Crear una cuenta")) {
                this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/registro/");
            }
            this.layoutY += 46;
            drawFlagSection(canvas, null);
            return;
        }
        MotorWebClient.Profile profile = this.session.profile;
        // Without a profile the header shows loading or the error, and a new fetch starts once no
        // fetch is running and the last one is more than 5 s old.
        if (profile == null) {
            String error = this.session.profileError;
            drawSectionHeader(canvas, "Mi cuenta", this.session.profileLoading || error == null ? "Buscando tus datos…" : error);
            if (!this.session.profileLoading && System.currentTimeMillis() - this.session.profileFetchedAt > 5000L) {
                this.session.fetchProfile();
            }
            return;
        }

        StringBuilder header = new StringBuilder().append("Entraste como ").append(this.session.accountName()).append(". La sesión te queda abierta ");
        StringBuilder remaining = new StringBuilder();
        // 48 hours or more show as whole days: 71 hours give "2 días". Less shows as hours.
        if (this.session.sessionHoursLeft() >= 48) {
            remaining.append(this.session.sessionHoursLeft() / 24).append(" días más.");
        } else {
            remaining.append(this.session.sessionHoursLeft()).append(" horas más.");
        }
        drawSectionHeader(canvas, "Mi cuenta", header.append(remaining.toString()).toString());
        drawSectionTitle(canvas, "Cómo venís");

        Integer score = profile.score;
        Integer played = profile.played;
        Integer won = profile.won;
        Integer lost = profile.lost;
        Integer goals = profile.goals;
        // Missing numbers show a dash; the division text and the formatted coins are used as they
        // are.
        String[][] stats = {
                {"PUNTAJE", score == null ? "—" : String.valueOf(score)},
                {"DIVISIÓN", profile.division},
                {"PARTIDOS", played == null ? "—" : String.valueOf(played)},
                {"GANADOS", won == null ? "—" : String.valueOf(won)},
                {"PERDIDOS", lost == null ? "—" : String.valueOf(lost)},
                {"GOLES", goals != null ? String.valueOf(goals) : "—"},
                {"MONEDAS", MotorWebClient.formatCoins(profile.coins)}};
        int width = this.contentWidth;
        // Wide columns put all seven stats in one row, narrower ones use rows of four. Example:
        // width 600 gives cells 150 wide, and stat 5 lands in column 1 of row 1, at x+150 and
        // y+60.
        int perRow = width >= 700 ? 7 : 4;
        int cellW = width / perRow;
        for (int i = 0; i < 7; i++) {
            int cellX = i % perRow * cellW + this.contentX;
            int cellY = this.layoutY + i / perRow * 60;
            canvas.setColor(COLOR_TEXT);
            this.painter.drawCentered(canvas, this.fontTitle, stats[i][1], cellX, cellW, cellY + 28);
            canvas.setColor(COLOR_MUTED);
            this.painter.drawCentered(canvas, this.fontCaption, stats[i][0], cellX, cellW, cellY + 46);
            this.painter.label("dato:" + stats[i][0] + "=" + stats[i][1], cellX, cellY, cellW, 56);
        }
        // Adds one 60 px row per row of cells: (7+6)/7 = 1 row for seven per row, and (4+6)/4 = 2
        // rows for four.
        this.layoutY += (perRow + 6) / perRow * 60;
        endSection(canvas);

        drawSectionTitle(canvas, "Tu foto de perfil");
        int top = this.layoutY;
        int photoY = top + 14;
        canvas.setColor(new Color(255, 255, 255, 18));
        canvas.fillOval(this.contentX + 16, photoY, 72, 72);

        // The avatar is loaded only when online and the profile has a photo, and it is drawn only
        // while the profile still has one.
        if (profile.avatarPath != null && this.session.online) {
            loadOwnAvatar(MotorWebClient.siteUrl() + profile.avatarPath);
        }
        BitmapImage avatar = null;
        if (profile.avatarPath != null) {
            avatar = this.ownAvatar;
        }
        if (avatar != null) {
            ImageScaler.drawScaled(canvas, avatar, this.contentX + 16, photoY, 72);
            this.painter.label("mi foto", this.contentX + 16, photoY, 72, 72);
        } else {
            canvas.setColor(COLOR_MUTED);
            // Shows "…" while a photo is loading and "sin foto" when the profile has none.
            this.painter.drawCentered(canvas, this.fontCaption, profile.avatarPath == null ? "sin foto" : "…", this.contentX + 16, 72, top + 54);
        }

        int textX = this.contentX + 104;
        int textW = this.contentWidth - 120;
        String photoText = "En las salas de ÑandutíHax va sobre tu disco, y la ven todos los que usan la extensión o este programa. PNG, JPEG o WebP, hasta 3 MB. " + (profile.freePhoto ? "Con tu rango es gratis." : "Cambiarla cuesta " + profile.photoPrice + " monedas.");
        int textEnd = drawWrappedText(canvas, photoText, this.fontRegular, COLOR_MUTED, textX, photoY, textW);
        if (drawButton(canvas, textX, textEnd + 6, 170, 32, "Elegir una imagen", false, true, "Elegir una imagen")) {
            // The picked file goes to loadAvatarFile, which checks and uploads it.
            this.actions.pickImage(path -> this.loadAvatarFile(path));
        }
        int afterButton = textEnd + 44;
        // The status goes 44 px below the end of the text, under the button.
        int statusEnd = !this.photoStatus.isEmpty() ? drawWrappedText(canvas, this.photoStatus, this.fontRegular, COLOR_GOLD, textX, afterButton, textW) + 4 : afterButton;
        top += 86;
        // The section ends below whichever is lower, the photo circle or the status text, plus 14
        // px.
        this.layoutY = Math.max(top, statusEnd) + 14;
        endSection(canvas);

        drawFlagSection(canvas, profile);
        drawGoalSoundSection(canvas);

        drawSectionTitle(canvas, "Discord");
        // Each linked-account section shows the linked name, or a button that asks the session for
        // a link and opens it in the browser.
        if (profile.discordName != null) {
            drawRow(canvas, "Vinculado como " + profile.discordName, "Ya estás adentro del Discord de ÑandutíHax.", 0);
        } else if (drawActionButton(canvas, "Sin vincular", "Te suma al Discord y deja tu cuenta atada a él. Se abre en tu navegador.", "Vincular Discord")) {
            openLinkAccount("discord");
        }
        endSection(canvas);

        drawSectionTitle(canvas, "Twitch");
        if (profile.twitchName != null) {
            drawRow(canvas, "Vinculado como " + profile.twitchName, "Al salir en vivo, el título se le pone solo a tu canal.", 0);
        } else if (profile.twitchAvailable) {
            if (drawActionButton(canvas, "Sin vincular", "Vinculalo y el título que escribas al salir en vivo se le pone solo a tu canal. Transmitir lo hace OBS.", "Vincular Twitch")) {
                openLinkAccount("twitch");
            }
        } else {
            drawRow(canvas, "Sin vincular", "Todavía no se puede vincular desde acá.", 0);
        }
        endSection(canvas);

        if (!this.accountStatus.isEmpty()) {
            // Drawn 8 px up into the gap endSection left after the last section.
            this.layoutY = drawWrappedText(canvas, this.accountStatus, this.fontRegular, COLOR_GOLD, this.contentX, this.layoutY - 8, this.contentWidth) + 10;
        }

        // The warning about leaving the room appears only while in a game and in a room.
        if (this.actions.isInGame() && this.actions.isInRoom()) {
            this.layoutY = drawWrappedText(canvas, "Al cerrar sesión salís de la sala y volvés a la pantalla de inicio.", this.fontRegular, COLOR_DIM, this.contentX + 2, this.layoutY, this.contentWidth - 4) + 8;
        }

        if (drawButton(canvas, this.contentX, this.layoutY, this.contentWidth, 38, "Cerrar sesión", false, true, "Cerrar sesión")) {
            // Ends the session here before telling the rest of the program.
            logOut();
            this.actions.onLoggedOut();
        }
        this.layoutY += 50;
    }

    /** El cajón de amigos, que entra desde la derecha tapando el resto con un velo. */
    private void drawFriendsDrawer(CanvasGraphics canvas, int x, int y, int width, int height, double progress) {
        // Clears the per-frame field registries and the section counter, like drawMenuFrame,
        // because the drawer is drawn on its own pass.
        this.fieldOrder.clear();
        this.fieldActions.clear();
        this.itemIndex = 0;
        int drawerW = sidebarWidth(width);
        // Slides from the right edge: at progress 0.5 with a 400 px drawer only 200 px show.
        int drawerX = x + width - (int) Math.round(drawerW * progress);
        // The veil's alpha grows to 120 with progress.
        canvas.setColor(new Color(2, 6, 18, (int) Math.round(120.0 * progress)));
        canvas.fillRect(x, y, width, height);
        // A click on the veil closes the drawer only after the opening animation is over and while
        // not already closing, and the click is swallowed.
        if (!this.overlayClosing && drawerX > x && this.painter.clicked(x, y, drawerX - x, height) && System.currentTimeMillis() - this.overlayStartMillis > 230L) {
            startOverlayClose();
            this.painter.swallowClick();
        }
        this.painter.label("cajón", drawerX, y, drawerW, height);
        this.painter.label("afuera del cajón", x, y, Math.max(1, drawerX - x), height);
        // Six 3 px strips left of the drawer, with alpha falling from 19 to 4, draw its shadow.
        for (int i = 1; i <= 6; i++) {
            int shade = i * 3;
            canvas.setColor(new Color(0, 0, 0, 22 - shade));
            canvas.fillRect(drawerX - shade, y, 3, height);
        }
        canvas.setColor(COLOR_SURFACE);
        canvas.fillRect(drawerX, y, drawerW, height);
        canvas.setColor(COLOR_HOVER_FILL);
        canvas.fillRect(drawerX, y, 1, height);

        MotorWebClient.Friends friends = this.session.friends;
        int onlineCount = 0;
        if (friends != null) {
            for (MotorWebClient.Friend friend : friends.friends) {
                if (friend.online) {
                    onlineCount++;
                }
            }
        }

        TextFont titleFont = this.painter.font(4, 24.0);
        Color color = COLOR_TEXT;
        canvas.setColor(color);
        int titleX = drawerX + 24;
        this.painter.drawString(canvas, titleFont, "AMIGOS", titleX, y + 46);

        canvas.setColor(COLOR_MUTED);
        // The subtitle counts online friends only when logged in with data; otherwise it is
        // generic.
        this.painter.drawString(canvas, this.fontRegular, friends != null && this.session.isLoggedIn() ? onlineCount + " conectado" + (onlineCount == 1 ? "" : "s") + " de " + friends.friends.size() : "Tus amigos y tu grupo", titleX, y + 68);

        int right = drawerX + drawerW;
        int closeX = right - 56;
        int closeY = y + 22;
        boolean hovered = this.painter.isHovered(closeX, closeY, 34, 34);
        if (hovered) {
            canvas.setColor(new Color(255, 255, 255, 28));
            canvas.fillRoundRect(closeX, closeY, 34, 34, 12, 12);
        }
        canvas.setColor(color);
        ShapeTransform oldStroke = canvas.getStroke();
        canvas.setStroke(new DashedStroke(2.0F, 1, 1));
        int crossLeft = right - 45;
        int crossTop = y + 33;
        int crossRight = right - 33;
        int crossBottom = y + 45;
        canvas.drawLine(crossLeft, crossTop, crossRight, crossBottom);
        canvas.drawLine(crossLeft, crossBottom, crossRight, crossTop);
        canvas.setStroke(oldStroke);
        this.painter.label("Cerrar los amigos", closeX, closeY, 34, 34);

        // Or-ed in, so any hovered control this frame can ask for the hand cursor.
        this.painter.handCursor |= hovered;
        // The close button starts the close and ends this frame's drawing before the list.
        if (!this.overlayClosing && this.painter.clicked(closeX, closeY, 34, 34)) {
            startOverlayClose();
            return;
        }
        canvas.setColor(COLOR_HOVER_FILL);
        canvas.fillRect(drawerX + 1, y + 88, drawerW - 1, 1);

        int listTop = y + 89;
        int listHeight = height - 89;
        // Overrides the content column with the drawer's inner width, so the reused friends tab
        // lays out inside the drawer.
        this.contentWidth = drawerW - 40;
        this.contentX = drawerX + 20;
        this.layoutY = y + 107 - this.drawerScroll;
        Shape oldClip = canvas.getClip();
        canvas.clipRect(drawerX + 1, listTop, drawerW - 1, listHeight);
        this.inDrawerPass = true;
        // The finally block resets the flag even if drawing throws, so the menu never stays in
        // drawer mode.
        try {
            drawFriendsTab(canvas);
        } finally {
            this.inDrawerPass = false;
        }
        canvas.setClip(oldClip);
        // Total list height without scrolling, measured from where the pen stopped.
        int contentHeight = this.layoutY + this.drawerScroll - listTop + 14;
        if (this.painter.isHovered(drawerX, listTop, drawerW, listHeight)) {
            // The wheel adds 60 px per notch, but only over the list; the new value is used next
            // frame.
            this.drawerScroll += this.painter.wheelRotation * 60;
        }
        int overflow = contentHeight - listHeight;
        // Clamped so the list never scrolls above its top or past its last row.
        this.drawerScroll = Math.max(0, Math.min(this.drawerScroll, Math.max(0, overflow)));
        if (contentHeight > listHeight) {
            // The thumb is sized by visible over total, at least 40 px. Example: 500 visible of
            // 1000 gives 250, and scrolling 250 of a 500 overflow puts it 125 px down.
            int thumbH = Math.max(40, listHeight * listHeight / contentHeight);
            int thumbY = listTop + (int) ((long) (listHeight - thumbH) * this.drawerScroll / Math.max(1, overflow));
            canvas.setColor(new Color(255, 255, 255, 40));
            canvas.fillRoundRect(right - 7, thumbY, 4, thumbH, 4, 4);
        }
    }

    private void drawTwoPlayerSection(CanvasGraphics canvas) {
        drawSectionTitle(canvas, "Jugar de a dos");
        boolean stored = this.settingsStore.getBoolean("nh_dos", false);
        boolean newVal = drawSwitch(canvas, "Jugar de a dos (pantalla partida)", "Los dos entran juntos a la sala que elijas, cada uno con su jugador. La pantalla se parte al medio: cada mitad sigue a su jugador.", stored);
        if (newVal != stored) {
            // Off is stored as null rather than false.
            this.settingsStore.put("nh_dos", newVal ? Boolean.TRUE : null);
            this.actions.saveSettings();
        }
        if (newVal) {
            String[] controlLabels = {"Automático", "Teclado", "Mando 1", "Mando 2", "Mando 3", "Mando 4"};
            for (int playerIdx = 1; playerIdx <= 2; playerIdx++) {
                String controlKey = "nh_control_j" + playerIdx;
                String[] controlModes = MainMenuPanel.controlOptions;
                // An unknown stored control shows as the first option, "auto".
                int current = Math.max(0, Arrays.asList(controlModes).indexOf(this.settingsStore.getString(controlKey, "auto")));
                String hint = playerIdx == 1 ? "Su teclado anda siempre (sin las teclas del 2). Automático: con dos mandos, el primero." : "Automático: con dos mandos, el segundo; con uno, ese; sin mandos, el teclado (sus teclas: W A S D y Q, si no se cambian).";
                int newIdx = drawChoice(canvas, "Jugador " + playerIdx + " juega con", hint, controlLabels, current, true);
                if (newIdx != current) {
                    // The first option, automatic, is stored as null.
                    this.settingsStore.put(controlKey, newIdx == 0 ? null : controlModes[newIdx]);
                    this.actions.saveSettings();
                }
            }
            if (drawActionButton(canvas, "Las teclas del jugador 2", "Se cambian en Settings → Input, eligiendo Player 2 arriba.", "Teclas del 2")) {
                closeMenu();
                this.actions.openPlayer2Keys();
            }
            endSection(canvas);
            drawSectionTitle(canvas, "El jugador 2");
            int fieldX = this.contentX + 18;
            int width = this.contentWidth;
            int fieldW = width - 36;
            String secondName = this.session.secondPlayerName();
            // When a second account is logged in, a Sign-out row replaces the whole guest and
            // login form.
            if (secondName != null) {
                if (drawActionButton(canvas, "Entró con su cuenta: " + secondName, "Juega con ese nombre, entra a nuestras salas sin escribir la clave y le suma a SU cuenta.", "Salir")) {
                    this.session.logoutSecondPlayer();
                }
            } else {
                this.layoutY += 16;
                canvas.setColor(COLOR_MUTED);
                this.painter.drawString(canvas, this.fontRegular, "Su nombre si juega sin cuenta (sin cuenta no suma puntaje ni monedas)", fieldX, this.layoutY + 11);
                // The guest name is copied from the saved setting only once, when its builder does
                // not exist yet, so later edits are not overwritten.
                if (!this.fieldTexts.containsKey("j2-nombre")) {
                    getFieldBuilder("j2-nombre").append(this.settingsStore.getString("nh_nick_j2", ""));
                }
                String guestName = drawTextField(canvas, fieldX, this.layoutY + 18, fieldW, "j2-nombre", "Si queda vacío: tu nombre y un 2", false, 25, null).trim();
                // Saved on every frame where the trimmed text differs from the setting; an empty
                // name is stored as null.
                if (!guestName.equals(this.settingsStore.getString("nh_nick_j2", ""))) {
                    this.settingsStore.put("nh_nick_j2", guestName.isEmpty() ? null : guestName);
                    this.actions.saveSettings();
                }
                this.layoutY += 70;
                canvas.setColor(COLOR_TEXT);
                this.painter.drawString(canvas, this.fontButton, "O que entre con su cuenta", fieldX, this.layoutY + 15);
                this.layoutY += 26;
                Runnable submit = () -> this.submitSecondLogin();
                // The account and password fields split the width, with a 12 px gap.
                int halfW = (width - 48) / 2;
                drawTextField(canvas, fieldX, this.layoutY, halfW, "j2-nick", "Su cuenta", false, 25, submit);
                drawTextField(canvas, fieldX + halfW + 12, this.layoutY, fieldW - halfW - 12, "j2-clave", "Su contraseña", true, 60, submit);
                // The button is disabled with a progress label while the second login runs.
                if (drawButton(canvas, fieldX, this.layoutY += 48, 200, 38, this.player2LoggingIn ? "Entrando…" : "Entrar", true, !this.player2LoggingIn, "Entrar el 2")) {
                    submit.run();
                }
                this.layoutY += 46;
                if (!this.player2Status.isEmpty()) {
                    this.painter.label("aviso2:" + this.player2Status, fieldX, this.layoutY, fieldW, 18);
                    this.layoutY = drawWrappedText(canvas, this.player2Status, this.fontRegular, COLOR_GOLD, fieldX, this.layoutY, fieldW);
                }
                this.layoutY += 12;
            }
        }
        // The section always closes; the note only appears while two-player mode is on.
        endSection(canvas);
        if (newVal) {
            drawNote(canvas, "La sala la elige el jugador 1, y el chat, el menú y la tienda son suyos. Cada uno entra con su propia llave: para la sala son dos personas. Vale para las salas (las nuestras y las de HaxBall) y la que abras con Create Room.");
        }
    }

    /** Uno o dos botones a la derecha de la fila; devuelve 1 o 2 según cuál se tocó, o 0. */
    private int drawButtonRow(CanvasGraphics canvas, int[] rowBounds, String primaryText, boolean filled, boolean enabled, String secondaryText, String rowId) {
        // Buttons are text width plus 32; the first gets 22 more when its label has an icon. They
        // sit right-aligned with an 8 px gap between them.
        int primaryW = this.painter.textWidth(canvas, this.fontLabel, primaryText) + 32;
        int primaryTotalW = (ToolbarIcons.idForLabel(primaryText) >= 0 ? 22 : 0) + primaryW;
        int secondaryW = secondaryText == null ? 0 : this.painter.textWidth(canvas, this.fontLabel, secondaryText) + 32;
        int right = this.contentX + this.contentWidth - 18;
        int secondaryX = right - secondaryW;
        int primaryX = (secondaryText == null ? right : secondaryX - 8) - primaryTotalW;
        // A stacked row returns a third value with its own button y; other rows centre the 34 px
        // button vertically.
        int buttonY = rowBounds.length > 2 ? rowBounds[2] : (rowBounds[1] - 34) / 2 + rowBounds[0];
        int result = drawButton(canvas, primaryX, buttonY, primaryTotalW, 34, primaryText, filled, enabled, primaryText + ":" + rowId) ? 1 : 0;
        // A click on the second button returns 2 whatever the first reported.
        if (secondaryText != null && drawButton(canvas, secondaryX, buttonY, secondaryW, 34, secondaryText, false, true, secondaryText + ":" + rowId)) {
            return 2;
        }
        return result;
    }

    private void drawMenuFrame(CanvasGraphics canvas, int x, int y, int width, int height) {
        // Starts a new pass: the field order, the Enter actions and the section counter are
        // rebuilt during this frame.
        this.fieldOrder.clear();
        this.fieldActions.clear();
        this.itemIndex = 0;
        int headerH;
        if (this.topBar != null) {
            headerH = TopBar.height(width, height);
        } else {
            headerH = 64;
        }
        if (this.topBar != null) {
            MenuActions menuActions = this.actions;
            // The top bar's background image is drawn only outside a room; inside a room a solid
            // fill is used instead.
            if (menuActions == null || !menuActions.isInRoom()) {
                canvas.drawImage(this.topBar.background(width, height, canvas.getTransform().getScaleX()), x, y, width, height, null);
            } else {
                canvas.setColor(COLOR_SURFACE);
                canvas.fillRect(x, y, width, height);
            }
        } else {
            canvas.setColor(COLOR_SURFACE);
            canvas.fillRect(x, y, width, height);
        }
        this.painter.label("app", x, y, width, height);
        if (this.topBar != null) {
            AffineTransform savedTransform = canvas.getTransform();
            // The top bar draws at its own origin; the saved transform is restored in finally,
            // even if drawing throws.
            canvas.translate(x, y);
            TopBar.Action action;
            try {
                int tab = this.tabIndex;
                // Maps the tab to the top bar item to highlight: shop 2, account 5, friends 4,
                // news 6, and the settings tabs 3.
                int highlighted = tab == 4 ? 2 : tab == 5 ? 5 : tab == 6 ? 4 : tab == 7 ? 6 : 3;
                MenuActions menuActions = this.actions;
                boolean inRoom = menuActions != null && menuActions.isInRoom();
                action = this.topBar.draw(canvas, width, height, highlighted, inRoom, true);
            } finally {
                canvas.setTransform(savedTransform);
            }
            // Close, play and rooms close the menu and end the frame at once; the tab items switch
            // tabs like a sidebar click and skip the switch when already selected.
            switch (action) {
                case CERRAR:
                    closeMenu();
                    return;
                case JUGAR: {
                    closeMenu();
                    MenuActions menuActions = this.actions;
                    if (menuActions != null) {
                        menuActions.startGame();
                    }
                    return;
                }
                case SALAS: {
                    closeMenu();
                    MenuActions menuActions = this.actions;
                    if (menuActions != null) {
                        menuActions.openRooms();
                    }
                    return;
                }
                case TIENDA:
                    if (this.tabIndex != TAB_SHOP) {
                        this.tabIndex = TAB_SHOP;
                        this.scrollOffset = 0;
                        this.focusedField = null;
                        refreshTabData();
                    }
                    break;
                case CONFIGURACION: {
                    int tab = this.tabIndex;
                    // The settings item only moves back to the performance tab from shop, account,
                    // friends or news; on a settings tab it does nothing.
                    if (tab != TAB_SHOP && tab != TAB_ACCOUNT && tab != TAB_FRIENDS && tab != TAB_NEWS) {
                        break;
                    }
                    this.tabIndex = TAB_PERFORMANCE;
                    this.scrollOffset = 0;
                    this.focusedField = null;
                    refreshTabData();
                    break;
                }
                case CUENTA:
                    if (this.tabIndex != TAB_ACCOUNT) {
                        this.tabIndex = TAB_ACCOUNT;
                        this.scrollOffset = 0;
                        this.focusedField = null;
                        refreshTabData();
                    }
                    break;
                case AMIGOS:
                    if (this.tabIndex != TAB_FRIENDS) {
                        this.tabIndex = TAB_FRIENDS;
                        this.scrollOffset = 0;
                        this.focusedField = null;
                        refreshTabData();
                    }
                    break;
                case NOVEDADES:
                    if (this.tabIndex != TAB_NEWS) {
                        this.tabIndex = TAB_NEWS;
                        this.scrollOffset = 0;
                        this.focusedField = null;
                        refreshTabData();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without a top bar a 36 px close cross sits near the top right, and a click on it
            // closes the menu before anything else is drawn.
            int right = x + width;
            int closeX = right - 56;
            int closeY = y + 16;
            this.painter.label("Cerrar la app", closeX, closeY, 36, 36);
            if (this.painter.clicked(closeX, closeY, 36, 36)) {
                closeMenu();
                return;
            }
            canvas.setColor(COLOR_TEXT);
            int crossLeft = right - 43;
            int crossTop = y + 29;
            int crossRight = right - 33;
            int crossBottom = y + 39;
            canvas.drawLine(crossLeft, crossTop, crossRight, crossBottom);
            canvas.drawLine(crossLeft, crossBottom, crossRight, crossTop);
        }
        canvas.setColor(COLOR_BLUE_DEEP);
        int bodyTop = y + headerH;
        int sideTop = bodyTop + 1;
        int bodyHeight = height - headerH;
        int sideHeight = bodyHeight - 1;
        // The sidebar is 208 px wide, with a 1 px line to its right.
        canvas.fillRect(x, sideTop, 208, sideHeight);
        canvas.setColor(COLOR_HOVER_FILL);
        canvas.fillRect(x + 208, sideTop, 1, sideHeight);
        int logoX = x + 20;
        // The plain header shows the logo, then shifts the title right by 40 px when the logo
        // loaded.
        if (this.topBar == null) {
            BitmapImage logo = this.logoImage;
            if (logo != null) {
                LobbyScreen.drawImageScaled(canvas, logo, logoX, y + 19, 30);
                logoX = x + 60;
            }
            canvas.setColor(COLOR_TEXT);
            this.painter.drawString(canvas, this.fontTitle, "ÑandutíHax", logoX, Scene.centerY(canvas, this.fontTitle, y + 2, 64));
        }
        int tabsTop = bodyTop + 18;
        TextFont tabFont = this.painter.font(4, 13.5);
        for (int i = 0; i < tabTitles.length; i++) {
            // Tabs are 42 px tall, spaced 48 px from 18 px below the header.
            int tabY = tabsTop + i * 48;
            int tabX = x + 12;
            boolean selected = i == this.tabIndex;
            boolean hovered = this.painter.isHovered(tabX, tabY, 184, 42);
            if (selected) {
                canvas.setColor(Color.WHITE);
                canvas.fillRoundRect(tabX, tabY, 184, 42, 16, 16);
            } else if (hovered) {
                canvas.setColor(new Color(255, 255, 255, 30));
                canvas.fillRoundRect(tabX, tabY, 184, 42, 16, 16);
            }
            int icon = ToolbarIcons.idForLabel(tabTitles[i]);
            canvas.setColor(selected ? new Color(0x0B1A33) : hovered ? COLOR_TEXT : COLOR_SOFT);
            if (icon >= 0) {
                ToolbarIcons.paintIcon(canvas, icon, x + 28, tabY + 13, 16.0);
            }
            // The icon is looked up by the untranslated title, while the text is translated and
            // upper-cased.
            this.painter.drawString(canvas, tabFont, Translator.translate(tabTitles[i]).toUpperCase(), tabX + (icon >= 0 ? 42 : 16), Scene.centerY(canvas, tabFont, tabY, 42));
            this.painter.label("hoja:" + tabTitles[i], tabX, tabY, 184, 42);
            // A click on the selected tab is ignored; any other resets scroll and focus and
            // refreshes that tab's data.
            if (this.painter.clicked(tabX, tabY, 184, 42) && !selected) {
                this.tabIndex = i;
                this.scrollOffset = 0;
                this.focusedField = null;
                refreshTabData();
            }
        }
        canvas.setColor(COLOR_DIM);
        int bottom = y + height;
        this.painter.drawString(canvas, this.fontRegular, "motor 0.68", x + 28, bottom - 22);
        int areaX = x + 209;
        int areaW = width - 209;
        // The side margin is one twelfth of the body, kept between 24 and 64, and the width is
        // capped at 880. Example: a 1000 px body gives a margin of 64, so 872 wide from 64 px in.
        this.contentWidth = Math.min(880, areaW - Math.max(24, Math.min(64, areaW / 12)) * 2);
        this.contentX = (areaW - this.contentWidth) / 2 + areaX;
        // The pen starts 35 px below the header, moved up by the scroll.
        this.layoutY = bodyTop + 35 - this.scrollOffset;
        Shape oldClip = canvas.getClip();
        canvas.clipRect(areaX, sideTop, areaW, sideHeight);
        // Any index not listed, including the account tab, draws the account tab.
        switch (this.tabIndex) {
            case TAB_PERFORMANCE:
                drawPerformanceTab(canvas);
                break;
            case TAB_SCREEN:
                drawScreenTab(canvas);
                break;
            case TAB_CONTROLS:
                drawControlsSection(canvas);
                break;
            case TAB_ROOMS:
                drawRoomsTab(canvas);
                break;
            case TAB_SHOP:
                drawShopTab(canvas);
                break;
            case TAB_FRIENDS:
                drawFriendsTab(canvas);
                break;
            case TAB_NEWS:
                drawNewsTab(canvas, sideTop);
                break;
            default:
                drawAccountTab(canvas);
                break;
        }
        canvas.setClip(oldClip);
        // Total body height without scrolling, used to clamp and for the scroll thumb.
        int contentHeight = this.layoutY + this.scrollOffset - sideTop + 14;
        if (this.painter.isHovered(areaX, sideTop, areaW, sideHeight)) {
            // The wheel moves 60 px per notch, but only while over the body; the new value takes
            // effect next frame.
            this.scrollOffset += this.painter.wheelRotation * 60;
        }
        int overflow = contentHeight - sideHeight;
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, Math.max(0, overflow)));
        if (contentHeight > sideHeight) {
            long viewHeight = sideHeight;
            // The square of the view height is computed in long so it cannot overflow int; the
            // thumb is at least 36 px.
            int thumbH = Math.max(36, (int) (viewHeight * viewHeight / contentHeight));
            canvas.setColor(new Color(255, 255, 255, 50));
            int trackTop = bodyTop + 5;
            int trackHeight = bodyHeight - 9;
            // The thumb runs on a track 5 px below the header and 9 px shorter than the body;
            // overflow is positive here since content is taller.
            canvas.fillRoundRect(x + width - 9, (int) ((long) (trackHeight - thumbH) * this.scrollOffset / overflow) + trackTop, 5, thumbH, 5, 5);
        }
        // Drawn last, after the clip is restored, at the bottom of the frame.
        this.painter.drawOverlays(canvas, bottom);
    }

    private int drawChoice(CanvasGraphics canvas, String title, String hint, String[] options, int index, boolean enabled) {
        // The dropdown is a third of the column, kept between 200 and 290 px, and sits 18 px from
        // the right.
        int choiceW = Math.min(290, Math.max(200, this.contentWidth / 3));
        int[] rowBounds = drawRow(canvas, title, hint, choiceW);
        return this.painter.drawDropdown(canvas, title, this.contentX + this.contentWidth - 18 - choiceW, rowBounds[0] + (rowBounds[1] - 34) / 2, choiceW, 34, options, index, enabled, TEAM_COLORS, this.fontMono);
    }

    private void setFlag(String code) {
        // A null code is stored as "", which savedFlagCode reads as no choice.
        this.settingsStore.put("nh_bandera", code == null ? "" : code);
        this.flagPickerOpen = false;
        // Clears the search text and drops focus from it, so the picker starts empty next time.
        getFieldBuilder("bandera").setLength(0);
        if ("bandera".equals(this.focusedField)) {
            this.focusedField = null;
        }
        // Logged in, the choice is also sent to the server and the callback sets the final
        // message; as a guest it is only stored locally.
        if (this.session.isLoggedIn()) {
            this.flagStatus = "Guardando…";
            this.session.saveFlag(code, error -> this.setFlagMessage("Listo. HaxBall la recibe la próxima vez que entres a una sala.", error));
            return;
        }
        this.flagStatus = "Listo. HaxBall la recibe la próxima vez que entres a una sala.";
    }

    private void submitLogin(String nickField, String passwordField, boolean fromPanel) {
        // The nick is trimmed but the password is used as typed.
        String nick = getFieldBuilder(nickField).toString().trim();
        String password = getFieldBuilder(passwordField).toString();
        if (!nick.isEmpty() && !password.isEmpty()) {
            // A second submit while a login runs is ignored without changing the message.
            if (this.mainLoggingIn) {
                return;
            }
            this.mainLoggingIn = true;
            if (fromPanel) {
                this.mainLoginStatus = "Entrando…";
            } else {
                this.accountStatus = "Entrando…";
            }
            // The callback gets the panel flag and the password field id, so it reports in the
            // right place and clears the right field.
            this.session.login(nick, password, error -> this.onLoginResult(fromPanel, passwordField, error));
            return;
        }
        if (fromPanel) {
            this.mainLoginStatus = "Poné tu nombre y tu contraseña";
            return;
        }
        this.accountStatus = "Poné tu nombre y tu contraseña";
    }

    private void drawPerformanceTab(CanvasGraphics canvas) {
        drawSectionHeader(canvas, "Rendimiento", "Para que el juego te vaya más liviano. Nada de esto frena el partido.");
        drawSectionTitle(canvas, "Cuántos cuadros se dibujan");
        // 0 means no limit and shows as "sin límite".
        int fps = this.settingsStore.getInt("nh_fps", 0);
        int chosenFps = (int) Math.round(drawSlider(canvas, "Límite de cuadros por segundo", "Menos cuadros, menos trabajo para tu máquina. En 0 se dibuja uno por cada pasada de tu monitor.", 0.0, 240.0, 5.0, fps, fps == 0 ? "sin límite" : fps + " por segundo"));
        if (chosenFps != fps) {
            this.settingsStore.put("nh_fps", chosenFps);
            this.actions.saveSettings();
        }
        int zoom = this.actions.getCameraZoom();
        String[] zoomLabels = SettingsMenu.viewportModes;
        // The dropdown index is the zoom plus one, clamped to the labels; a choice is written back
        // minus one.
        int currentZoom = Math.max(0, Math.min(zoomLabels.length - 1, zoom + 1));
        int chosenZoom = drawChoice(canvas, "Cámara", "Cuánto de la cancha entra en pantalla. Es el zoom del propio HaxBall.", zoomLabels, currentZoom, true);
        if (chosenZoom != currentZoom) {
            this.actions.setCameraZoom(chosenZoom - 1);
        }
        endSection(canvas);
        this.layoutY -= 12;
        drawNote(canvas, "Tu monitor muestra " + this.actions.hz() + " por segundo: de ahí no pasa, se ponga lo que se ponga. El partido va siempre a 60 pasos por segundo.");
        // When the painter draws only every n-th refresh, the note shows the rate that gives,
        // rounded: 144 Hz every 2 gives 72.
        if (this.actions.frameInterval() > 1) {
            drawNote(canvas, "Ahora mismo tu equipo no llega a dibujar un cuadro en cada pasada del monitor: va uno cada " + this.actions.frameInterval() + ", parejo (" + Math.round((double) this.actions.hz() / this.actions.frameInterval()) + " por segundo), que se ve mejor que ir a los saltos. Con la ventana más chica o la resolución más baja vuelve a todos.");
        }
        drawSectionTitle(canvas, "Cómo se dibuja la cancha");
        double scale = this.settingsStore.getDouble("nh_resolucion", 1.0);
        int currentScale = 0;
        // Picks the first scale not above the stored one. Example: 0.8 skips 1.0 and 0.85 and
        // lands on 0.75; anything below 0.5 lands on the last option.
        while (currentScale < resolutionScales.length - 1 && resolutionScales[currentScale] > 1.0E-9 + scale) {
            currentScale++;
        }
        int chosenScale = drawChoice(canvas, "Resolución", "La cancha se dibuja más chica y se estira: se ve igual de grande, con menos píxeles.", resolutionLabels, currentScale, true);
        if (chosenScale != currentScale) {
            this.settingsStore.put("nh_resolucion", resolutionScales[chosenScale]);
            this.actions.saveSettings();
        }
        drawToggle(canvas, "nh_suavizado", true, "Suavizado", "Los bordes de los jugadores, la pelota y las líneas salen lisos, sin escalerita. Apagalo solo si tu equipo no llega a los cuadros.");
        drawToggle(canvas, "nh_liviano", false, "Dibujo liviano", "Las líneas de la cancha, finas: un poco menos de trabajo por cuadro.");
        endSection(canvas);
        drawSectionTitle(canvas, "Cuando el juego se traba");
        drawToggle(canvas, "nh_medidor", false, "Medidor", "Arriba a la izquierda de la cancha: tus cuadros, tu ping y cómo viene la sala. Si el juego se traba, dice de dónde vino: tu equipo, tu conexión o la sala.");
        endSection(canvas);
        drawSectionTitle(canvas, "Que pese menos");
        drawToggle(canvas, "nh_ahorro", false, "Ahorro de datos", "La barra pregunta cada 15 segundos en vez de cada 4. Los goles, el sonido y las fotos siguen igual.");
        endSection(canvas);
    }

    /**
     * Reparte {@code total} entre los nombres en proporción a su peso (parejo si todos pesan 0);
     * lo que sobra del redondeo va a los de mayor parte decimal.
     */
    static Map<String, Integer> distributeShares(int total, List<String> names, Map<String, Integer> weights) {
        // The result is in names order. An empty names list gives an empty map.
        Map<String, Integer> shares = new LinkedHashMap<>();
        if (!names.isEmpty()) {
            int size = names.size();
            double[] raw = new double[size];
            double sum = 0.0;
            for (int i = 0; i < size; i++) {
                Integer weight = weights.get(names.get(i));
                // Missing and negative weights count as 0.
                sum += raw[i] = Math.max(0, weight == null ? 0 : weight.intValue());
            }
            // When all weights are 0 everyone gets an equal weight of 1.
            if (sum == 0.0) {
                Arrays.fill(raw, 1.0);
                sum = size;
            }
            int[] floors = new int[size];
            double[] fractions = new double[size];
            int left = total;
            for (int i = 0; i < size; i++) {
                // Each share is first rounded down; what is lost to rounding stays in left.
                double exact = raw[i] * total / sum;
                int floor = (int) Math.floor(exact);
                floors[i] = floor;
                fractions[i] = exact - floor;
                left -= floor;
            }
            Integer[] order = new Integer[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            // Ordered by largest fraction, with ties going to the earlier name. Example: 100 over
            // three equal weights gives 33 each with 1 left, which goes to the first, so 34, 33,
            // 33.
            Arrays.sort(order, (first, second) -> {
                if (fractions[second] != fractions[first]) {
                    return Double.compare(fractions[second], fractions[first]);
                }
                return first - second;
            });
            // Hands out the leftover one unit at a time until none is left.
            for (int i = 0; i < size && left > 0; i++, left--) {
                floors[order[i]]++;
            }
            for (int i = 0; i < size; i++) {
                shares.put(names.get(i), floors[i]);
            }
        }
        return shares;
    }

    /** Las tarjetas del modo estadio: sin estadio y uno por club, con candado si no es tuyo. */
    private void drawStadiumGrid(CanvasGraphics canvas) {
        StadiumRenderer.TeamInfo[] teams = StadiumRenderer.teams;
        String value = this.settingsStore.getString("nh_hinchada", "");
        // A saved stadium that no longer exists or is not available shows as no stadium.
        if (StadiumRenderer.findTeam(value) == null || !this.actions.isCrowdAvailable(value)) {
            value = "";
        }
        int count = teams.length;
        int cardCount = count + 1;
        // Card width is the space after margins and 8 px gaps, split over all cards and kept
        // between 72 and 150; the height is 0.62 of it.
        int cardW = Math.max(72, Math.min(150, (this.contentWidth - 32 - count * 8) / cardCount));
        double cardWidth = cardW;
        int cardH = (int) Math.round(0.62 * cardWidth);
        int top = this.layoutY;
        int cardY = top + 14;
        ShapeTransform oldStroke = canvas.getStroke();
        for (int i = 0; i < cardCount; i++) {
            // Card 0 is "no stadium" with id "".
            StadiumRenderer.TeamInfo team = i == 0 ? null : teams[i - 1];
            String id = team == null ? "" : team.id;
            String name = team == null ? "Sin estadio" : stadiumName(team);
            int cardX = this.contentX + 16 + (cardW + 8) * i;
            boolean selected = id.equals(value);
            int cardTotal = cardH + 24;
            boolean hovered = this.painter.isHovered(cardX, cardY, cardW, cardTotal);
            Shape clip = canvas.getClip();
            canvas.clip(new RoundRect.RoundRectDouble(cardX, cardY, cardWidth, cardH, 12.0, 12.0));
            canvas.setColor(team == null ? COLOR_PITCH_EMPTY : new Color(0x070B16));
            canvas.fillRect(cardX, cardY, cardW, cardH);
            int standX = Math.max(6, cardW / 6);
            int standY = Math.max(6, cardH / 5);
            if (team != null) {
                int[] colors = team.colors;
                // Las tribunas en anillos con los colores del club.
                for (int ring = 0; ring < 4; ring++) {
                    int inset = ring * 3;
                    // Four rings, each inset by 3 px, cycle through the club colours; style 1
                    // shifts the third ring by one colour.
                    canvas.setColor(new Color(colors[((team.style == 1 && ring == 2 ? 1 : 0) + ring) % colors.length]));
                    int half = inset / 2;
                    int arc = 14 - inset;
                    canvas.fillRoundRect(cardX + 2 + half, top + 16 + half, cardW - 4 - inset, cardH - 4 - inset, arc, arc);
                }
                // La gente en las tribunas de arriba y de abajo.
                for (int k = 0; k < 12; k++) {
                    canvas.setColor(new Color(colors[k % colors.length]));
                    int span = cardW - 8;
                    int fanX = cardX + 4 + k * span / 12;
                    int fanW = span / 24;
                    int fanH = standY - 4;
                    canvas.fillRect(fanX, top + 17, Math.max(2, fanW), fanH);
                    canvas.fillRect(fanX, cardY + cardH - standY + 1, Math.max(2, fanW), fanH);
                }
                canvas.setColor(COLOR_PITCH_EMPTY);
                // The field is painted over the middle of the stands, leaving a border that is at
                // least 6 px.
                canvas.fillRect(cardX + standX, cardY + standY, cardW - standX * 2, cardH - standY * 2);
            }
            canvas.setColor(COLOR_PITCH_LINES);
            int fieldTop = cardY + standY;
            canvas.drawRect(cardX + standX, fieldTop, cardW - standX * 2, cardH - standY * 2);
            int midX = cardX + cardW / 2;
            int cardBottom = cardY + cardH;
            canvas.drawLine(midX, fieldTop, midX, cardBottom - standY);
            // A stadium the player does not have gets the dark overlay, the padlock and its price
            // when one is known.
            boolean locked = team != null && !this.actions.isCrowdAvailable(id);
            if (locked) {
                canvas.setColor(new Color(4, 9, 20, 165));
                canvas.fillRect(cardX, cardY, cardW, cardH);
                int lockY = cardY + cardH / 2;
                canvas.setColor(COLOR_TEXT);
                canvas.fillRoundRect(midX - 6, lockY - 2, 12, 10, 3, 3);
                ShapeTransform savedStroke = canvas.getStroke();
                canvas.setStroke(new DashedStroke(1.8F));
                canvas.drawArc(midX - 4, lockY - 9, 8, 14, 0, 180);
                canvas.setStroke(savedStroke);
                Double price = this.actions.getStadiumPrice(id);
                if (price != null) {
                    canvas.setColor(COLOR_GOLD);
                    this.painter.drawCentered(canvas, this.fontCaption, MotorWebClient.formatCoins(price), cardX, cardW, lockY + 23);
                }
            }
            canvas.setClip(clip);
            canvas.setColor(selected ? COLOR_ACCENT : (hovered ? COLOR_OUTLINE : COLOR_HOVER_FILL));
            if (selected) {
                canvas.setStroke(new DashedStroke(2.0F));
            }
            canvas.drawRoundRect(cardX, cardY, cardW - 1, cardH - 1, 12, 12);
            canvas.setStroke(oldStroke);
            canvas.setColor(selected ? COLOR_TEXT : COLOR_MUTED);
            this.painter.drawCentered(canvas, selected ? this.fontLabel : this.fontMedium, name, cardX, cardW, cardBottom + 17);
            this.painter.label("hinchada:" + (id.isEmpty() ? "ninguno" : id) + (locked ? ":candado" : ""), cardX, cardY, cardW, cardTotal);
            // A click on the selected card does nothing. A locked card opens its shop page;
            // otherwise the choice is stored, with null for none, applied and saved.
            if (this.painter.clicked(cardX, cardY, cardW, cardTotal) && !selected) {
                if (locked) {
                    this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/estadio/?c=" + id);
                } else {
                    this.settingsStore.put("nh_hinchada", id.isEmpty() ? null : id);
                    this.actions.setCrowd(id);
                    this.actions.saveSettings();
                }
            }
        }
        this.layoutY = cardY + cardH + 34;
    }

    private void drawRoomsTab(CanvasGraphics canvas) {
        drawSectionHeader(canvas, "Salas", "Todas las salas de ÑandutíHax, las de acá y las que abren los hosters en otros países. Tocá una para cambiarte sin salir del juego.");
        List<MotorWebClient.Room> rooms = this.session.rooms;
        // With no rooms the note explains why: LAN mode, no connection, a failed read, or still
        // loading.
        if (rooms.isEmpty()) {
            String message;
            if (this.session.lanMode) {
                message = "Sin internet: las salas de tu red (LAN) están en la lista de salas.";
            } else {
                message = !this.session.online ? "Sin conexión con ÑandutíHax." : this.session.roomsFailed ? "No se pudieron leer las salas." : "Buscando las salas…";
            }
            drawNote(canvas, message);
            return;
        }
        String currentKey = this.actions.currentRoomKey();
        Map<String, List<MotorWebClient.Room>> byCountry = new LinkedHashMap<>();
        // El país de las salas propias va primero; los demás, por nombre.
        String homeCountry = null;
        // The first non-external room sets the home country, and those rooms come first.
        for (MotorWebClient.Room room : rooms) {
            if (!room.external) {
                homeCountry = room.country;
                break;
            }
        }
        List<MotorWebClient.Room> sorted = new ArrayList<>(rooms);
        String home = homeCountry;
        // The other countries sort by accent-free Spanish name. The sort is stable, so rooms
        // within a country keep the session's order.
        sorted.sort((first, second) -> {
            boolean firstHome = first.country.equals(home);
            if (firstHome != second.country.equals(home)) {
                return firstHome ? -1 : 1;
            }
            return normalizeForSearch(countryName(first.country)).compareTo(normalizeForSearch(countryName(second.country)));
        });
        // The linked map keeps the sorted country order for grouping.
        for (MotorWebClient.Room room : sorted) {
            byCountry.computeIfAbsent(room.country, key -> new ArrayList<>()).add(room);
        }
        int openCount = 0;
        int playerCount = 0;
        // Counts and player totals include open rooms only.
        for (MotorWebClient.Room room : rooms) {
            if (room.open) {
                openCount++;
                playerCount += room.playerCount;
            }
        }
        this.painter.label("salas:" + byCountry.size() + ":" + openCount, this.contentX, this.layoutY, this.contentWidth, 18);
        drawNote(canvas, byCountry.size() + (byCountry.size() == 1 ? " país · " : " países · ") + openCount + (openCount == 1 ? " sala abierta · " : " salas abiertas · ") + playerCount + " jugando");
        for (Map.Entry<String, List<MotorWebClient.Room>> entry : byCountry.entrySet()) {
            String country = entry.getKey();
            List<MotorWebClient.Room> countryRooms = entry.getValue();
            int countryOpen = 0;
            int countryPlaying = 0;
            for (MotorWebClient.Room room : countryRooms) {
                if (room.open) {
                    countryOpen++;
                    countryPlaying += room.playerCount;
                }
            }
            drawFlag(canvas, country, this.contentX + 2, this.layoutY + 1, 1.4);
            canvas.setColor(COLOR_ACCENT);
            String heading = (countryName(country) + " · " + countryOpen + (countryOpen == 1 ? " sala" : " salas") + (countryPlaying > 0 ? " · " + countryPlaying + " jugando" : "")).toUpperCase();
            // The heading starts after the flag: a 16 px flag at scale 1.4 is 22.4 px wide,
            // rounded to 22, plus 8 px.
            this.painter.drawString(canvas, this.painter.font(4, 11.5), heading, this.contentX + 2 + (int) Math.round(22.4) + 8, this.layoutY + 13);
            this.painter.label("pais:" + country + ":" + countryRooms.size(), this.contentX, this.layoutY, this.contentWidth, 18);
            this.layoutY += 26;
            for (MotorWebClient.Room room : countryRooms) {
                String key = room.roomKey;
                boolean here = key != null && key.equals(currentKey);
                // A room can be joined only when it is open, has a link and is not the current
                // room.
                boolean joinable = room.open && room.link != null && !here;
                canvas.setColor(joinable && this.painter.isHovered(this.contentX, this.layoutY, this.contentWidth, 46) ? new Color(56, 182, 255, 26) : new Color(255, 255, 255, 8));
                canvas.fillRoundRect(this.contentX, this.layoutY, this.contentWidth, 46, 12, 12);
                canvas.setColor(here ? COLOR_ACCENT : COLOR_HOVER_FILL);
                canvas.drawRoundRect(this.contentX, this.layoutY, this.contentWidth - 1, 45, 12, 12);
                // Shows "n de max" when a maximum is known, otherwise "n adentro"; open rooms in a
                // game also show the score.
                String count = room.maxPlayers > 0 ? room.playerCount + " de " + room.maxPlayers : room.playerCount + " adentro";
                String status;
                if (here) {
                    status = "estás acá · " + count;
                } else if (!room.open) {
                    status = "cerrada";
                } else {
                    status = count + (room.inGame ? " · " + room.redScore + "-" + room.blueScore : "");
                }
                int statusW = this.painter.textWidth(canvas, this.fontRegular, status) + 28;
                canvas.setColor(room.open ? COLOR_TEXT : COLOR_DIM);
                String name = room.roomName;
                // A name ending in " · " and the country name loses that suffix, since the heading
                // already shows it; a name that is only the suffix keeps it.
                String suffix = " · " + countryName(country);
                if (name.endsWith(suffix) && name.length() > suffix.length()) {
                    name = name.substring(0, name.length() - suffix.length());
                }
                this.painter.drawClipped(canvas, this.fontButton, name, this.contentX + 14, Scene.centerY(canvas, this.fontButton, this.layoutY, 46), this.contentWidth - 28 - statusW);
                canvas.setColor(COLOR_MUTED);
                this.painter.drawRight(canvas, this.fontRegular, status, this.contentX + this.contentWidth - 14, Scene.centerY(canvas, this.fontRegular, this.layoutY, 46));
                if (joinable) {
                    this.painter.label("ir:" + room.roomId, this.contentX, this.layoutY, this.contentWidth, 46);
                }
                // Joining closes the menu first.
                if (joinable && this.painter.clicked(this.contentX, this.layoutY, this.contentWidth, 46)) {
                    closeMenu();
                    this.actions.joinRoom(room.link);
                }
                this.layoutY += 54;
            }
            this.layoutY += 12;
        }
        drawNote(canvas, "Las de otros países las abren los hosters de la comunidad: el ping depende de lo lejos que estés. El ranking, los clubes y los torneos están en portal.example.");
    }

    /** La fecha en palabras ("16 de julio de 2026"), en la hora de Asunción. */
    static String formatDate(long millis) {
        // Zero or negative gives an empty string.
        if (millis <= 0L) {
            return "";
        }
        // Converted in a fixed zone, so the date does not depend on the machine's time zone.
        LocalDate date = Instant.ofEpochMilli(millis).atZone(ZoneId.of("America/Asuncion")).toLocalDate();
        String[] months = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
        return date.getDayOfMonth() + " de " + months[date.getMonthValue() - 1] + " de " + date.getYear();
    }

    /** Sin tildes y en minúsculas, para buscar. */
    private static String normalizeForSearch(String text) {
        // NFD splits accented letters into base plus marks, and the marks are removed: "Perú"
        // becomes "peru".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private int[] drawRow(CanvasGraphics canvas, String title, String hint, int buttonWidth) {
        // Plain rows never get the hover highlight.
        return drawRowWithLines(canvas, title, hint, buttonWidth, false);
    }

    private void drawGoalSoundSection(CanvasGraphics canvas) {
        MotorWebClient.InventorySlot sounds = this.session.goalSounds;
        // Without sound data the whole section is hidden.
        if (sounds == null) {
            return;
        }
        drawSectionTitle(canvas, "Sonido de gol");
        if (sounds.items.isEmpty()) {
            drawRow(canvas, "Todavía no tenés sonidos de gol", "Se compran con monedas en portal.example.", 0);
            endSection(canvas);
            return;
        }
        // A new slot object from the session replaces the local percentages and forgets the touch
        // order.
        if (sounds != this.lastSoundSet) {
            this.lastSoundSet = sounds;
            this.soundVolumes.clear();
            this.soundVolumes.putAll(sounds.weights);
            this.soundNames.clear();
        }
        List<String> ids = new ArrayList<>();
        String mode = null;
        MotorWebClient.SlotItem equipped = null;
        for (MotorWebClient.SlotItem item : sounds.items) {
            ids.add(item.id);
            if (item.id.equals(sounds.equippedId)) {
                equipped = item;
            }
        }
        String[] options = {"El que tengo puesto (" + (equipped == null ? "ninguno" : equipped.name) + ")", "Al azar — todos con la misma chance", "Al azar — elijo los porcentajes"};
        int current;
        // The current option comes from the server's mode: "auto" is 1, "manual" is 2, anything
        // else is 0.
        if ("auto".equals(sounds.mode)) {
            current = 1;
        } else if ("manual".equals(sounds.mode)) {
            current = 2;
        } else {
            current = 0;
        }
        int chosen = drawChoice(canvas, "Cuál suena en tus goles", "Uno fijo, o uno distinto de los tuyos en cada gol.", options, current, true);
        if (chosen != current) {
            if (chosen == 1) {
                mode = "auto";
            } else if (chosen == 2) {
                mode = "manual";
            }
            // Switching modes first rebuilds the percentages when there are none, or when manual
            // is chosen and they do not add up to 100.
            if (this.soundVolumes.isEmpty() || mode != null && "manual".equals(mode) && this.soundVolumes.values().stream().mapToInt(Integer::intValue).sum() != 100) {
                Map<String, Integer> shares = distributeShares(100, ids, this.soundVolumes);
                this.soundVolumes.clear();
                this.soundVolumes.putAll(shares);
            }
            this.soundStatus = "Guardando…";
            // The mode is copied into a final variable for the callback.
            String savedMode = mode;
            this.session.saveGoalSoundMode(mode, this.soundVolumes, error -> this.showSoundSaveMessage(savedMode, error));
        }
        // Sliders appear only when the server's mode is manual, so a new choice shows them after
        // the next refresh.
        if (current == 2) {
            boolean sliding = false;
            for (MotorWebClient.SlotItem item : sounds.items) {
                int value = this.soundVolumes.getOrDefault(item.id, 0).intValue();
                String label = "\uD83D\uDD0A " + item.name;
                int newValue = (int) Math.round(drawSlider(canvas, label, "", 0.0, 100.0, 1.0, value, value + "%"));
                // While any slider is held, saving waits.
                if (this.painter.isSliding(label)) {
                    sliding = true;
                }
                if (newValue != value) {
                    // A moved slider rebalances the others so they still add up to 100, and marks
                    // a pending save.
                    Map<String, Integer> updated = redistributePercentages(this.soundVolumes, ids, item.id, newValue, this.soundNames);
                    this.soundVolumes.clear();
                    this.soundVolumes.putAll(updated);
                    this.manualSaveAt = this.painter.now;
                }
            }
            int total = 0;
            for (Integer share : this.soundVolumes.values()) {
                total += share.intValue();
            }
            drawRow(canvas, "Total: " + total + "%", "Movés uno y los demás se acomodan solos (primero los que no tocaste): siempre suman 100. Se guarda solo; el que dejes en 0% no suena nunca.", 0);
            // Se guarda cuando se suelta la barrita y pasaron 600 ms del último cambio.
            long pendingSince = this.manualSaveAt;
            if (pendingSince > 0L && !sliding && this.painter.now - pendingSince > 600L) {
                this.manualSaveAt = 0L;
                this.soundStatus = "Guardando…";
                this.session.saveGoalSoundMode("manual", this.soundVolumes, error -> this.showSoundSaved(error));
            }
        }
        // The status is wrapped 16 px inside the section.
        if (!this.soundStatus.isEmpty()) {
            this.layoutY += 8;
            this.layoutY = drawWrappedText(canvas, this.soundStatus, this.fontRegular, COLOR_GOLD, this.contentX + 16, this.layoutY, this.contentWidth - 32) + 8;
        }
        endSection(canvas);
    }

    /**
     * Una fila con título y explicación; deja {@code buttonWidth} libre a la derecha para un
     * control. Devuelve la y de arriba y el alto de la fila.
     */
    private int[] drawRowWithLines(CanvasGraphics canvas, String title, String hint, int buttonWidth, boolean hoverable) {
        // Inside the drawer, rows with a control switch to the stacked layout, since the drawer is
        // too narrow for side-by-side.
        if (this.inDrawerPass && buttonWidth > 0) {
            return drawStackedRow(canvas, title, hint);
        }
        int textW = this.contentWidth - 36 - (buttonWidth > 0 ? buttonWidth + 18 : 0);
        List<String> lines = this.painter.wrapLines(canvas, this.fontRegular, hint, textW);
        // Each hint line is 17 px, plus 3. The row is at least 58 px and adds 44 px around the
        // text; 2 lines give a 81 px row with the text block 12 px from the top.
        int linesHeight = lines.isEmpty() ? 0 : lines.size() * 17 + 3;
        int blockHeight = linesHeight + 20;
        int rowHeight = Math.max(linesHeight + 44, 58);
        int top = this.layoutY;
        int textTop = top + (rowHeight - blockHeight) / 2;
        // The divider is skipped on a section's first row.
        if (top > this.sectionTop) {
            canvas.setColor(COLOR_LINE);
            canvas.fillRect(this.contentX + 1, top, this.contentWidth - 2, 1);
        }
        if (hoverable && this.painter.isHovered(this.contentX, top, this.contentWidth, rowHeight)) {
            canvas.setColor(COLOR_LINE);
            canvas.fillRoundRect(this.contentX + 5, top + 5, this.contentWidth - 10, rowHeight - 9, 14, 14);
        }
        canvas.setColor(COLOR_TEXT);
        this.painter.drawClipped(canvas, this.fontButton, title, this.contentX + 18, textTop + 15, textW);
        canvas.setColor(COLOR_MUTED);
        for (int i = 0; i < lines.size(); i++) {
            this.painter.drawString(canvas, this.fontRegular, lines.get(i), this.contentX + 18, textTop + 35 + i * 17);
        }
        this.layoutY += rowHeight;
        return new int[]{top, rowHeight};
    }

    private void loadAvatarFile(Path path) {
        try {
            // The type comes from the file extension only, ignoring case.
            String fileName = path.getFileName().toString().toLowerCase();
            String mimeType;
            if (fileName.endsWith(".png")) {
                mimeType = "image/png";
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (fileName.endsWith(".webp")) {
                mimeType = "image/webp";
            } else {
                mimeType = null;
            }
            if (mimeType == null) {
                this.photoStatus = "Tiene que ser una imagen PNG, JPEG o WebP.";
                return;
            }
            // Files over 3,200,000 bytes are refused before reading.
            if (Files.size(path) > 3200000L) {
                this.photoStatus = "La imagen pesa más de 3 MB.";
                return;
            }
            byte[] bytes = Files.readAllBytes(path);
            this.photoStatus = "Revisando la imagen…";
            // The upload result goes to setPhotoStatus.
            this.session.uploadAvatar(bytes, mimeType, error -> this.setPhotoStatus(error));
        } catch (Exception e) {
            this.photoStatus = "No se pudo leer ese archivo.";
        }
    }

    /** La fila del cajón: el título arriba y el botón debajo del texto. */
    private int[] drawStackedRow(CanvasGraphics canvas, String title, String hint) {
        int textW = this.contentWidth - 36;
        List<String> lines = this.painter.wrapLines(canvas, this.fontRegular, hint, textW);
        // Layout: title at +29, hint lines from +49, button below the text. 2 lines give a 129 px
        // row with the button at top+81.
        int linesHeight = lines.isEmpty() ? 0 : lines.size() * 17 + 3;
        int blockHeight = linesHeight + 20;
        int top = this.layoutY;
        int rowHeight = linesHeight + 92;
        if (top > this.sectionTop) {
            canvas.setColor(COLOR_LINE);
            canvas.fillRect(this.contentX + 1, top, this.contentWidth - 2, 1);
        }
        canvas.setColor(COLOR_TEXT);
        this.painter.drawClipped(canvas, this.fontButton, title, this.contentX + 18, top + 29, textW);
        canvas.setColor(COLOR_MUTED);
        for (int i = 0; i < lines.size(); i++) {
            this.painter.drawString(canvas, this.fontRegular, lines.get(i), this.contentX + 18, top + 49 + i * 17);
        }
        this.layoutY += rowHeight;
        return new int[]{top, rowHeight, top + 14 + blockHeight + 10};
    }

    private int drawCard(CanvasGraphics canvas, int x, int y, int width, int height, String title, String text) {
        // Two transparent black layers offset below the card draw its shadow.
        canvas.setColor(new Color(0, 0, 0, 34));
        canvas.fillRoundRect(x + 2, y + 8, width - 4, height, 26, 26);
        canvas.fillRoundRect(x + 6, y + 14, width - 12, height - 4, 26, 26);
        canvas.setColor(COLOR_BLUE_EDGE);
        canvas.fillRoundRect(x, y, width, height, 24, 24);
        canvas.setColor(COLOR_OUTLINE);
        canvas.drawRoundRect(x, y, width - 1, height - 1, 24, 24);
        canvas.setColor(COLOR_TEXT);
        int textX = x + 22;
        this.painter.drawString(canvas, this.fontTitle, title, textX, y + 40);
        // Returns where the text ended, plus 14 px, for the caller to place fields below.
        return drawWrappedText(canvas, text, this.fontRegular, COLOR_MUTED, textX, y + 52, width - 44) + 14;
    }

    private boolean drawActionButton(CanvasGraphics canvas, String title, String hint, String label) {
        // Same width rule as drawButtonRow: text plus 32, plus 22 for an icon.
        int buttonW = this.painter.textWidth(canvas, this.fontLabel, label) + 32 + (ToolbarIcons.idForLabel(label) >= 0 ? 22 : 0);
        int[] rowBounds = drawRow(canvas, title, hint, buttonW);
        return drawButton(canvas, this.contentX + this.contentWidth - 18 - buttonW, (rowBounds[1] - 34) / 2 + rowBounds[0], buttonW, 34, label, false, true, label);
    }

    private void drawShopTab(CanvasGraphics canvas) {
        // Guests get a login button that switches tabs in place, and a button that opens the shop
        // in the browser.
        if (!this.session.isLoggedIn()) {
            drawSectionHeader(canvas, "Tienda", "Entrá con tu cuenta para ver tus monedas y lo que tenés puesto.");
            if (drawButton(canvas, this.contentX, this.layoutY, this.contentWidth, 38, "Entrar con mi cuenta", true, true, "Entrar con mi cuenta")) {
                this.tabIndex = TAB_ACCOUNT;
                this.scrollOffset = 0;
            }
            if (drawButton(canvas, this.contentX, this.layoutY += 46, this.contentWidth, 38, "Mirar la tienda", false, true, "Mirar la tienda")) {
                this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/tienda/");
            }
            this.layoutY += 52;
            return;
        }
        MotorWebClient.Inventory shop = this.session.inventory;
        // Without shop data the header shows loading or an error, and a refetch starts once none
        // is running and the last is over 5 s old.
        if (shop == null) {
            drawSectionHeader(canvas, "Tienda", this.session.shopLoading ? "Buscando tus cosas…" : "No se pudieron traer tus cosas. Probá de nuevo en un rato.");
            if (!this.session.shopLoading && System.currentTimeMillis() - this.session.shopFetchedAt > 5000L) {
                this.session.fetchShop();
            }
            return;
        }
        drawSectionHeader(canvas, "Tienda", "Tus monedas y lo que llevás puesto en las salas. Lo cambiás acá y vale desde el próximo gol o partido.");
        drawBadge(canvas);
        int top = this.layoutY;
        LobbyScreen.drawImageScaled(canvas, this.coinImage, this.contentX + 16, top + 14, 46);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawString(canvas, this.fontHuge, MotorWebClient.formatCoins(shop.coins), this.contentX + 76, top + 40);
        canvas.setColor(COLOR_MUTED);
        this.painter.drawString(canvas, this.fontCaption, "ÑANDUCOINS", this.contentX + 76, top + 58);
        // The coin row is 74 px tall, with the balance as its label.
        this.painter.label("saldo:" + MotorWebClient.formatCoins(shop.coins), this.contentX, top, this.contentWidth, 74);
        int openW = this.painter.textWidth(canvas, this.fontLabel, "Abrir la tienda") + 28;
        if (drawButton(canvas, this.contentX + this.contentWidth - 16 - openW, top + 19, openW, 36, "Abrir la tienda", true, true, "Abrir la tienda")) {
            this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/tienda/");
        }
        this.layoutY += 74;
        endSection(canvas);
        drawSectionTitle(canvas, "Lo que tenés puesto");
        // One icon per slot, used by index; the array must have at least as many entries as there
        // are slots.
        String[] icons = {"\uD83D\uDC55", "\uD83C\uDF89", "\uD83D\uDC5F", "\uD83E\uDD45", "\uD83D\uDD0A", "\u26BD", "\u23F1\uFE0F", "\uD83C\uDFDF\uFE0F", "\uD83D\uDFE9"};
        for (int slot = 0; slot < MotorWebClient.SLOTS.length; slot++) {
            MotorWebClient.InventorySlot inventory = shop.slots[slot];
            String title = icons[slot] + " " + MotorWebClient.SLOTS[slot][1];
            // A slot with no data gets an error row instead of a dropdown.
            if (inventory == null) {
                drawRow(canvas, title, "No se pudo traer. Probá de nuevo en un rato.", 0);
                continue;
            }
            MotorWebClient.SlotItem equipped = null;
            for (MotorWebClient.SlotItem item : inventory.items) {
                if (item.id.equals(inventory.equippedId)) {
                    equipped = item;
                }
            }
            boolean scoreboard = "marcador".equals(MotorWebClient.SLOTS[slot][0]);
            // Priority for the hint: a random mode, then the equipped item, then the scoreboard's
            // default, then whether any item is owned.
            String hint = inventory.mode != null ? "Puesto: al azar entre los tuyos (se cambia en Mi cuenta)"
                    : equipped != null ? "Puesto: " + equipped.name
                    : scoreboard ? "Puesto: " + MotorWebClient.SLOTS[slot][6]
                    : inventory.items.isEmpty() ? "Todavía no compraste ninguno" : "No tenés nada puesto";
            List<MotorWebClient.SlotItem> choosable = new ArrayList<>();
            for (MotorWebClient.SlotItem item : inventory.items) {
                if (item.equippable) {
                    choosable.add(item);
                }
            }
            // Option 0 is the slot's default text; the other options are the equippable items,
            // with a count when more than one is owned.
            String[] labels = new String[choosable.size() + 1];
            labels[0] = MotorWebClient.SLOTS[slot][6];
            int current = 0;
            for (int k = 0; k < choosable.size(); k++) {
                MotorWebClient.SlotItem item = choosable.get(k);
                labels[k + 1] = item.name + (item.count > 1 ? " ×" + item.count : "");
                // An item counts as selected only when no random mode is set, so random slots show
                // option 0.
                if (inventory.mode == null && item.id.equals(inventory.equippedId)) {
                    current = k + 1;
                }
            }
            // The dropdown is disabled when nothing can be equipped.
            int chosen = drawChoice(canvas, title, hint, labels, current, !choosable.isEmpty());
            if (chosen != current) {
                // Option 0 sends a null id, which clears the slot.
                MotorWebClient.SlotItem chosenItem = chosen == 0 ? null : choosable.get(chosen - 1);
                this.itemStatus = "Guardando…";
                int slotIndex = slot;
                this.session.equipItem(slot, chosenItem == null ? null : chosenItem.id, error -> this.setItemStatus(chosenItem, slotIndex, error));
            }
        }
        endSection(canvas);
        this.layoutY -= 8;
        if (!this.itemStatus.isEmpty()) {
            this.layoutY = drawWrappedText(canvas, this.itemStatus, this.fontRegular, COLOR_GOLD, this.contentX + 2, this.layoutY, this.contentWidth - 4) + 8;
            // The label is placed 24 px above the pen, over the message just drawn.
            this.painter.label("aviso:" + this.itemStatus, this.contentX, this.layoutY - 24, this.contentWidth, 20);
        }
        drawNote(canvas, "Acá elegís entre lo que ya es tuyo. Para comprar, vender o cambiar con otros jugadores: Abrir la tienda, que la abre en tu navegador.");
    }

    /** El título grande de la pestaña, con sombra, y su subtítulo. */
    private void drawSectionHeader(CanvasGraphics canvas, String title, String subtitle) {
        TextFont headerFont = this.painter.font(4, 30.0);
        // The title is drawn twice: once in dark offset 2 px as a shadow, then in white.
        canvas.setColor(new Color(0, 0, 0, 110));
        this.painter.drawString(canvas, headerFont, Translator.translate(title).toUpperCase(), this.contentX + 2, this.layoutY + 32);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawString(canvas, headerFont, Translator.translate(title).toUpperCase(), this.contentX, this.layoutY + 30);
        // Moves 46 px down for the title, then below the subtitle when there is one.
        int top = this.layoutY += 46;
        if (subtitle != null) {
            this.layoutY = drawWrappedText(canvas, subtitle, this.fontMedium, COLOR_MUTED, this.contentX, top, this.contentWidth) + 18;
        }
    }

    private void drawSectionTitle(CanvasGraphics canvas, String sectionTitle) {
        // A small accented title, then the section background through drawBadge.
        canvas.setColor(COLOR_ACCENT);
        this.painter.drawString(canvas, this.painter.font(4, 11.5), Translator.translate(sectionTitle).toUpperCase(), this.contentX + 2, this.layoutY + 11);
        this.layoutY += 22;
        drawBadge(canvas);
    }

    private void drawGuestNote(CanvasGraphics canvas, String text) {
        // The drawer has no room for a section header, so it just wraps the text.
        if (this.inDrawerPass) {
            this.layoutY = drawWrappedText(canvas, text, this.fontRegular, COLOR_MUTED, this.contentX + 2, this.layoutY, this.contentWidth - 4) + 16;
            return;
        }
        drawSectionHeader(canvas, "Amigos", text);
    }

    /** Una fila con interruptor; tocar cualquier parte de la fila lo cambia. */
    private boolean drawSwitch(CanvasGraphics canvas, String title, String hint, boolean value) {
        // Row reserves 44 px for the switch and allows the hover highlight.
        int[] rowBounds = drawRowWithLines(canvas, title, hint, 44, true);
        int switchX = this.contentX + this.contentWidth - 62;
        int switchY = rowBounds[0] + (rowBounds[1] - 24) / 2;

        canvas.setColor(value ? COLOR_ACCENT : COLOR_OUTLINE_SOFT);
        canvas.fillRoundRect(switchX, switchY, 44, 24, 24, 24);

        canvas.setColor(value ? Color.WHITE : COLOR_SOFT);
        // The knob sits at the right when on and at the left when off.
        canvas.fillOval((value ? 23 : 3) + switchX, switchY + 3, 18, 18);

        this.painter.label(title, switchX, switchY, 44, 24);

        // A click anywhere on the row flips it.
        if (this.painter.clicked(this.contentX, rowBounds[0], this.contentWidth, rowBounds[1])) {
            return !value;
        }
        return value;
    }

    private static List<String> allCountryCodes() {
        // Built once: every ISO code in lower case, sorted by accent-free Spanish name.
        if (countryNameCache == null) {
            List<String> codes = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                codes.add(code.toLowerCase());
            }
            codes.sort((first, second) -> normalizeForSearch(countryName(first)).compareTo(normalizeForSearch(countryName(second))));
            countryNameCache = codes;
        }
        return countryNameCache;
    }

    private void submitLanLogin() {
        String name = getFieldBuilder("p-nombre").toString().trim();
        // Needs at least two code points; "Ñ" alone is one and is refused.
        if (name.codePointCount(0, name.length()) < 2) {
            this.guestNameStatus = "Poné un nombre de dos letras o más";
            return;
        }
        this.guestNameStatus = "";
        // LAN mode sets the entry mode and the nick without any name check.
        this.session.setEntryMode("lan", name);
        this.actions.setNick(name, false);
    }

    private void openLinkAccount(String service) {
        // The callback opens the returned URL, or shows the error.
        this.accountStatus = "Abriendo tu navegador…";
        this.session.linkAccount(service, result -> this.openBrowserLogin(result));
    }

    private void submitGuestName() {
        String name = getFieldBuilder("p-nombre").toString().trim();
        // Same two-code-point rule as LAN.
        if (name.codePointCount(0, name.length()) < 2) {
            this.guestNameStatus = "Poné un nombre de dos letras o más";
            return;
        }
        // A second submit while a check runs is ignored.
        if (this.guestNameChecking) {
            return;
        }
        this.guestNameChecking = true;
        this.guestNameStatus = "";
        // The result goes to onGuestNameResult with the name as typed now.
        this.session.checkNameTaken(name, taken -> this.onGuestNameResult(name, taken));
    }

    private void drawFlagSection(CanvasGraphics canvas, MotorWebClient.Profile profile) {
        MenuActions menuActions = this.actions;
        String fromActions = menuActions == null ? null : menuActions.getDetectedCountry();
        // The detected country comes from actions first, and from the profile only when actions
        // gives none.
        String detected = fromActions == null && profile != null ? profile.detectedCountry : fromActions;
        String assigned = profile == null ? null : profile.assignedFlag;
        String userChoice = profile != null ? profile.chosenFlag : null;
        // Without a profile the user's choice is the saved local flag, and an empty one counts as
        // none.
        if (userChoice == null && profile == null) {
            userChoice = savedFlagCode();
            if (userChoice.isEmpty()) {
                userChoice = null;
            }
        }
        // An assigned flag wins, then the user's choice, then the detected country.
        String shown = assigned != null ? assigned : (userChoice != null ? userChoice : detected);

        drawSectionTitle(canvas, "Tu bandera");
        int left = this.contentX;
        int maxW = this.contentWidth - 36;
        int top = this.layoutY;
        int flagX = left + 18;
        int flagY = top + 16;
        // With nothing known the code "xx" is drawn, which drawFlag shows as a code box when it
        // has no flag.
        drawFlag(canvas, shown == null ? "xx" : shown, flagX, flagY, 3.0);

        int innerX = left + 82;
        int maxInner = maxW - (innerX - flagX);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawString(canvas, this.fontTitle, shown == null ? "Todavía no se sabe" : countryName(shown), innerX, top + 32);
        this.painter.label("bandera:" + (shown == null ? "nada" : shown), flagX, flagY, maxW, 34);

        String msg;
        if (assigned != null) {
            String assignedBy = profile.assignedBy;
            msg = "Te la asignó " + (assignedBy == null ? "un OWNER" : assignedBy) + " para las Selecciones: mientras la tengas asignada, esa es la que se ve.";
        } else {
            msg = userChoice != null ? "La elegiste vos." : "Es la de donde te conectás.";
        }
        int textEnd = drawWrappedText(canvas, msg, this.fontRegular, COLOR_MUTED, innerX, top + 40, maxInner);

        canvas.setColor(COLOR_DIM);
        int detectedY = textEnd + 14;
        int labelEnd = this.painter.drawString(canvas, this.fontRegular, "Detectada: ", innerX, detectedY);
        int nameX = labelEnd + 2;
        // The detected country's name moves 22 px right when its small flag is drawn.
        if (detected != null) {
            drawFlag(canvas, detected, nameX, textEnd + 4, 1.0);
            nameX = labelEnd + 24;
        }
        canvas.setColor(COLOR_MUTED);
        this.painter.drawString(canvas, this.fontRegular, detected == null ? "todavía no se sabe" : countryName(detected) + " (se detecta cada vez que abrís el programa)", nameX, detectedY);
        this.painter.label("detectada:" + (detected == null ? "nada" : detected), innerX, textEnd, maxInner, 18);

        top += 50;
        // Buttons go below the message and the detected line, but at least 50 px under the section
        // top.
        int blockEnd = Math.max(top, textEnd + 22);
        int buttonY = blockEnd + 10;
        // The same button opens and closes the picker; opening focuses the search field and
        // closing releases it.
        if (drawButton(canvas, flagX, buttonY, 190, 34, this.flagPickerOpen ? "Cerrar la lista" : "Cambiar la bandera", false, true, "Cambiar la bandera")) {
            boolean wasOpen = this.flagPickerOpen;
            this.flagPickerOpen = !wasOpen;
            if (!wasOpen) {
                this.focusedField = "bandera";
            } else if ("bandera".equals(this.focusedField)) {
                this.focusedField = null;
            }
        }
        // Going back to the detected country is offered only when the user chose one.
        if (userChoice != null && drawButton(canvas, left + 218, buttonY, 190, 34, "Usar la detectada", false, true, "Usar la detectada")) {
            setFlag(null);
        }

        int fieldY = this.layoutY = blockEnd + 56;
        if (this.flagPickerOpen) {
            // Enter in the search field picks the country only when exactly one matches.
            String query = normalizeForSearch(drawTextField(canvas, flagX, fieldY, maxW, "bandera", "Buscá un país…", false, 30, () -> this.pickSingleCountry()).trim());
            this.layoutY += 50;
            List<String> searchResults = query.isEmpty() ? Arrays.asList(flagCountryCodes) : searchCountries(query);
            int cols;
            // 4 columns from 640 px, 3 from 420 px, otherwise 2; at most 5 rows. Example: 500 px
            // gives 3 columns 161 wide and up to 15 countries.
            if (maxW >= 640) {
                cols = 4;
            } else {
                cols = maxW >= 420 ? 3 : 2;
            }
            int cellW = (maxW - (cols - 1) * 8) / cols;
            int limit = Math.min(searchResults.size(), cols * 5);
            for (int i = 0; i < limit; i++) {
                String code = searchResults.get(i);
                if (drawCountryRow(canvas, flagX + i % cols * (cellW + 8), this.layoutY + i / cols * 40, cellW, code, code.equals(shown))) {
                    // Picking the detected country stores no choice, unless a flag is assigned.
                    setFlag(code.equals(detected) && assigned == null ? null : code);
                }
            }
            // The pen moves one 40 px row for each row used, rounded up.
            this.layoutY += (limit + cols - 1) / cols * 40;
            if (searchResults.isEmpty()) {
                this.layoutY = drawWrappedText(canvas, "No hay ningún país con ese nombre.", this.fontRegular, COLOR_MUTED, flagX, this.layoutY, maxW);
            } else if (searchResults.size() > limit) {
                this.layoutY = drawWrappedText(canvas, "Hay " + searchResults.size() + ": escribí más para achicar la lista.", this.fontRegular, COLOR_DIM, flagX, this.layoutY, maxW);
            }
            this.layoutY += 6;
        }
        if (!this.flagStatus.isEmpty()) {
            this.painter.label("aviso de bandera:" + this.flagStatus, flagX, this.layoutY, maxW, 18);
            this.layoutY = drawWrappedText(canvas, this.flagStatus, this.fontRegular, COLOR_GOLD, flagX, this.layoutY, maxW);
        }
        this.layoutY = drawWrappedText(canvas,
                profile == null
                        ? "Sin cuenta se guarda en esta computadora. Con tu cuenta, la ven también en el ranking y en las salas de ÑandutíHax."
                        : "La ven en las salas, en el ranking y en la web. Para las Selecciones cuenta la detectada.",
                this.fontRegular, COLOR_DIM, flagX, this.layoutY + 4, maxW) + 10;
        endSection(canvas);
    }

    private void submitFriendRequest() {
        // Uses getFieldText, which does not create a builder, and only sends a non-blank name.
        String name = getFieldText("amigo").trim();
        if (!name.isEmpty()) {
            this.session.sendFriendRequest(name);
            getFieldBuilder("amigo").setLength(0);
        }
    }

    private void submitAccountLogin() {
        // The account tab form reports to accountStatus.
        submitLogin("nick", "clave", false);
    }

    private void onSecondLoginResult(String error) {
        // Success clears the status and the password; an error keeps the typed password.
        this.player2LoggingIn = false;
        this.player2Status = error == null ? "" : error;
        if (error == null) {
            getFieldBuilder("j2-clave").setLength(0);
        }
    }

    private void submitSecondLogin() {
        // Same rules as submitLogin: nick trimmed, password as typed, and no second request while
        // one runs.
        String nick = getFieldBuilder("j2-nick").toString().trim();
        String password = getFieldBuilder("j2-clave").toString();
        if (!nick.isEmpty() && !password.isEmpty()) {
            if (this.player2LoggingIn) {
                return;
            }
            this.player2LoggingIn = true;
            this.player2Status = "Entrando…";
            this.session.loginSecondPlayer(nick, password, error -> this.onSecondLoginResult(error));
            return;
        }
        this.player2Status = "Poné su nombre y su contraseña";
    }

    private void setFlagMessage(String success, String error) {
        // The error wins when present; otherwise the given success text is shown.
        this.flagStatus = error != null ? error : success;
    }

    private void onLoginResult(boolean fromPanel, String passwordField, String error) {
        // The guard is released first, so a new attempt is possible even after an error.
        this.mainLoggingIn = false;
        if (error != null) {
            if (fromPanel) {
                this.mainLoginStatus = error;
                return;
            }
            this.accountStatus = error;
            return;
        }
        // On success the password is cleared, both statuses are reset, the entry mode and nick
        // become the account name, and the profile is fetched.
        getFieldBuilder(passwordField).setLength(0);
        this.mainLoginStatus = "";
        this.accountStatus = "";
        String nick = this.session.accountName();
        this.session.setEntryMode("cuenta", nick);
        this.actions.setNick(nick, true);
        this.session.fetchProfile();
    }

    private void onGuestNameResult(String name, Boolean taken) {
        // The guard is released first.
        this.guestNameChecking = false;
        // Taken names stay on the entry screen with a message; free ones (or no answer) enter as guest.
        if (Boolean.TRUE.equals(taken)) {
            this.guestNameStatus = "Ese nombre tiene cuenta. Si es tuyo, entrá con tu contraseña; si no, elegí otro.";
            return;
        }
        this.session.setEntryMode("invitado", name);
        this.actions.setNick(name, false);
    }

    private void pickSingleCountry() {
        // Normalizes the typed text like the picker and only acts when exactly one country
        // matches.
        List<String> countries = searchCountries(normalizeForSearch(getFieldBuilder("bandera").toString().trim()));
        if (countries.size() == 1) {
            setFlag(countries.get(0));
        }
    }

    private boolean isStadiumLocked(StadiumRenderer.TeamInfo team) {
        // Locked means the crowd for that team is not available.
        return !this.actions.isCrowdAvailable(team.id);
    }

    private void loadAvatarImage(String imageUrl) {
        try {
            // The download, decode and thumbnail happen on the loader thread.
            BitmapImage decoded = ImageScaler.readOrientedImage(this.session.download(imageUrl));
            BitmapImage avatar = decoded == null ? null : ImageScaler.makeThumbnail(decoded);
            // Kept only if no newer URL was requested meanwhile.
            if (imageUrl.equals(this.ownAvatarKey)) {
                this.ownAvatar = avatar;
            }
        } catch (Throwable ignored) {
            // Sin foto: queda el lugar vacío.
        }
    }

    void openNewsAt(int newsId) {
        // The target is set after openTab, so its scroll reset does not cancel it; drawNewsTab
        // uses it when it reaches that item.
        openTab(TAB_NEWS);
        this.scrollTargetId = newsId;
    }

    /** La bandera elegida sin cuenta, o vacío si no hay un código de dos letras guardado. */
    String savedFlagCode() {
        String flagCode = this.settingsStore.getString("nh_bandera", "").trim().toLowerCase();
        // Only exactly two letters are accepted after trimming and lower-casing.
        if (flagCode.matches("[a-z]{2}")) {
            return flagCode;
        }
        return "";
    }

    void appendTypedChar(char typed) {
        String field = this.focusedField;
        if (field != null) {
            StringBuilder sb = getFieldBuilder(field);
            // The limit counts chars, not code points, and defaults to 60 for a field never drawn.
            Integer maxLength = this.fieldMaxLengths.get(this.focusedField);
            if (sb.length() < (maxLength == null ? 60 : maxLength.intValue())) {
                sb.append(typed);
            }
        }
    }

    void closeMenu() {
        this.menuOpen = false;
        // Clearing focus stops typed keys from reaching a hidden field.
        this.focusedField = null;
        this.painter.closePopup();
    }

    void startOverlayClose() {
        // Does nothing when the drawer is hidden or already closing; otherwise the timer restarts
        // so the progress counts down.
        if (this.overlayVisible && !this.overlayClosing) {
            this.overlayClosing = true;
            this.overlayStartMillis = System.currentTimeMillis();
            this.focusedField = null;
            this.painter.closePopup();
        }
    }

    void logOut() {
        // After logging out the avatar and its key are cleared, so the next account loads its own
        // photo.
        this.session.logout();
        this.session.clearSession();
        this.accountStatus = "";
        this.ownAvatar = null;
        this.ownAvatarKey = null;
    }

    void paintMenu(CanvasGraphics canvas, int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight) {
        // Fonts are fetched again on every paint; inMenu is reset in finally even if drawing
        // throws.
        Scene.prepare(canvas);
        canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        loadFonts();
        this.painter.inMenu = true;
        try {
            drawMenuFrame(canvas, surfaceX, surfaceY, surfaceWidth, surfaceHeight);
        } finally {
            this.painter.inMenu = false;
        }
    }

    void paintOverlay(CanvasGraphics canvas, int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight) {
        if (!this.overlayVisible) {
            return;
        }
        double progress = overlayProgress();
        // Once the close animation reaches 0 the drawer is hidden and nothing is drawn.
        if (this.overlayClosing && progress <= 0.0) {
            this.overlayVisible = false;
            this.overlayClosing = false;
            return;
        }
        // While the drawer shows, each frame reports the presence value "inicio" when logged in.
        if (this.session.isLoggedIn()) {
            this.session.setPresence("inicio");
        }
        Scene.prepare(canvas);
        loadFonts();
        this.painter.inMenu = true;
        try {
            drawFriendsDrawer(canvas, surfaceX, surfaceY, surfaceWidth, surfaceHeight, progress);
        } finally {
            this.painter.inMenu = false;
        }
    }

    /** La pantalla de iniciar sesión; devuelve si se pidió volver. */
    MenuChoice paintLoginScreen(CanvasGraphics canvas, int width, int height) {
        Scene.prepare(canvas);
        loadFonts();
        this.fieldOrder.clear();
        this.fieldActions.clear();
        this.painter.label("ingreso", 0, 0, width, height);
        int cardW = Math.min(400, width - 32);
        // The card grows from 272 to 314 px while a status is shown.
        int cardH = this.mainLoginStatus.isEmpty() ? 272 : 314;
        int cardX = (width - cardW) / 2;
        // The card is centred for a 496 px tall block but never starts above 140 px.
        int cardY = Math.max(140, (height - 496) / 2 + 126);
        LobbyScreen.drawImageScaled(canvas, this.logoImage, width / 2 - 28, cardY - 126, 56);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawCentered(canvas, this.fontHuge, "ÑandutíHax", 0, width, cardY - 38);
        canvas.setColor(COLOR_MUTED);
        this.painter.drawCentered(canvas, this.fontMedium, "Entrá con tu cuenta de portal.example", 0, width, cardY - 16);
        int textEnd = drawCard(canvas, cardX, cardY, cardW, cardH, "Iniciar sesión", "La sesión dura tres días y en las salas entrás sin escribir la clave.");
        Runnable submit = () -> this.submitLoginPanel();
        int fieldX = cardX + 22;
        int fieldW = cardW - 44;
        // Fields start under the card text, but at least 100 px below the card's top.
        int fieldY = Math.max(textEnd, cardY + 100);
        drawTextField(canvas, fieldX, fieldY, fieldW, "p-nick", "Tu nombre", false, 25, submit);
        drawTextField(canvas, fieldX, fieldY + 48, fieldW, "p-clave", "Tu contraseña", true, 60, submit);
        if (drawButton(canvas, fieldX, fieldY + 100, fieldW, 40, this.mainLoggingIn ? "Entrando…" : "Entrar", true, !this.mainLoggingIn, "Entrar")) {
            submit.run();
        }
        if (!this.mainLoginStatus.isEmpty()) {
            int statusY = fieldY + 150;
            this.painter.label("aviso:" + this.mainLoginStatus, fieldX, statusY, fieldW, 18);
            drawWrappedText(canvas, this.mainLoginStatus, this.fontRegular, COLOR_GOLD, fieldX, statusY, fieldW);
        }
        int buttonsY = cardH + cardY + 18;
        int halfW = (cardW - 12) / 2;
        MenuChoice choice = MenuChoice.NADA;
        if (drawButton(canvas, cardX, buttonsY, halfW, 38, "Volver", false, true, "Volver")) {
            choice = MenuChoice.VOLVER;
        }
        if (drawButton(canvas, cardX + halfW + 12, buttonsY, cardW - halfW - 12, 38, "Crear una cuenta", false, true, "Crear una cuenta")) {
            this.actions.openUrl(MotorWebClient.siteUrl() + "/frm/registro/");
        }
        // Focus stays on a "p-" field the user chose; otherwise it returns to the nick field every
        // frame.
        String focused = this.focusedField;
        if (focused != null && focused.startsWith("p-")) {
            return choice;
        }
        this.focusedField = "p-nick";
        return choice;
    }

    /** La pantalla de entrada: con cuenta o sin cuenta, lado a lado si entra. */
    void paintEntryScreen(CanvasGraphics canvas, int width, int height) {
        Scene.prepare(canvas);
        loadFonts();
        this.fieldOrder.clear();
        this.fieldActions.clear();
        this.painter.drawBackground(canvas, 0, 0, width, height);
        this.painter.label("puerta", 0, 0, width, height);
        // From 820 px wide the two cards sit side by side; below that they stack, each up to 430
        // px wide.
        boolean wide = width >= 820;
        int available;
        int maxCardW;
        if (wide) {
            available = (width - 64) / 2;
            maxCardW = 392;
        } else {
            available = width - 32;
            maxCardW = 430;
        }
        int cardW = Math.min(maxCardW, available);
        int totalH = wide ? 360 : 736;
        int cardX = (width - (wide ? cardW * 2 + 20 : cardW)) / 2;
        // The cards are centred vertically but never start above 140 px.
        int cardY = Math.max(140, (height - totalH - 126) / 2 + 116);
        LobbyScreen.drawImageScaled(canvas, this.logoImage, width / 2 - 28, cardY - 126, 56);
        canvas.setColor(COLOR_TEXT);
        this.painter.drawCentered(canvas, this.fontHuge, "ÑandutíHax", 0, width, cardY - 38);
        canvas.setColor(COLOR_MUTED);
        this.painter.drawCentered(canvas, this.fontMedium, "Elegí cómo querés entrar a jugar", 0, width, cardY - 16);
        int textEnd = drawCard(canvas, cardX, cardY, cardW, 360, "Entrar con tu cuenta", "La de portal.example. La sesión dura tres días y en las salas entrás sin escribir la clave.");
        Runnable submit = () -> this.submitEntryPanel();
        int fieldX = cardX + 22;
        int fieldW = cardW - 44;
        int fieldY = Math.max(textEnd, cardY + 112);
        drawTextField(canvas, fieldX, fieldY, fieldW, "p-nick", "Tu nombre", false, 25, submit);
        drawTextField(canvas, fieldX, fieldY + 48, fieldW, "p-clave", "Tu contraseña", true, 60, submit);
        if (drawButton(canvas, fieldX, fieldY + 100, fieldW, 40, this.mainLoggingIn ? "Entrando…" : "Entrar", true, !this.mainLoggingIn, "Entrar")) {
            submit.run();
        }
        if (!this.mainLoginStatus.isEmpty()) {
            int statusY = fieldY + 150;
            this.painter.label("aviso:" + this.mainLoginStatus, fieldX, statusY, fieldW, 18);
            drawWrappedText(canvas, this.mainLoginStatus, this.fontRegular, COLOR_GOLD, fieldX, statusY, fieldW);
        }
        int guestCardX = wide ? cardX + cardW + 20 : cardX;
        int guestCardY;
        if (wide) {
            guestCardY = cardY;
        } else {
            // In the stacked layout the guest card starts 376 px below the login card.
            guestCardY = cardY + 376;
        }
        drawCard(canvas, guestCardX, guestCardY, cardW, 360, "Jugar sin cuenta", "Con el nombre que quieras. Jugás igual, pero no sumás puntaje ni monedas.");
        Runnable submitGuest = () -> this.submitGuestName();
        int guestFieldX = guestCardX + 22;
        // The guest field sits at the same offset in its card as the login field.
        int guestFieldY = guestCardY + (fieldY - cardY);
        drawTextField(canvas, guestFieldX, guestFieldY, fieldW, "p-nombre", "Tu nombre en la sala", false, 25, submitGuest);
        drawWrappedText(canvas, "Si ese nombre tiene cuenta, la sala te va a pedir la clave: entrá con ella o elegí otro.", this.fontRegular, COLOR_DIM, guestCardX + 24, guestFieldY + 50, cardW - 48);
        if (drawButton(canvas, guestFieldX, guestFieldY + 100, fieldW, 40, this.guestNameChecking ? "Mirando el nombre…" : "Jugar", false, !this.guestNameChecking, "Jugar")) {
            submitGuest.run();
        }
        // LAN entry is disabled while a name check runs.
        if (drawButton(canvas, guestFieldX, guestFieldY + 148, fieldW, 40, "Sin internet (LAN)", false, !this.guestNameChecking, "Sin internet (LAN)")) {
            submitLanLogin();
        }
        if (!this.guestNameStatus.isEmpty()) {
            int statusY = guestFieldY + 196;
            this.painter.label("aviso:" + this.guestNameStatus, guestFieldX, statusY, fieldW, 18);
            drawWrappedText(canvas, this.guestNameStatus, this.fontRegular, COLOR_GOLD, guestFieldX, statusY, fieldW);
        }
        // Focus goes to the nick field only when nothing is focused.
        if (this.focusedField == null) {
            this.focusedField = "p-nick";
        }
    }

    void resetEntryFields(String guestName) {
        this.mainLoginStatus = "";
        this.guestNameStatus = "";
        // Clears the password and statuses; a given guest name replaces the guest field.
        getFieldBuilder("p-clave").setLength(0);
        if (guestName != null) {
            getFieldBuilder("p-nombre").setLength(0);
            getFieldBuilder("p-nombre").append(guestName);
        }
        this.focusedField = "p-nick";
    }

    String getFieldText(String id) {
        // Unlike getFieldBuilder this never creates an entry; unknown ids give "".
        StringBuilder sb = this.fieldTexts.get(id);
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }

    /** Una tecla especial (Esc, borrar, Tab, Enter); devuelve true si Esc debe cerrar el menú. */
    boolean handleKey(int keyCode) {
        // Esc first closes an open popup, then drops focus, and only then asks for the menu to
        // close.
        if (keyCode == 27) {
            if (this.painter.closePopup()) {
                return false;
            }
            if (this.focusedField != null) {
                this.focusedField = null;
                return false;
            }
            return true;
        }
        String field = this.focusedField;
        if (field == null) {
            return false;
        }
        // Backspace removes the last code point, so a surrogate pair goes as one.
        if (keyCode == 8) {
            StringBuilder sb = getFieldBuilder(field);
            if (sb.length() > 0) {
                sb.setLength(sb.offsetByCodePoints(sb.length(), -1));
            }
        } else if (keyCode == 9 && !this.fieldOrder.isEmpty()) {
            int index = this.fieldOrder.indexOf(this.focusedField);
            this.focusedField = this.fieldOrder.get((index + 1) % this.fieldOrder.size());
        } else if (keyCode == 10) {
            Runnable action = this.fieldActions.get(this.focusedField);
            if (action != null) {
                action.run();
            }
        }
        return false;
    }

    BitmapImage ownAvatarThumbnail() {
        // Null while no avatar is loaded.
        BitmapImage avatar = this.ownAvatar;
        if (avatar == null) {
            return null;
        }
        return ImageScaler.getCachedScale(avatar, 72);
    }

    BitmapImage currentOwnAvatar() {
        MotorWebClient.Profile profile = this.session.profile;
        // Starts a load when needed and returns whatever is loaded so far, which may be null.
        if (profile != null && profile.avatarPath != null && this.session.online) {
            loadOwnAvatar(MotorWebClient.siteUrl() + profile.avatarPath);
            return this.ownAvatar;
        }
        return null;
    }

    void openTab(int tab) {
        this.menuOpen = true;
        // An out-of-range tab keeps the current one, but scroll, focus and data are still reset.
        if (tab >= 0 && tab < tabTitles.length) {
            this.tabIndex = tab;
        }
        this.scrollOffset = 0;
        this.focusedField = null;
        refreshTabData();
    }

    void openOverlay() {
        // Only when hidden or closing: a reopen during closing restarts the open animation from 0.
        if (!this.overlayVisible || this.overlayClosing) {
            this.overlayVisible = true;
            this.overlayClosing = false;
            this.overlayStartMillis = System.currentTimeMillis();
            this.drawerScroll = 0;
            this.focusedField = null;
            if (this.session.isLoggedIn()) {
                this.session.setPresence("inicio");
            }
        }
    }

    /** Lo que el menú le pide al resto del programa. */
    interface MenuActions {

        /**
         * No-op by default.
         */
        default void setCrowd(String stadiumId) {
        }

        default void openPlayer2Keys() {
        }

        /**
         * Called after the menu has logged out.
         */
        void onLoggedOut();

        void joinRoom(String roomLink);

        /**
         * How many monitor refreshes pass per drawn frame; above 1 the performance tab shows a
         * note.
         */
        int frameInterval();

        /**
         * No pads by default.
         */
        default String[] gamepadNames() {
            return new String[0];
        }

        default void setUiScale(double scale) {
        }

        /** Abre algo en el navegador. */
        void openUrl(String url);

        void setCameraZoom(int zoom);

        boolean isInGame();

        /**
         * Null by default; drawFlagSection then uses the profile's country.
         */
        default String getDetectedCountry() {
            return null;
        }

        /**
         * Scale 1.0 by default.
         */
        default double getUiScale() {
            return 1.0;
        }

        /**
         * The monitor refresh rate shown in the performance notes.
         */
        int hz();

        boolean isInRoom();

        void saveSettings();

        String currentRoomKey();

        default void arrangeControls() {
        }

        boolean isSoundOn();

        void setNick(String name, boolean withAccount);

        default void setPitch(String pitchId) {
        }

        /**
         * True by default, so every pitch is unlocked unless overridden.
         */
        default boolean isFieldAvailable(String pitchId) {
            return true;
        }

        void pickImage(Consumer<Path> callback);

        default void openRooms() {
        }

        int getCameraZoom();

        default void resetControlLayout() {
        }

        /**
         * True by default, so every stadium is unlocked unless overridden.
         */
        default boolean isCrowdAvailable(String stadiumId) {
            return true;
        }

        void setAutoJoin(boolean autoJoin);

        void openKeyBindings();

        default String getGamepadName() {
            return null;
        }

        default void startGame() {
        }

        /**
         * Null by default, which shows no price on a locked card.
         */
        default Double getStadiumPrice(String stadiumId) {
            return null;
        }
    }

    /**
     * NADA when nothing was chosen, VOLVER when the back button was pressed on the login screen.
     */
    enum MenuChoice {
        NADA,
        VOLVER
    }
}
