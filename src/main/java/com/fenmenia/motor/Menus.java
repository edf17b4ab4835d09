package com.fenmenia.motor;

import com.fenmenia.awt.AppHost;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.SystemBrowser;
import com.fenmenia.awt.event.KeyEvent2;

import java.net.URI;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Los menús de ÑandutíHax después de la portada: la pantalla de entrada (con cuenta, sin cuenta o
 * LAN), la de iniciar sesión, y después, alrededor del juego, la barra al costado
 * ({@link LobbyScreen}), el marco, la barra de arriba ({@link TopBar}) y los controles táctiles;
 * arriba de todo el menú ({@link MainMenuPanel}), el cajón de amigos, el cuadro Settings
 * ({@link SettingsMenu}) y el editor de los controles ({@link LayoutSettings}).
 *
 * <p>La ventana lo arma una vez y en cada cuadro pide {@link #areaDelJuego}, dibuja ahí el juego
 * y después llama a {@link #dibujar}; le pasa las teclas ({@link #tecla}) y lo escrito
 * ({@link #caracter}). Lo que es del juego lo pregunta y lo avisa por los ganchos de abajo.
 */
final class Menus implements MainMenuPanel.MenuActions {

    private static final Color MARCO = new Color(9, 18, 42);
    private static final int ANCHO_DEL_MARCO = 10;
    /** Los pasos de la cámara de los botones + y −: del modo dinámico (-1) al 2.5x (7). */
    private static final int ZOOM_MINIMO = -1, ZOOM_MAXIMO = 7;

    private enum Pantalla { ENTRADA, SESION, JUEGO }

    // ── Ganchos del juego (los pone la ventana) ────────────────────────────────────────
    /** Entrar a una sala por su enlace, sin salir del juego. */
    Consumer<String> alEntrarASala = enlace -> { };
    /** "Jugar" de la barra de arriba. */
    Runnable alJugar = () -> { };
    /** "Salas" de la barra de arriba: la lista de salas del juego. */
    Runnable alAbrirSalas = () -> { };
    /** Al cerrar sesión se sale de la sala. */
    Runnable alSalirDeLaSala = () -> { };
    /** El botón MENÚ del teléfono: el menú de la sala, como Esc. */
    Runnable alAbrirMenuDeSala = () -> { };
    /** El globito del teléfono: muestra o esconde el chat. */
    Runnable alMostrarElChat = () -> { };
    /** El botón de emojis del teléfono. */
    Runnable alElegirEmoji = () -> { };
    /** GRABAR de la barra: grabar la repetición. */
    Runnable alGrabar = () -> { };
    /** Después de guardar un ajuste: la ventana vuelve a leer los que lleva ella (el sonido...). */
    Runnable alCambiarAjustes = () -> { };
    BooleanSupplier enPartido = () -> false;
    BooleanSupplier enSala = () -> false;
    BooleanSupplier hayChatNuevo = () -> false;
    Supplier<String> salaActual = () -> null;
    /** Cada cuántas pasadas del monitor se dibuja un cuadro. */
    IntSupplier cuadrosPorPasada = () -> 1;
    /** El ping en ms, o -1 si no hay. */
    IntSupplier ping = () -> -1;
    /** Los mandos, si la ventana los lee. */
    GamepadPoller mandos;

    final MainMenuPanel panel;
    final LobbyScreen barra;
    final SettingsMenu ajustes;
    final TopBar arriba;
    final LayoutSettings controles = new LayoutSettings();
    final PitchRenderer canchas = new PitchRenderer();
    final Cancha cancha;
    final StadiumSync estadios;
    private final FrameMeter medidor = new FrameMeter();

    private final Scene scene;
    private final Settings settings;
    private final MotorWebClient web;
    private volatile Pantalla pantalla;
    /** La pantalla a la que vuelve "Volver" del inicio de sesión; null es la portada. */
    private volatile Pantalla antesDeLaSesion;
    private volatile boolean ajustesAbiertos, acomodando, barraOculta;
    /** La ventana debe volver a mostrar la portada (la mira y la apaga con {@link #vuelveALaPortada}). */
    private volatile boolean aLaPortada;
    private volatile String nick;
    private final long inicio = System.currentTimeMillis();
    private long ultimoCuadro, ultimoCuadroAnterior, inicioDelSegundo;
    private int cuadros, cuadrosPorSegundo;

    Menus(Scene scene, Settings settings, MotorWebClient web, ResourceDownloader banderas) {
        this.scene = scene;
        this.settings = settings;
        this.web = web;
        panel = new MainMenuPanel(scene, settings, web);
        barra = new LobbyScreen(scene, web);
        ajustes = new SettingsMenu(scene, settings);
        arriba = new TopBar(scene);
        cancha = new Cancha(web, settings, canchas);
        estadios = new StadiumSync(web, settings);
        panel.actions = this;
        panel.topBar = arriba;
        panel.pitchRenderer = canchas;
        panel.flagPainter = banderas;
        ajustes.locationField = banderas;
        ajustes.viewportModeSupplier = this::getCameraZoom;
        ajustes.onViewportModeChanged = this::setCameraZoom;
        ajustes.onSettingsChanged = this::saveSettings;
        ajustes.twoPlayersEnabled = () -> settings.getBoolean("nh_dos", false);
        controles.load(settings.getString("nh_tactil", null));
        nick = settings.getString("nh_nick", null);
        // With a session still open the account goes straight in; otherwise the entry screen asks.
        if (web.isLoggedIn()) {
            web.setEntryMode("cuenta", web.accountName());
            nick = web.accountName();
            pantalla = Pantalla.JUEGO;
        } else {
            pantalla = Pantalla.ENTRADA;
            panel.resetEntryFields(nick);
        }
        aplicarAjustes();
    }

    // ── Lo que llama la ventana ─────────────────────────────────────────────────────────

    /** El nombre con el que se juega (la cuenta, el de invitado o el de LAN), o null. */
    String nick() {
        return nick;
    }

    /**
     * Lo que pide la portada con su botón de la sesión: con la sesión abierta la cierra; si no,
     * muestra la pantalla de iniciar sesión, desde donde "Volver" vuelve a la portada.
     */
    void sesionDesdeLaPortada() {
        if (web.isLoggedIn()) {
            panel.logOut();
            onLoggedOut();
        } else {
            antesDeLaSesion = null;
            pantalla = Pantalla.SESION;
        }
    }

    /** True una vez después de que los menús piden volver a la portada (al cerrar sesión o con "Cerrar la aplicación"). */
    boolean vuelveALaPortada() {
        boolean volver = aLaPortada;
        aLaPortada = false;
        return volver;
    }

    /** Dónde va el juego ({x, y, ancho, alto}), o null mientras se elige cómo entrar. */
    int[] areaDelJuego(int w, int h) {
        if (pantalla != Pantalla.JUEGO) return null;
        int x = 0, y = 0;
        if (barraALaVista()) w -= LobbyScreen.PANEL_WIDTH;
        if ("marco".equals(settings.getString("nh_modo", "barra"))) {
            x += ANCHO_DEL_MARCO;
            y += ANCHO_DEL_MARCO;
            w -= ANCHO_DEL_MARCO * 2;
            h -= ANCHO_DEL_MARCO * 2;
        }
        return new int[]{x, y, Math.max(1, w), Math.max(1, h)};
    }

    private boolean barraALaVista() {
        return pantalla == Pantalla.JUEGO && !barraOculta && "barra".equals(settings.getString("nh_modo", "barra"));
    }

    /** Un cuadro de los menús, arriba de lo que la ventana dibujó en {@link #areaDelJuego}. */
    void dibujar(CanvasGraphics g, int w, int h) {
        aplicarAjustes();
        medirCuadro();
        cancha.refreshIfStale();
        estadios.refresh();
        String toque;
        while ((toque = TouchSupport.nextTap()) != null) tocar(toque);

        if (pantalla != Pantalla.JUEGO) {
            LayoutSettings.beginFrame();
            LayoutSettings.endFrame();
            scene.drawBackground(g, 0, 0, w, h);
            if (pantalla == Pantalla.ENTRADA) {
                panel.paintEntryScreen(g, w, h);
            } else if (panel.paintLoginScreen(g, w, h) == MainMenuPanel.MenuChoice.VOLVER) {
                volverDeLaSesion();
            }
            return;
        }

        int[] area = areaDelJuego(w, h);
        // Everything but the side bar, frame included: the pointer and the fingers come in screen
        // coordinates, so what is touched is laid out from the corner of the screen.
        int anchoSinBarra = barraALaVista() ? w - LobbyScreen.PANEL_WIDTH : w;
        boolean jugando = enPartido.getAsBoolean();
        boolean tapado = panel.menuOpen || acomodando;
        if (!tapado) {
            if (!jugando) {
                scene.drawBackground(g, 0, 0, anchoSinBarra, h);
                accionDeArriba(arriba.draw(g, anchoSinBarra, h, -1, enSala.getAsBoolean(), false));
            } else if ("marco".equals(settings.getString("nh_modo", "barra"))) {
                g.setColor(MARCO);
                g.fillRect(0, 0, w, ANCHO_DEL_MARCO);
                g.fillRect(0, h - ANCHO_DEL_MARCO, w, ANCHO_DEL_MARCO);
                g.fillRect(0, 0, ANCHO_DEL_MARCO, h);
                g.fillRect(w - ANCHO_DEL_MARCO, 0, ANCHO_DEL_MARCO, h);
            }
            if (jugando && settings.getBoolean("nh_medidor", false) && !TouchSupport.ENABLED) {
                CanvasGraphics enArea = g.create();
                enArea.translate(area[0], area[1]);
                medidor.draw(enArea, scene, cuadrosPorSegundo, ultimoCuadro - ultimoCuadroAnterior, ping.getAsInt());
                enArea.dispose();
            }
            if (barraALaVista()) dibujarBarra(g, w, h);
        }

        // The touch controls answer to what the last frame drew, so an empty frame takes them away.
        LayoutSettings.beginFrame();
        if (TouchSupport.ENABLED && jugando && !tapado && !ajustesAbiertos) {
            controles.showStats = settings.getBoolean("nh_medidor", false);
            controles.refreshRate = String.valueOf(cuadrosPorSegundo);
            controles.fpsRange = ping.getAsInt() < 0 ? "—" : String.valueOf(ping.getAsInt());
            controles.renderScene(g, scene, anchoSinBarra, h, true, barraALaVista(), hayChatNuevo.getAsBoolean());
        }
        LayoutSettings.endFrame();

        if (acomodando) {
            scene.inMenu = true;
            try {
                if (controles.drawEditor(g, scene, anchoSinBarra, h)) terminarDeAcomodar();
                scene.label("acomodar", 0, 0, w, h);
            } finally {
                scene.inMenu = false;
            }
        }
        if (ajustesAbiertos) {
            scene.inMenu = true;
            try {
                scene.label("ajustes", 0, 0, w, h);
                MotorWebClient.Profile perfil = web.profile;
                ajustes.detectedLocation = perfil == null ? null : perfil.detectedCountry;
                if (ajustes.drawPanel(g, w, h)) ajustesAbiertos = false;
            } finally {
                scene.inMenu = false;
            }
        }
        if (panel.menuOpen) panel.paintMenu(g, 0, 0, w, h);
        if (panel.overlayVisible) panel.paintOverlay(g, 0, 0, w, h);
    }

    private void medirCuadro() {
        long ahora = System.currentTimeMillis();
        ultimoCuadroAnterior = ultimoCuadro == 0 ? ahora : ultimoCuadro;
        ultimoCuadro = ahora;
        cuadros++;
        if (ahora - inicioDelSegundo >= 1000) {
            cuadrosPorSegundo = cuadros;
            cuadros = 0;
            inicioDelSegundo = ahora;
        }
    }

    private void dibujarBarra(CanvasGraphics g, int w, int h) {
        barra.playerName = nick;
        barra.loggedIn = web.isLoggedIn();
        barra.userAvatar = panel.ownAvatarThumbnail();
        barra.startScreenOn = settings.getBoolean("nh_portada", true);
        LobbyScreen.MenuAction accion = barra.render(g, w - LobbyScreen.PANEL_WIDTH, 0, h, salaActual.get(),
                System.currentTimeMillis() - inicio, false, web.lanMode ? "Jugando en tu red (LAN)" : null);
        switch (accion) {
            case ENTRAR -> joinRoom(barra.pendingRoomName);
            case TIENDA -> panel.openTab(MainMenuPanel.TAB_SHOP);
            case CONFIG -> panel.openTab(MainMenuPanel.TAB_PERFORMANCE);
            case INICIAR -> {
                antesDeLaSesion = Pantalla.JUEGO;
                panel.resetEntryFields(null);
                pantalla = Pantalla.SESION;
            }
            case SALIR -> {
                panel.logOut();
                onLoggedOut();
            }
            case GRABAR -> alGrabar.run();
            case TWITCH -> panel.openTab(MainMenuPanel.TAB_ACCOUNT);
            case WEB -> openUrl(MotorWebClient.siteUrl());
            case CERRAR_APP -> {
                // With the start screen on, the bar's quit goes back to it; without one it closes.
                if (settings.getBoolean("nh_portada", true)) aLaPortada = true;
                else SystemHelper.exitApp(0);
            }
            default -> { }
        }
    }

    private void accionDeArriba(TopBar.Action accion) {
        switch (accion) {
            case JUGAR -> startGame();
            case SALAS -> openRooms();
            case TIENDA -> panel.openTab(MainMenuPanel.TAB_SHOP);
            case CONFIGURACION -> panel.openTab(MainMenuPanel.TAB_PERFORMANCE);
            case AMIGOS -> panel.openOverlay();
            case CUENTA -> panel.openTab(MainMenuPanel.TAB_ACCOUNT);
            case NOVEDADES -> panel.openTab(MainMenuPanel.TAB_NEWS);
            default -> { }
        }
    }

    /** Un botón táctil tocado. */
    private void tocar(String boton) {
        switch (boton) {
            case "ajustes" -> panel.openTab(MainMenuPanel.TAB_PERFORMANCE);
            case "menu" -> alAbrirMenuDeSala.run();
            case "camara" -> setCameraZoom(ZOOM_MINIMO);
            case "mas" -> setCameraZoom(Math.min(ZOOM_MAXIMO, getCameraZoom() + 1));
            case "menos" -> setCameraZoom(Math.max(ZOOM_MINIMO, getCameraZoom() - 1));
            case "escudo" -> barraOculta = !barraOculta;
            case "chat" -> alMostrarElChat.run();
            case "emoji" -> alElegirEmoji.run();
            default -> { }
        }
    }

    private void volverDeLaSesion() {
        panel.resetEntryFields(settings.getString("nh_nick", null));
        if (antesDeLaSesion == null) {
            pantalla = Pantalla.ENTRADA;
            aLaPortada = true;
        } else {
            pantalla = antesDeLaSesion;
        }
    }

    private void terminarDeAcomodar() {
        acomodando = false;
        controles.selected = -1;
        settings.put("nh_tactil", controles.serialize());
    }

    /**
     * Una tecla apretada (código de AWT). Devuelve true si la tomaron los menús; si no, es del
     * juego.
     */
    boolean tecla(int codigo) {
        if (acomodando) {
            if (codigo == KeyEvent2.VK_ESCAPE) terminarDeAcomodar();
            return true;
        }
        if (ajustesAbiertos) {
            if (ajustes.pendingKeyBind != null && codigo != KeyEvent2.VK_ESCAPE) {
                ajustes.bindPendingKey(nombreDeTecla(codigo));
            } else if (codigo == KeyEvent2.VK_ESCAPE && !ajustes.consumeBackRequest()) {
                ajustesAbiertos = false;
            }
            return true;
        }
        if (pantalla != Pantalla.JUEGO) {
            if (esDeTexto(codigo) && panel.handleKey(codigo) && pantalla == Pantalla.SESION) volverDeLaSesion();
            return true;
        }
        if (codigo == KeyEvent2.VK_F1) {
            if (panel.menuOpen) panel.closeMenu();
            else panel.openTab(MainMenuPanel.TAB_PERFORMANCE);
            return true;
        }
        if (panel.menuOpen || panel.overlayVisible) {
            if (esDeTexto(codigo) && panel.handleKey(codigo)) {
                if (panel.menuOpen) panel.closeMenu();
                else panel.startOverlayClose();
            }
            return true;
        }
        return false;
    }

    /** Esc, borrar, Tab y Enter: las que usan los campos de texto. */
    private static boolean esDeTexto(int codigo) {
        return codigo == KeyEvent2.VK_ESCAPE || codigo == KeyEvent2.VK_BACK_SPACE || codigo == KeyEvent2.VK_TAB
                || codigo == KeyEvent2.VK_ENTER;
    }

    /** Un carácter escrito. Devuelve true si fue a un campo de los menús. */
    boolean caracter(char c) {
        if (c < 0x20 || c == 0x7f || c == KeyEvent2.CHAR_UNDEFINED) return false;
        if (acomodando || ajustesAbiertos) return true;
        if (pantalla != Pantalla.JUEGO || panel.menuOpen || panel.overlayVisible) {
            panel.appendTypedChar(c);
            return true;
        }
        return false;
    }

    /**
     * El nombre de la tecla como lo guardan las teclas de los ajustes ("KeyA", "Digit1",
     * "ArrowUp", "Space", "Numpad0"...).
     */
    static String nombreDeTecla(int codigo) {
        if (codigo >= KeyEvent2.VK_A && codigo <= KeyEvent2.VK_Z) return "Key" + (char) codigo;
        if (codigo >= KeyEvent2.VK_0 && codigo <= KeyEvent2.VK_9) return "Digit" + (char) codigo;
        if (codigo >= KeyEvent2.VK_NUMPAD0 && codigo <= KeyEvent2.VK_NUMPAD0 + 9) return "Numpad" + (codigo - KeyEvent2.VK_NUMPAD0);
        return switch (codigo) {
            case KeyEvent2.VK_UP -> "ArrowUp";
            case KeyEvent2.VK_DOWN -> "ArrowDown";
            case KeyEvent2.VK_LEFT -> "ArrowLeft";
            case KeyEvent2.VK_RIGHT -> "ArrowRight";
            case KeyEvent2.VK_SPACE -> "Space";
            case KeyEvent2.VK_ENTER -> "Enter";
            case KeyEvent2.VK_SHIFT -> "ShiftLeft";
            case KeyEvent2.VK_CONTROL -> "ControlLeft";
            case KeyEvent2.VK_ALT -> "AltLeft";
            case KeyEvent2.VK_COMMA -> "Comma";
            case KeyEvent2.VK_PERIOD -> "Period";
            case KeyEvent2.VK_SLASH -> "Slash";
            case KeyEvent2.VK_MINUS -> "Minus";
            case KeyEvent2.VK_EQUALS -> "Equal";
            default -> KeyEvent2.getKeyText(codigo);
        };
    }

    /** Lleva los ajustes a lo que gobiernan de este lado: el tema de los cuadros y los mandos. */
    private void aplicarAjustes() {
        Scene.modernStyle = settings.getBoolean("nh_tema", true);
        GamepadPoller m = mandos;
        if (m != null) m.invertY = settings.getBoolean("nh_mando_invertir", false);
    }

    // ── MainMenuPanel.MenuActions ───────────────────────────────────────────────────────

    @Override
    public void onLoggedOut() {
        if (enSala.getAsBoolean()) alSalirDeLaSala.run();
        panel.closeMenu();
        panel.resetEntryFields(settings.getString("nh_nick", null));
        pantalla = Pantalla.ENTRADA;
        aLaPortada = settings.getBoolean("nh_portada", true);
    }

    @Override
    public void joinRoom(String roomLink) {
        if (roomLink != null) alEntrarASala.accept(roomLink);
    }

    @Override
    public int frameInterval() {
        return cuadrosPorPasada.getAsInt();
    }

    @Override
    public void openUrl(String url) {
        try {
            SystemBrowser.getInstance().openUri(URI.create(url));
        } catch (Exception sinNavegador) {
            // Nothing to open it with: the menu stays as it was.
        }
    }

    /** El modo de la cámara, como el "Viewport Mode" del cuadro Settings: -1 dinámico, 0 restringido, 1 a 7 los zoom. */
    @Override
    public void setCameraZoom(int zoom) {
        settings.put("view_mode", zoom);
        saveSettings();
    }

    @Override
    public int getCameraZoom() {
        return settings.getInt("view_mode", -1);
    }

    @Override
    public boolean isInGame() {
        return enPartido.getAsBoolean();
    }

    @Override
    public int hz() {
        AppHost.CanvasSurface superficie = AppHost.canvasSurface;
        return superficie != null ? Math.round(superficie.hz()) : 60;
    }

    @Override
    public boolean isInRoom() {
        return enSala.getAsBoolean();
    }

    /** Cada ajuste ya quedó escrito al guardarlo; acá se lleva a las partes que gobierna. */
    @Override
    public void saveSettings() {
        aplicarAjustes();
        alCambiarAjustes.run();
    }

    @Override
    public String currentRoomKey() {
        return salaActual.get();
    }

    @Override
    public boolean isSoundOn() {
        return settings.getBoolean("sound_main", true);
    }

    /** Se eligió cómo entrar: se deja la pantalla de entrada y se juega con ese nombre. */
    @Override
    public void setNick(String name, boolean withAccount) {
        nick = name;
        if (!withAccount) settings.put("nh_nick", name);
        pantalla = Pantalla.JUEGO;
    }

    @Override
    public void pickImage(Consumer<Path> callback) {
        SystemHelper.chooseFile(".png", callback);
    }

    /** Nada del menú entra solo a una sala: la sala la elige el jugador. */
    @Override
    public void setAutoJoin(boolean autoJoin) {
    }

    @Override
    public void openKeyBindings() {
        ajustes.selectedTab = 2;
        ajustes.selectedPlayer = 1;
        ajustesAbiertos = true;
    }

    @Override
    public void openPlayer2Keys() {
        ajustes.selectedTab = 2;
        ajustes.selectedPlayer = 2;
        ajustesAbiertos = true;
    }

    @Override
    public void setCrowd(String stadiumId) {
        estadios.setFanGroup(stadiumId);
    }

    @Override
    public boolean isCrowdAvailable(String stadiumId) {
        return estadios.isStadiumAllowed(stadiumId);
    }

    @Override
    public Double getStadiumPrice(String stadiumId) {
        return estadios.prices.get(stadiumId);
    }

    @Override
    public void setPitch(String pitchId) {
        cancha.selectCancha(pitchId);
    }

    @Override
    public boolean isFieldAvailable(String pitchId) {
        return cancha.isAllowed(pitchId);
    }

    @Override
    public String[] gamepadNames() {
        GamepadPoller m = mandos;
        if (m == null) return new String[0];
        String[] nombres = new String[m.countConnected()];
        for (int i = 0; i < nombres.length; i++) nombres[i] = m.nameOf(i);
        return nombres;
    }

    @Override
    public String getGamepadName() {
        GamepadPoller m = mandos;
        return m == null ? null : m.status;
    }

    @Override
    public void arrangeControls() {
        controles.selected = -1;
        acomodando = true;
    }

    @Override
    public double getUiScale() {
        return controles.globalScale;
    }

    @Override
    public void setUiScale(double scale) {
        controles.globalScale = Math.max(0.6, Math.min(1.8, scale));
        settings.put("nh_tactil", controles.serialize());
    }

    @Override
    public void resetControlLayout() {
        controles.load(null);
        settings.put("nh_tactil", controles.serialize());
    }

    @Override
    public void startGame() {
        alJugar.run();
    }

    @Override
    public void openRooms() {
        alAbrirSalas.run();
    }
}
