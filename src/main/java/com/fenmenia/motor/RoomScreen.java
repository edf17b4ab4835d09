package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.image.BitmapImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * La pantalla de una sala, la propia ({@link RoomHost}) o una ajena ({@link RoomGuest}): el
 * partido que dibuja {@link FieldRenderer} con sus carteles ({@link MatchEvents}) y la repetición
 * del gol propio ({@link GhostTrail}), el chat ({@link ChatBox}), lo de las salas que maneja la web
 * ({@link RoomOverlay}), la rueda de emojis, el menú de la sala (equipos, arrancar, grabar, Settings,
 * salir) y lo que aprieta la persona, que sale como acciones. En LAN, además, pone las salas que se
 * oyen en la red en la lista de salas (la barra y la pestaña Salas), con su link para entrar.
 *
 * <p>La ventana la arma una vez; en cada cuadro, en el lugar que da {@link Menus#areaDelJuego},
 * llama a {@link #dibujar} (haya sala o no: sin sala no dibuja nada, pero en LAN sigue la red), y
 * le pasa las teclas (apretadas y soltadas) y lo escrito que no tomaron los menús.
 */
final class RoomScreen {

    private static final Color TEXT = new Color(232, 241, 255);
    private static final Color DIM = new Color(150, 170, 205);
    private static final Color REC = new Color(0xE5484D);
    private static final Color RING = new Color(6, 12, 26, 170);
    private static final Color FIELD = new Color(4, 10, 26, 217);
    /** Lo que dura un emoji arriba del disco. */
    private static final long BUBBLE_MS = 4000;
    /** Cuántos mensajes guarda el chat. */
    private static final int MAX_MESSAGES = 100;

    private final Scene scene;
    private final Settings settings;
    private final MotorWebClient web;
    private final SoundEngine sound;
    final FieldRenderer renderer = new FieldRenderer();
    /** La mitad del jugador 2 (jugar de a dos): otra cámara sobre la misma tabla. */
    final FieldRenderer renderer2 = new FieldRenderer();
    final MatchEvents banners = new MatchEvents();
    final GhostTrail replay = new GhostTrail();
    final ChatBox chat;
    final RoomOverlay overlay;
    final EmojiManager emojis;
    final ScoreboardFetcher marcador;

    /** El nombre con que se entra a las salas. */
    Supplier<String> nick = () -> null;
    /** Abre el cuadro Settings. */
    Runnable alAbrirAjustes = () -> { };
    Consumer<String> logger = linea -> { };
    /** Los mandos, para quien juega con uno (nh_control_j1, nh_control_j2). */
    GamepadPoller mandos;

    private volatile RoomSession room;
    /**
     * Jugando de a dos (nh_dos): en una sala ajena el jugador 2 entra por su cuenta (room2); en la
     * propia el host lo mete (player2, su número en la tabla).
     */
    private volatile RoomSession room2;
    private int player2 = -1;
    private String roomCode, roomLink;
    private Runnable alCerrar;

    // Lo que se siguió de la sala.
    private BoardState watched;
    private long lastFrame, lastFrameNanos, ghostFrame, lastDrawNanos;
    private volatile int lastHitter = -1;
    private final Set<Integer> present = new HashSet<>();
    private boolean firstRoster;
    private final Map<Integer, Object[]> bubbles = new HashMap<>();
    private Map<String, Object> lastRoomData;

    // El chat.
    private final List<ChatBox.ChatMessage> messages = new ArrayList<>();
    private String lastLine;
    private long messageCount;

    // Lo que aprieta la persona.
    private int keys, keys2;
    private int sentKeys = -1, sentKeys2 = -1;
    /** La tecla que acaba de abrir el chat: su letra, que llega después, no se escribe. */
    private int chatKey;
    private boolean menuOpen, ringOpen;
    /** El link de una sala con clave, mientras se la pide. */
    private volatile String pendingLink;
    private final StringBuilder password = new StringBuilder();

    // Las salas de la red.
    private LanDiscovery lan;
    private volatile boolean lanChanged;
    private List<MotorWebClient.Room> published;

    RoomScreen(Scene scene, Settings settings, MotorWebClient web, SoundEngine sound,
               ResourceDownloader resources, PitchRenderer pitches) {
        this.scene = scene;
        this.settings = settings;
        this.web = web;
        this.sound = sound;
        chat = new ChatBox(scene);
        overlay = new RoomOverlay(scene);
        overlay.matchState = web;
        overlay.soundPlayer = sound;
        overlay.logger = linea -> logger.accept(linea);
        emojis = new EmojiManager(web);
        marcador = new ScoreboardFetcher(web);
        renderer.scene = scene;
        renderer.resources = resources;
        renderer.pitchRenderer = pitches;
        renderer.matchEvents = banners;
        renderer.roomOverlay = overlay;
        renderer.emojiManager = emojis;
        renderer2.scene = scene;
        renderer2.resources = resources;
        renderer2.pitchRenderer = pitches;
        renderer2.matchEvents = banners;
        renderer2.roomOverlay = overlay;
        renderer2.emojiManager = emojis;
        renderer.weatherRenderer.onThunder = sound::playThunder;
    }

    // ── Entrar y salir ──────────────────────────────────────────────────────────────────

    /**
     * Entra a la sala del link: uno de la lista de salas, uno de la red o uno pegado. Con "p=1"
     * (la sala tiene clave) primero la pide.
     */
    void entrar(String link) {
        if (link.contains("?p=1") || link.contains("&p=1")) {
            password.setLength(0);
            pendingLink = link;
            return;
        }
        entrar(link, null);
    }

    private void entrar(String link, String clave) {
        pendingLink = null;
        RoomGuest guest;
        try {
            guest = new RoomGuest(RoomGuest.clientUrlFor(link), clave);
        } catch (Throwable error) {
            logger.accept("[sala] no se puede entrar a salas: " + error);
            return;
        }
        guest.clientName = nick.get() == null ? "" : nick.get();
        guest.clientTag = flag();
        guest.logger = linea -> logger.accept(linea);
        mostrar(guest, link, null);
        if (guest.clientUrl == null) guest.disconnect("No hay servidor de salas para ese link (falta MOTOR_SALAS).");
        else guest.join();
        if (guest.clientUrl != null && settings.getBoolean("nh_dos", false)) {
            // The second player goes in as one more member, under his own name.
            RoomGuest second = new RoomGuest(guest.clientUrl, clave);
            second.clientName = nick2();
            second.clientTag = guest.clientTag;
            second.logger = linea -> logger.accept(linea);
            room2 = second;
            second.join();
        }
    }

    /** Si juegan dos en esta pantalla (nh_dos, con el jugador 2 adentro). */
    private boolean deADos() {
        return room2 != null || player2 >= 0;
    }

    /** El nombre del jugador 2: el de su cuenta, el que se le puso, o el de uno con un 2. */
    private String nick2() {
        String cuenta = web.secondPlayerName();
        if (cuenta != null) return cuenta;
        String nombre = settings.getString("nh_nick_j2", "").trim();
        return nombre.isEmpty() ? (nick.get() == null ? "" : nick.get()) + "2" : nombre;
    }

    /** La bandera con que se entra: la de la cuenta, o la elegida sin cuenta. */
    private String flag() {
        MotorWebClient.Profile profile = web.profile;
        if (profile != null && profile.chosenFlag != null) return profile.chosenFlag;
        if (profile != null && profile.assignedFlag != null) return profile.assignedFlag;
        String saved = settings.getString("nh_bandera", "").trim().toLowerCase();
        return saved.matches("[a-z]{2}") ? saved : "";
    }

    /**
     * Muestra la sala (una propia también, ya abierta o abriéndose): link es por donde se entró
     * (null en la propia, que da el suyo) y alCerrar lo que se cierra con ella al salir.
     */
    void mostrar(RoomSession sala, String link, Runnable alCerrar) {
        salir();
        roomCode = link == null ? null : RoomListLoader.extractRoomId(link);
        roomLink = link;
        this.alCerrar = alCerrar;
        watched = null;
        lastLine = null;
        messages.clear();
        present.clear();
        firstRoster = true;
        bubbles.clear();
        keys = keys2 = 0;
        sentKeys = sentKeys2 = -1;
        menuOpen = ringOpen = false;
        lastHitter = -1;
        lastRoomData = null;
        chat.reset();
        banners.clear();
        replay.reset();
        overlay.enterRoom(roomCode, !web.lanMode);
        room = sala;
        if (sala instanceof RoomHost host && settings.getBoolean("nh_dos", false)) player2 = host.addLocalPlayer(nick2());
    }

    /** Sale de la sala (la propia se cierra) y vuelve a los menús; lo que se estaba grabando se guarda. */
    void salir() {
        RoomSession sala = room;
        if (sala == null) return;
        if (sala.recording) saveRecording(sala);
        room = null;
        sala.disconnect("Saliste de la sala.");
        RoomSession second = room2;
        room2 = null;
        player2 = -1;
        if (second != null) second.disconnect("Saliste de la sala.");
        Runnable cerrar = alCerrar;
        alCerrar = null;
        if (cerrar != null) cerrar.run();
        overlay.reset();
        chat.reset();
    }

    // ── Lo que preguntan los menús ──────────────────────────────────────────────────────

    boolean enSala() {
        return room != null;
    }

    /** La pantalla está a la vista: hay sala, o se está pidiendo la clave de una. */
    boolean enPartido() {
        return room != null || pendingLink != null;
    }

    /** El código de la sala en que se está, o null. */
    String salaActual() {
        RoomSession sala = room;
        if (sala instanceof RoomHost host) return host.roomCode;
        return sala == null ? null : roomCode;
    }

    boolean hayChatNuevo() {
        return room != null && chat.hasNewMessage(messages);
    }

    /** Lo que tarda ir y volver a la sala ajena, en ms; -1 sin sala o en la propia. */
    int ping() {
        RoomSession sala = room;
        return sala instanceof RoomGuest ? (int) Math.round(sala.roundTripMs) : -1;
    }

    void abrirMenu() {
        if (room != null) menuOpen = !menuOpen;
    }

    void mostrarElChat() {
        if (chat.active) chat.close();
        else if (room != null) chat.open();
    }

    void elegirEmoji() {
        if (room != null) ringOpen = !ringOpen;
    }

    // ── La repetición (.hbr2) ───────────────────────────────────────────────────────────

    /** Rec: empieza a grabar la repetición de la sala o, si ya se graba, la corta y la guarda. */
    void grabar() {
        RoomSession sala = room;
        if (sala == null || sala.match == null) return;
        if (sala.recording) saveRecording(sala);
        else startRecording(sala);
    }

    /** Desde el cuadro en que va la sala. */
    static void startRecording(RoomSession sala) {
        synchronized (sala.lock) {
            sala.recorder = new ReplayRecorder(sala.match, sala.currentFrame);
            sala.recording = true;
        }
        sala.log("* Grabando la repetición: con Rec se corta y se guarda.");
    }

    /** Corta la grabación y la guarda en la carpeta (null: en Descargas o en la propia); devuelve dónde. */
    static Path stopRecording(RoomSession sala, Path carpeta) throws Exception {
        byte[] bytes;
        synchronized (sala.lock) {
            sala.recording = false;
            bytes = sala.recorder.toBytes(sala.currentFrame);
            sala.recorder = null;
        }
        return ReplayRecorder.saveReplay(bytes, carpeta);
    }

    private void saveRecording(RoomSession sala) {
        try {
            sala.log("* Repetición guardada en " + stopRecording(sala, null));
        } catch (Exception error) {
            sala.log("* No se pudo guardar la repetición: " + ConnectionErrors.describeError(error));
        }
    }

    // ── Teclas ──────────────────────────────────────────────────────────────────────────

    /**
     * Una tecla (código de AWT) apretada o soltada que no tomaron los menús. Las del jugador 1
     * (Settings.getKeys(1)) mueven y patean; de a dos, las del jugador 2 (Settings.getKeys(2)) son
     * suyas. Enter o la de Chat abren el chat; Esc el menú de la sala; P pausa o sigue el partido.
     * Devuelve true si la tomó.
     */
    boolean tecla(int codigo, boolean apretada) {
        if (pendingLink != null) {
            if (apretada) passwordKey(codigo);
            return true;
        }
        RoomSession sala = room;
        if (sala == null) return false;
        String nombre = Menus.nombreDeTecla(codigo);
        String accion2 = deADos() ? settings.getKeys(2).get(nombre) : null;
        String accion = accion2 != null ? accion2 : settings.getKeys(1).get(nombre);
        int bit = "Up".equals(accion) ? 1 : "Down".equals(accion) ? 2 : "Left".equals(accion) ? 4
                : "Right".equals(accion) ? 8 : "Kick".equals(accion) ? 16 : 0;
        // A key let go always lets go of its bit, also while typing.
        if (!apretada) {
            if (accion2 != null) keys2 &= ~bit;
            else keys &= ~bit;
            return bit != 0;
        }
        if (chat.active) {
            String linea = chat.handleKey(codigo);
            if (linea != null) send(sala, linea);
            return true;
        }
        if (bit != 0) {
            if (accion2 != null) keys2 |= bit;
            else keys |= bit;
            return true;
        }
        if ("Chat".equals(accion) || codigo == KeyEvent2.VK_ENTER) {
            chat.open();
            keys = keys2 = 0;
            chatKey = codigo;
            return true;
        }
        if (codigo == KeyEvent2.VK_ESCAPE) {
            if (ringOpen) ringOpen = false;
            else menuOpen = !menuOpen;
            return true;
        }
        if (codigo == KeyEvent2.VK_P) {
            synchronized (sala.lock) {
                MatchState game = sala.match == null ? null : sala.match.engine;
                if (game == null) return false;
                // delay 120 is the pause; a resume leaves it at 119 and counts down.
                sala.sendRaw(GameAction.ofHold(game.delay != 120));
            }
            return true;
        }
        return false;
    }

    /** Una letra escrita: al chat abierto o a la clave que se está pidiendo. */
    boolean caracter(char c) {
        if (c < 0x20 || c == 0x7f || c == KeyEvent2.CHAR_UNDEFINED) return false;
        if (pendingLink != null) {
            password.append(c);
            return true;
        }
        if (room == null || !chat.active) return false;
        int abrio = chatKey;
        chatKey = 0;
        // Letters, digits and signs type the character of their key code.
        if (Character.toUpperCase(c) == abrio) return true;
        chat.appendChar(c);
        return true;
    }

    private void passwordKey(int codigo) {
        if (codigo == KeyEvent2.VK_ESCAPE) pendingLink = null;
        else if (codigo == KeyEvent2.VK_BACK_SPACE && password.length() > 0) password.setLength(password.length() - 1);
        else if (codigo == KeyEvent2.VK_ENTER && password.length() > 0) entrar(pendingLink, password.toString());
    }

    /** Una línea escrita: puede ser una orden (del host, o de un admin); si no, va al chat. */
    private void send(RoomSession sala, String linea) {
        if (sala.command(linea)) return;
        synchronized (sala.lock) { sala.sendRaw(GameAction.ofMessage(linea)); }
    }

    // ── El cuadro ───────────────────────────────────────────────────────────────────────

    /**
     * Un cuadro de la pantalla en el lugar {x, y, w, h} que dan los menús. Va en cada cuadro del
     * juego, también sin sala: entonces solo sigue las salas de la red (y la clave que se pide).
     */
    void dibujar(CanvasGraphics g, int x, int y, int w, int h) {
        followNetwork();
        RoomSession sala = room;
        if (sala == null) {
            if (pendingLink != null) drawPassword(g, x, y, w, h);
            return;
        }
        applySettings();
        BoardState view;
        int me;
        RoomSession second = room2;
        boolean dos = deADos();
        int me2 = second != null ? second.localPlayerId : player2;
        long frame;
        synchronized (sala.lock) {
            BoardState board = sala.match;
            if (board != null && board != watched) {
                watched = board;
                listen(sala, board);
            }
            me = sala.localPlayerId;
            frame = sala.currentFrame;
            view = board == null ? null : board.copy();
            if (board != null) {
                // One snapshot per frame the room went through since the last picture.
                for (long i = Math.max(ghostFrame, frame - 8); i < frame; i++) replay.updateTrack(board, me);
                sound.onGameState(board);
            }
            ghostFrame = frame;
        }
        long now = System.nanoTime();
        double seconds = lastDrawNanos == 0 ? 0 : Math.min(0.25, (now - lastDrawNanos) / 1e9);
        lastDrawNanos = now;
        if (frame != lastFrame) {
            lastFrame = frame;
            lastFrameNanos = now;
        }
        readLines(sala, view, me);
        if (view != null) {
            rosterSounds(view);
            showBubbles(view);
            followWeb();
            // Two playing here split the screen: each half's camera follows its player.
            int halves = dos ? 2 : 1, hw = w / halves;
            for (int half = 0; half < halves; half++) {
                FieldRenderer camera = half == 0 ? renderer : renderer2;
                int fw = half == 0 ? hw : w - hw;
                CanvasGraphics field = g.create();
                field.translate(x + half * hw, y);
                field.clipRect(0, 0, fw, h);
                camera.selectedId = half == 0 ? me : me2;
                // Between two frames the discs go on by their speed, up to one frame.
                camera.drawBoard(field, fw, h, view, Math.min(1, (now - lastFrameNanos) / 1e9 * 60));
                if (half == 0) replay.render(field, fw, h, camera, true);
                field.dispose();
            }
            if (dos) {
                g.setColor(RING);
                g.fillRect(x + hw - 1, y, 2, h);
            }
        }
        banners.advance(seconds);
        chat.draw(g, 2 * x + w, y + h, messages, view == null ? Collections.emptyList() : view.items);
        boolean playing = view != null && view.engine != null;
        if (playing && sala.state == RoomState.ADENTRO) {
            // During a match the room menu waits behind its button (or Esc).
            if (scene.drawButton(g, x + 10, y + 10, 80, 28, "Menu", true)) menuOpen = !menuOpen;
            scene.trackButton("Menu", true, x + 10, y + 10, 80, 28);
        }
        // The emoji ring, while open, stands in front of everything (the menu too).
        if (ringOpen) drawRing(g, sala, x, y, w, h);
        else if (menuOpen || !playing || sala.state != RoomState.ADENTRO) {
            // Split, player 2's half has the teams for him.
            drawMenu(g, sala, view, me, x, y, dos ? w / 2 : w, h);
            if (dos) drawMenu(g, sala, view, me2, x + w / 2, y, w - w / 2, h);
        }
        sendKeys(sala);
    }

    private void applySettings() {
        renderer.applySettings(settings);
        renderer.zoomMode = settings.getInt("view_mode", FieldRenderer.ZOOM_DYNAMIC);
        if (deADos()) {
            renderer2.applySettings(settings);
            renderer2.zoomMode = renderer.zoomMode;
        }
        replay.enabled = settings.getBoolean("nh_repeticion", true);
        chat.hidden = settings.getBoolean("nh_sin_chat", false);
        chat.opacity = settings.getDouble("chat_opacity", 0.8);
        chat.expandedWidth = settings.getInt("chat_focus_height", ChatBox.MIN_WIDTH);
        chat.fullScreen = "full".equals(settings.getString("chat_bg_mode", "compact"));
    }

    /**
     * The keys and the touch controls go out as the player's input when they change; playing two,
     * each player's input is what his control (nh_control_j1, nh_control_j2) names.
     */
    private void sendKeys(RoomSession sala) {
        boolean dos = deADos();
        int pad1 = dos ? gamepad(1) : -1, pad2 = dos ? gamepad(2) : -1;
        int mask = chat.active || ringOpen ? 0 : keys | (pad1 < 0 ? 0 : mandos.maskOf(pad1));
        if (TouchSupport.ENABLED) mask |= TouchSupport.inputMask();
        int mask2 = chat.active || ringOpen ? 0 : pad2 < 0 ? keys2 : mandos.maskOf(pad2);
        if (sala.state != RoomState.ADENTRO || sala.match == null) return;
        RoomSession second = room2;
        int me2 = second != null ? second.localPlayerId : player2;
        if (me2 >= 0 && mask2 != sentKeys2 && (second == null || second.state == RoomState.ADENTRO)) {
            sentKeys2 = mask2;
            sendFor(sala, me2, GameAction.ofRemove(mask2));
        }
        if (mask == sentKeys) return;
        sentKeys = mask;
        synchronized (sala.lock) { sala.sendRaw(GameAction.ofRemove(mask)); }
    }

    /**
     * The gamepad (its number among the connected ones) player 1 or 2 plays with, or -1 for the
     * keyboard: "mandoN" is that one; "auto" gives, with two, player 1 the first and player 2 the
     * second, and with one, player 2 that one. Player 1's keyboard works always.
     */
    private int gamepad(int jugador) {
        String control = settings.getString("nh_control_j" + jugador, "auto");
        int connected = mandos == null ? 0 : mandos.countConnected();
        if (mandos != null && control.matches("mando[1-4]")) return control.charAt(5) - '1';
        if (!"auto".equals(control) || connected == 0) return -1;
        if (jugador == 1) return connected >= 2 ? 0 : -1;
        return connected >= 2 ? 1 : 0;
    }

    /** An action of one of the players of this screen: player 2's goes through what is his. */
    private void sendFor(RoomSession sala, int id, GameAction action) {
        RoomSession second = room2;
        if (second != null && id == second.localPlayerId) {
            synchronized (second.lock) { second.sendRaw(action); }
        } else if (id >= 0 && id == player2 && sala instanceof RoomHost host) {
            host.sendAs(id, action);
        } else {
            synchronized (sala.lock) { sala.sendRaw(action); }
        }
    }

    /**
     * The room's board tells the screen about kicks, goals and the end of the match; what it told
     * the room before still reaches the room.
     */
    private void listen(RoomSession sala, BoardState board) {
        MatchState.MatchListener roomListener = sala.gameListener;
        board.setMode(new MatchState.MatchListener() {
            @Override public void onHit(Player player) {
                roomListener.onHit(player);
                lastHitter = player.id;
                sound.playEvent(SoundEngine.KICK);
            }
            @Override public void onGoal(Team team) {
                roomListener.onGoal(team);
                goal(sala, board, team);
            }
            @Override public void onTimeout() {
                roomListener.onTimeout();
                banners.showTimeUp();
            }
            @Override public void onMatchWon(Team winner) {
                roomListener.onMatchWon(winner);
                banners.showVictory(winner);
            }
        });
    }

    /** Runs on the room's thread, with its lock. */
    private void goal(RoomSession sala, BoardState board, Team team) {
        sound.playEvent(SoundEngine.GOAL);
        banners.showScore(team);
        MatchState engine = board.engine;
        if (engine != null) overlay.showGoalBanner(team, engine.redGoals, engine.blueGoals);
        overlay.playRoomGoalSound();
        Player me = board.findItem(sala.localPlayerId);
        // The little replay is only for one's own goals.
        if (me != null && me.id == lastHitter && me.team == team) replay.tryStart();
        if (me != null && me.team == team) sound.playCrowdGoal();
        ReplayRecorder recorder = sala.recorder;
        if (sala.recording && recorder != null) recorder.recordEvent(sala.currentFrame, team);
    }

    /**
     * The room's lines go to the chat: "* ..." are notices, the rest "name: message". An emoji
     * (its two-character code) goes above the player's disc instead.
     */
    private void readLines(RoomSession sala, BoardState view, int me) {
        List<String> fresh = new ArrayList<>();
        synchronized (sala.lines) {
            int seen = -1;
            for (int i = sala.lines.size() - 1; i >= 0 && lastLine != null; i--) {
                if (sala.lines.get(i) == lastLine) {
                    seen = i;
                    break;
                }
            }
            fresh.addAll(sala.lines.subList(seen + 1, sala.lines.size()));
            if (!sala.lines.isEmpty()) lastLine = sala.lines.get(sala.lines.size() - 1);
        }
        Player self = view == null ? null : view.findItem(me);
        String mention = self == null || self.name == null ? null : ("@" + self.name.replace(' ', '_')).toLowerCase();
        for (String line : fresh) {
            if (line.startsWith("* ")) {
                addMessage(new ChatBox.ChatMessage(line.substring(2), ChatBox.ChatMessage.KIND_ACTION));
                continue;
            }
            Player speaker = null;
            if (view != null) {
                for (Player p : view.items) {
                    if (p.name != null && line.startsWith(p.name + ": ")
                            && (speaker == null || p.name.length() > speaker.name.length())) speaker = p;
                }
            }
            String text = speaker == null ? line : line.substring(speaker.name.length() + 2);
            if (speaker != null && EmojiManager.indexOf(text) >= 0) {
                bubbles.put(speaker.id, new Object[]{text, System.currentTimeMillis()});
                continue;
            }
            addMessage(new ChatBox.ChatMessage(line, ChatBox.ChatMessage.KIND_DEFAULT));
            sound.playChat(mention != null && text.toLowerCase().contains(mention));
            overlay.onChatMessage(text, -1);
        }
    }

    private void addMessage(ChatBox.ChatMessage message) {
        // The chat keeps messages by this count, not by the clock.
        message.time = ++messageCount;
        messages.add(message);
        if (messages.size() > MAX_MESSAGES) messages.remove(0);
    }

    /** Someone came in or left. */
    private void rosterSounds(BoardState view) {
        Set<Integer> now = new HashSet<>();
        for (Player p : view.items) now.add(p.id);
        if (!firstRoster) {
            if (!present.containsAll(now)) sound.playEvent(SoundEngine.JOIN);
            if (!now.containsAll(present)) sound.playEvent(SoundEngine.LEAVE);
        }
        firstRoster = false;
        present.clear();
        present.addAll(now);
    }

    private void showBubbles(BoardState view) {
        long now = System.currentTimeMillis();
        bubbles.values().removeIf(bubble -> now - (Long) bubble[1] > BUBBLE_MS);
        for (Player p : view.items) {
            Object[] bubble = bubbles.get(p.id);
            if (bubble != null) p.bubbleText = (String) bubble[0];
        }
    }

    /** The web's data for the room it runs, and its tournament on the scoreboard. */
    private void followWeb() {
        emojis.requestRefresh();
        Map<String, Object> data = web.latestRoomData();
        if (data != null && data != lastRoomData) {
            lastRoomData = data;
            overlay.applyRoomData(data);
        }
        boolean tournament = overlay.tournamentActive;
        renderer.redName = tournament ? overlay.redTeamCode : null;
        renderer.blueName = tournament ? overlay.blueTeamCode : null;
        renderer2.redName = renderer.redName;
        renderer2.blueName = renderer.blueName;
        // The tournament's scoreboard, or else the one the person wears from the shop.
        marcador.refresh();
        renderer.themeName = tournament && overlay.scoreboardStyle != null ? overlay.scoreboardStyle : marcador.style;
        renderer2.themeName = renderer.themeName;
    }

    // ── El menú de la sala ──────────────────────────────────────────────────────────────

    /**
     * Los tres equipos (cada uno se cambia solo mientras no haya partido y los equipos no estén
     * trabados; un admin siempre), y abajo arrancar o parar el partido (un admin), Rec, Settings y
     * Leave. Sin partido está siempre a la vista; fuera de la sala muestra por qué.
     */
    private void drawMenu(CanvasGraphics g, RoomSession sala, BoardState view, int me, int x, int y, int w, int h) {
        int mw = Math.min(560, w - 40), mh = 300;
        int mx = x + (w - mw) / 2, my = y + Math.max(10, (h - chat.currentHeight() - mh) / 2);
        scene.drawPanelBackground(g, mx, my, mw, mh);
        scene.label("sala:menu", mx, my, mw, mh);
        TextFont title = scene.font(4, 16), small = scene.font(0, 12.5), names = scene.font(2, 13);
        g.setColor(TEXT);
        String name = view != null && view.title != null && !view.title.isEmpty() ? view.title : "Sala";
        scene.drawClipped(g, title, name, mx + 16, my + 28, mw - 32);
        String link = sala instanceof RoomHost host ? host.getRoomLink() : roomLink;
        String status = sala.state == RoomState.AFUERA ? lastNotice(sala)
                : sala.state == RoomState.SALUDANDO ? "Entrando a la sala…" : link == null ? "" : "Link: " + link;
        g.setColor(sala.state == RoomState.AFUERA ? REC : DIM);
        scene.drawClipped(g, small, status, mx + 16, my + 48, mw - 32);
        if (link != null) scene.trackButton("Link", true, mx + 16, my + 36, mw - 32, 16);

        Player self = view == null ? null : view.findItem(me);
        boolean inside = sala.state == RoomState.ADENTRO && self != null;
        boolean admin = inside && view.isAvailable(me);
        boolean free = inside && (admin || !view.active && view.engine == null);
        Team[] teams = {Team.ROJO, Team.ESPECTADOR, Team.AZUL};
        String[] labels = {"Red", "Spectators", "Blue"};
        int colW = (mw - 48) / 3;
        for (int i = 0; i < teams.length; i++) {
            int cx = mx + 16 + i * (colW + 8), cy = my + 62;
            boolean can = free && self.team != teams[i];
            if (scene.drawButton(g, cx, cy, colW, 30, labels[i], can)) {
                sendFor(sala, me, GameAction.ofTeamChange(me, teams[i]));
            }
            scene.trackButton(labels[i], can, cx, cy, colW, 30);
            int ly = cy + 50;
            if (view == null) continue;
            for (Player p : view.items) {
                if (p.team != teams[i] || ly > my + mh - 56) continue;
                g.setColor(p.id == me ? Scene.ACCENT_COLOR : TEXT);
                scene.drawClipped(g, names, p.name == null ? "" : p.name, cx + 6, ly, colW - 12);
                ly += 18;
            }
        }

        // Playing two, the rest of the menu is player 1's.
        if (me != sala.localPlayerId) return;
        int by = my + mh - 44, bw = (mw - 56) / 4;
        boolean running = view != null && view.engine != null;
        String start = running ? "Stop game" : "Start game";
        if (scene.drawButton(g, mx + 16, by, bw, 32, start, admin)) {
            synchronized (sala.lock) { sala.sendRaw(running ? GameAction.ofPause() : GameAction.ofStart()); }
        }
        scene.trackButton(start, admin, mx + 16, by, bw, 32);
        int rx = mx + 16 + bw + 8;
        if (scene.drawButton(g, rx, by, bw, 32, "Rec", inside)) grabar();
        scene.trackButton("Rec", inside, rx, by, bw, 32);
        if (sala.recording) {
            g.setColor(REC);
            g.fillOval(rx + 10, by + 11, 10, 10);
        }
        int sx = rx + bw + 8;
        if (scene.drawButton(g, sx, by, bw, 32, "Settings", true)) alAbrirAjustes.run();
        scene.trackButton("Settings", true, sx, by, bw, 32);
        int lx = sx + bw + 8;
        if (scene.drawButton(g, lx, by, bw, 32, "Leave", true)) salir();
        scene.trackButton("Leave", true, lx, by, bw, 32);
    }

    /** Why the room ended: the last notice of its lines. */
    private static String lastNotice(RoomSession sala) {
        synchronized (sala.lines) {
            for (int i = sala.lines.size() - 1; i >= 0; i--) {
                if (sala.lines.get(i).startsWith("* ")) return sala.lines.get(i).substring(2);
            }
        }
        return "Se salió de la sala.";
    }

    /** The emoji ring: up to five of one's emojis around the middle; one touched goes out. */
    private void drawRing(CanvasGraphics g, RoomSession sala, int x, int y, int w, int h) {
        List<EmojiManager.EmojiEntry> ring = emojis.getRing();
        int size = 56, radius = 84, cx = x + w / 2, cy = y + h / 2;
        int outer = radius + size;
        g.setColor(RING);
        g.fillOval(cx - outer, cy - outer, outer * 2, outer * 2);
        scene.label("sala:emojis", cx - outer, cy - outer, outer * 2, outer * 2);
        if (ring.isEmpty()) {
            g.setColor(TEXT);
            scene.drawCentered(g, scene.font(0, 13), "Sin emojis: se eligen con tu cuenta.", cx - outer, outer * 2, cy + 5);
        }
        for (int i = 0; i < ring.size(); i++) {
            EmojiManager.EmojiEntry emoji = ring.get(i);
            double angle = -Math.PI / 2 + i * 2 * Math.PI / ring.size();
            int ex = cx + (int) Math.round(Math.cos(angle) * radius) - size / 2;
            int ey = cy + (int) Math.round(Math.sin(angle) * radius) - size / 2;
            if (i == emojis.selectedIndex || scene.isHovered(ex, ey, size, size)) {
                g.setColor(Scene.ACCENT_COLOR);
                g.fillOval(ex - 4, ey - 4, size + 8, size + 8);
            }
            BitmapImage image = emojis.imageOf(emoji.id);
            if (image != null) {
                g.drawImage(image, ex, ey, size, size, null);
            } else {
                g.setColor(TEXT);
                scene.drawCentered(g, scene.font(2, 12), emoji.name, ex, size, ey + size / 2 + 4);
            }
            scene.label("emoji:" + emoji.key, ex, ey, size, size);
            if (scene.claimClick(ex, ey, size, size)) {
                emojis.selectedIndex = i;
                ringOpen = false;
                send(sala, EmojiManager.encodeCode(emoji.id));
            }
        }
        // A click anywhere else closes it.
        if (scene.mouseClicked && !scene.mouseConsumed) ringOpen = false;
    }

    /** The password of a room that has one, before going in. */
    private void drawPassword(CanvasGraphics g, int x, int y, int w, int h) {
        int pw = Math.min(420, w - 40), ph = 150, px = x + (w - pw) / 2, py = y + (h - ph) / 2;
        scene.drawPanelBackground(g, px, py, pw, ph);
        scene.label("sala:clave", px, py, pw, ph);
        g.setColor(TEXT);
        scene.drawString(g, scene.font(4, 15), "Esta sala tiene clave", px + 16, py + 28);
        int fy = py + 44;
        g.setColor(FIELD);
        g.fillRoundRect(px + 16, fy, pw - 32, 30, 14, 14);
        g.setColor(TEXT);
        int end = scene.drawString(g, scene.normalFont, "•".repeat(password.length()), px + 26, Scene.centerY(g, scene.normalFont, fy, 30));
        if (scene.now / 500 % 2 == 0) g.fillRect(end + 1, fy + 7, 1, 16);
        scene.drawFocusGlow(g, fy, 30);
        boolean ok = password.length() > 0;
        int bw = (pw - 40) / 2, by = py + ph - 46;
        if (scene.drawButton(g, px + 16, by, bw, 32, "Ok", ok)) entrar(pendingLink, password.toString());
        scene.trackButton("Ok", ok, px + 16, by, bw, 32);
        if (scene.drawButton(g, px + 24 + bw, by, bw, 32, "Cancel", true)) pendingLink = null;
    }

    // ── Las salas de la red ─────────────────────────────────────────────────────────────

    /**
     * En LAN, fuera de una sala, se escuchan los avisos de la red y sus salas pasan a la lista de
     * salas; en una sala se deja de escuchar (la lista queda como estaba).
     */
    private void followNetwork() {
        boolean listen = web.lanMode && room == null;
        if (listen && lan == null) {
            lan = LanDiscovery.startListening();
            lan.onChange = () -> lanChanged = true;
            lanChanged = true;
        } else if (!listen && lan != null) {
            lan.close();
            lan = null;
        }
        if (!web.lanMode && published != null) {
            // Out of LAN the web's list comes back at its next poll; the network's rooms go now.
            if (web.rooms == published) web.rooms = Collections.emptyList();
            published = null;
        }
        if (lan != null && lanChanged) {
            lanChanged = false;
            List<MotorWebClient.Room> list = new ArrayList<>();
            for (LanDiscovery.PeerInfo peer : lan.getPeers()) list.add(lanRoom(peer));
            web.rooms = published = list;
        }
    }

    /** Una sala oída en la red, como las de la lista de salas: su link es ws://ip:puerto/?c=CODE. */
    static MotorWebClient.Room lanRoom(LanDiscovery.PeerInfo peer) {
        MotorWebClient.Room room = new MotorWebClient.Room();
        room.roomKey = peer.id;
        room.roomId = peer.id;
        room.roomName = peer.name.isEmpty() ? "Sala de " + peer.address : peer.name;
        room.link = peer.getWsUrl() + "?c=" + peer.id + (peer.hasKey ? "&p=1" : "");
        room.country = "";
        room.open = true;
        room.playerCount = peer.playerCount;
        room.maxPlayers = peer.slots;
        return room;
    }
}
