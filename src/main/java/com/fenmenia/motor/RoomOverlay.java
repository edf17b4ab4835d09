/*
 * Keeps the overlay state for a room that a web service drives, and draws that room's signs as
 * animated banners. The state covers home-room detection, tournament settings, avatar and shield
 * images, assigned countries and goal sounds. Data comes in through applyRoomData, applyMatchData,
 * onChatMessage and the remote-avatar setters. Images download on a single-thread executor that
 * only enterRoom, joinMatchmaking or putRemoteAvatar create; with no executor, no download is
 * queued. Banner images are built on a separate render thread through queueBanner and published in
 * currentRender. renderFrame, called per frame, promotes delayed goal banners, asks for renders at
 * new sizes and draws the fade and scale intro and outro.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.LinearShader;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.TextMetrics;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.Convolver;
import com.fenmenia.awt.image.Kernel;
import com.fenmenia.http.HttpClient;
import com.fenmenia.http.HttpRequest;
import com.fenmenia.http.HttpResponse;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Overlay for rooms run by the web: signed signs sent through the chat,
 * tournament data, avatars, assigned countries and goal sounds.
 *
 * The web marks its messages with invisible (zero-width) characters; a
 * message carrying one of those marks makes the room a "home room".
 */
final class RoomOverlay {
    /**
     * Zero-width marks that sign a message from the web.
     */
    static final String MARK_START = "\u200B\u200C"; // inicio
    /**
     * Checked after MARK_START in onChatMessage, so a message carrying several marks is shown by
     * the first of start, win, time and sound it contains.
     */
    static final String MARK_WIN = "\u200B\u2060";   // victoria
    static final String MARK_TIME = "\u200B\u2061";  // tiempo
    /**
     * A sign with this mark is shown with the chat color only, because showSign gets no color kind
     * for it.
     */
    static final String MARK_SOUND = "\u200B\u200B";
    /**
     * Makes hasMarker true, so the room becomes a home room, but onChatMessage has no branch for
     * it and shows no sign.
     */
    static final String MARK_EXTRA = "\u200B\u2062";

    /**
     * How old (in web time) a goal may be for its sound to still be played.
     */
    private static final int GOAL_WINDOW_MS = 4000;

    /**
     * Sent as the User-Agent header on every request built in downloadBytes.
     */
    private static final String USER_AGENT = "MotorEncaje/0.4";

    /**
     * LOGO_SIZE is the side of the square images loadImage produces. GOAL_DELAY_MS pushes a goal
     * banner's start into the future. HOLD_MS is the age at which the outro starts; banners are
     * dropped past HOLD_MS + 300 = 3500 ms.
     */
    private static final int LOGO_SIZE = 128,
            GOAL_DELAY_MS = 900, // the goal sign comes out a little after the goal
            HOLD_MS = 3200;

    /**
     * Waits between the attempts to find the goal in the web's data.
     */
    private static final int[] GOAL_RETRY_DELAYS_MS = {0, 150, 150, 150, 200, 300, 400, 500, 650};

    /**
     * The web's origin without a trailing slash; it can be changed with the
     * MOTOR_WEB environment variable.
     */
    static String getWebBase() {
        // A value that is unset or only blanks falls back to the built-in origin.
        String web = System.getenv("MOTOR_WEB");
        if (web == null || web.trim().isEmpty()) web = "https://encaje.example";
        // Trims, then strips every trailing slash, so a value ending in two slashes loses both.
        return web.trim().replaceAll("/+$", "");
    }

    /**
     * Null until enterRoom (public catalog), joinMatchmaking (houseBlue) or putRemoteAvatar
     * creates it. Every download path copies it to a local and skips queuing when it is null.
     * reset shuts it down and sets it back to null.
     */
    private ScheduledExecutorService executor;

    /**
     * Created together with the executor, so it is set before any task that calls downloadBytes
     * can run.
     */
    private HttpClient httpClient;

    /**
     * Stored in the caches for images that could not be loaded.
     */
    private static final BitmapImage EMPTY_IMAGE = new BitmapImage(1, 1, 2);

    /**
     * Keyed by the source URL exactly as given, relative or not. A value is either the squared
     * image or EMPTY_IMAGE after a failure; findLoadedImage turns EMPTY_IMAGE into null.
     */
    private final ConcurrentHashMap<String, BitmapImage> imageCache = new ConcurrentHashMap<>();

    /**
     * Avatar variant by source URL; the same image when the source is square.
     */
    private final ConcurrentHashMap<String, BitmapImage> shadowImageCache = new ConcurrentHashMap<>();

    /**
     * Height of the last queued render, compared in queueBanner with queuedBanner and queuedWidth
     * under the renderExecutor lock.
     */
    private int bannerHeight;

    /**
     * Hex colors per sign kind (inicio/victoria/tiempo) as sent by the web.
     */
    private final Map<String, String[]> colorsByKey = new ConcurrentHashMap<>();

    /**
     * A single thread builds the sign images.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so a pending render never keeps the JVM running.
        Thread t = new Thread(r, "cartel-de-la-casa");
        t.setDaemon(true);
        return t;
    });

    /**
     * Supplies the font, text measurement and text drawing that renderBannerImage uses.
     */
    private final Scene textRenderer;

    /**
     * No-op until the owner replaces it; every status and error line goes through here.
     */
    Consumer<String> logger = s -> {};

    RoomOverlay(Scene t) {
        this.textRenderer = t;
    }

    /**
     * Surface used only to measure text widths.
     */
    private CanvasGraphics scratchGraphics;

    /**
     * Lazily created and reused; renderBannerImage uses it only to measure line widths when
     * cutting the text image.
     */
    private CanvasGraphics obtainScratch() {
        if (scratchGraphics == null) {
            scratchGraphics = new BitmapImage(1, 1, 2).createRaster();
        }
        return scratchGraphics;
    }

    /**
     * URLs already queued for download. add returns false for a URL queued before, so each URL is
     * fetched once until reset clears the set or a rejected execute removes it again.
     */
    private final Set<String> pendingDownloads = ConcurrentHashMap.newKeySet();

    /**
     * loadWebAvatar, loadRoomAvatar and loadAvatarImage all delegate to loadImage; they differ
     * only by the caller that queues them.
     */
    private void loadWebAvatar(String u) {
        loadImage(u);
    }

    private void loadRoomAvatar(String u) {
        loadImage(u);
    }

    private void loadAvatarImage(String u) {
        loadImage(u);
    }

    /**
     * The sign being shown.
     */
    private volatile Banner currentBanner;

    /**
     * Goal sign waiting for its start time.
     */
    private volatile Banner goalBanner;

    /**
     * To avoid queueing the same render several times.
     */
    private Banner queuedBanner;

    /**
     * Width of the last queued render; see queueBanner.
     */
    private int queuedWidth;

    /**
     * Written by the render thread. renderFrame uses it only when its banner, width and height all
     * match the live banner and current area.
     */
    private volatile BannerRender currentRender;

    /**
     * Render built on the drawing thread when {@link #sizeFixed} is set.
     */
    private BannerRender cachedRender;

    /**
     * Area last seen by {@link #renderFrame}.
     */
    private volatile int screenWidth;

    /**
     * Together with screenWidth, gives showSign and showGoalBanner a size to queue a render before
     * the next frame arrives.
     */
    private volatile int screenHeight;

    /**
     * When set, the area size is not tracked and the sign render is built
     * while drawing instead of on the render thread.
     */
    boolean sizeFixed;

    private volatile BitmapImage tournamentLogo;

    /**
     * URL of the logo currently wanted. loadTournamentLogo stores its result only if this still
     * equals the URL it loaded, so stale downloads are dropped.
     */
    private volatile String tournamentLogoUrl;

    /**
     * Lowercase player name to avatar URL for the matchmaking match; it has the first say in
     * resolveAvatar.
     */
    private volatile Map<String, String> avatarUrls = new HashMap<>();

    private volatile BitmapImage redShieldImage;

    private volatile BitmapImage blueShieldImage;

    /**
     * The red and blue URLs play the same role for shields that tournamentLogoUrl plays for the
     * logo: loadShield assigns an image only to the side whose URL still matches.
     */
    private volatile String redShieldUrl;

    private volatile String blueShieldUrl;

    /**
     * Keyed by shield URL and never cleared, so switching back to an earlier shield reuses its
     * image without a download.
     */
    private final Map<String, BitmapImage> shieldCache = new ConcurrentHashMap<>();

    /**
     * Lowercase scorer name to sound spec, replaced as a whole by applyMatchData.
     */
    private volatile Map<String, Object> soundsByName = new HashMap<>();

    volatile boolean tournamentActive;

    volatile String redTeamCode;

    volatile String blueTeamCode;

    volatile String scoreboardStyle;

    volatile String pitchKey;

    volatile String stadiumKey;

    volatile String ballTexture;

    /**
     * Keeps its last value when a tournament gives no brightness number; clearTournament leaves it
     * untouched.
     */
    volatile double ballBrightness = 0.5;

    /**
     * Compared by identity in applyMatchData, so handing in the same map object again does
     * nothing.
     */
    private volatile Map<String, Object> lastMatchData;

    /**
     * Guarded by the object lock. It is bumped once per matchmaking goal and reset on
     * joinMatchmaking and reset, and it forms part of the key passed to pickWeighted.
     */
    private int goalSeq;

    /**
     * Goal sounds played in matchmaking matches.
     */
    volatile int goalCount;

    /**
     * The room this overlay follows.
     */
    private volatile String roomCode;

    /**
     * Web client that findGoalSound polls for room data and server time; playRoomGoalSound needs
     * it set and active.
     */
    volatile MotorWebClient matchState;

    volatile SoundEngine soundPlayer;

    /**
     * Room data updates handled and images loaded so far.
     */
    volatile int pollCount;

    /**
     * Incremented on the download thread each time loadImage stores a real image.
     */
    volatile int loadedCount;

    /**
     * "cuando" of the last goal whose sound was handled.
     */
    private volatile long lastGoalWhen;

    /**
     * Countries assigned by the web (lowercase alias -> country).
     */
    private volatile Map<String, String> assignedCountries = new HashMap<>();

    /**
     * Avatars of the room sent by the web (lowercase alias -> image URL).
     */
    private volatile Map<String, String> roomAvatarUrls = new HashMap<>();

    /**
     * Avatars set from outside (lowercase alias -> image URL).
     */
    private volatile Map<String, String> remoteAvatars = new HashMap<>();

    /**
     * Any one of these in a chat message makes hasMarker true; the order here does not change the
     * result.
     */
    private static final String[] MARKERS = {MARK_EXTRA, MARK_SOUND, MARK_START,
            MARK_WIN, MARK_TIME};

    /**
     * Runs on the render thread. On any failure it drops the banner if it is still current, so
     * renderFrame stops asking for renders of it. The previous currentRender is left as it was.
     */
    private void renderBanner(Banner b, int width, int height) {
        try {
            currentRender = buildRender(b, width, height);
        } catch (Throwable e) {
            if (currentBanner == b) {
                currentBanner = null;
            }
        }
    }

    private void loadTournamentLogo(String url) {
        try {
            // A relative URL is resolved against the site URL. The read may give null for bytes
            // that are not an image, which clears the logo.
            BitmapImage img = ImageScaler.readOrientedImage(fetchBytes(url.startsWith("http") ? url : MotorWebClient.siteUrl() + url));
            // A newer logo may have been requested while this one downloaded.
            if (url.equals(tournamentLogoUrl)) {
                tournamentLogo = img;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the download thread. On failure nothing is cached and the side keeps its URL, so
     * setShield with the same URL does not try again.
     */
    private void loadShield(String url) {
        try {
            BitmapImage img = ImageScaler.readOrientedImage(fetchBytes(url.startsWith("http") ? url : MotorWebClient.siteUrl() + url));
            if (img != null) {
                shieldCache.put(url, img);
                // Both checks run, so one shield used by both teams fills both sides from one
                // download.
                if (url.equals(redShieldUrl)) {
                    redShieldImage = img;
                }
                if (url.equals(blueShieldUrl)) {
                    blueShieldImage = img;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks for the last goal of the room in the web's data, retrying a few
     * times, and plays its sound.
     */
    private void findGoalSound(String room, MotorWebClient board, SoundEngine player) {
        try {
            // Up to nine attempts at cumulative waits of 0, 150, 300, 450, 650, 950, 1350, 1850
            // and 2500 ms after the goal call.
            for (int delay : GOAL_RETRY_DELAYS_MS) {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                // Stops as soon as the overlay has left or switched room.
                if (!room.equals(roomCode)) {
                    return;
                }
                Map<String, Object> data = board.latestRoomData();
                if (data == null) {
                    continue;
                }
                // Read once per attempt so that the goal's "cuando" is compared in web time, not
                // local time.
                long now = board.serverTimeMs();
                List<Object> rooms = JsonParser.asList(data.get("salas"));
                if (rooms == null) {
                    continue;
                }
                for (Object raw : rooms) {
                    Map<String, Object> sala = JsonParser.asMap(raw);
                    String link = sala == null ? null : JsonParser.asString(sala.get("link"), null);
                    // Only the entry whose link resolves to this room id counts.
                    if (link == null || !room.equals(RoomListLoader.extractRoomId(link))) {
                        continue;
                    }
                    Map<String, Object> goal = JsonParser.asMap(sala.get("ultimoGol"));
                    if (goal == null || !(goal.get("cuando") instanceof Number)) {
                        continue;
                    }
                    long when = ((Number) goal.get("cuando")).longValue();
                    // Example: now 10000 and when 5500 gives an age of 4500 > 4000, so the goal is
                    // too old and is skipped.
                    if (now - when > GOAL_WINDOW_MS || when == lastGoalWhen) {
                        continue;
                    }
                    Map<String, Object> sound = JsonParser.asMap(goal.get("sonido"));
                    boolean early = Boolean.TRUE.equals(goal.get("anticipado"));
                    // A goal reported early without a sound is not recorded; a later attempt may
                    // see it with its sound.
                    if (sound == null && early) {
                        continue;
                    }
                    // Recorded before the sound checks, so a goal with no usable sound is also not
                    // retried by later calls.
                    lastGoalWhen = when;
                    if (sound == null) {
                        logger.accept("[nuestra] ese gol no tiene sonido puesto");
                        return;
                    }
                    String audio = JsonParser.asString(sound.get("audio"), null);
                    if (audio == null) {
                        return;
                    }
                    // -1.0 marks "play to the end" when no end time is given.
                    double until = sound.get("hasta") instanceof Number
                            ? ((Number) sound.get("hasta")).doubleValue() : -1.0;
                    // Relative audio paths are resolved against the site URL; volume defaults to
                    // 1.0 and start to 0.0.
                    player.playUrlAsync(audio.startsWith("http") ? audio : MotorWebClient.siteUrl() + audio,
                            JsonParser.asDouble(sound.get("volumen"), 1.0),
                            JsonParser.asDouble(sound.get("desde"), 0.0), until);
                    return;
                }
            }
            // Reached only when every attempt passed without finding a fresh goal for this room.
            logger.accept("[nuestra] el gol no llegó a la web a tiempo: no suena nada");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            logger.accept("[nuestra] no se pudo buscar el sonido del gol: " + ConnectionErrors.describeError(e));
        }
    }

    /**
     * Called for each matching room entry whose clave is "torneos". With no "torneo" object, every
     * field becomes null except ballBrightness, and both shields and the logo are cleared.
     */
    private void applyTournament(Map<String, Object> sala) {
        tournamentActive = true;
        Map<String, Object> torneo = JsonParser.asMap(sala.get("torneo"));
        redTeamCode = torneo == null ? null : JsonParser.asString(torneo.get("siglaRojo"), null);
        blueTeamCode = torneo == null ? null : JsonParser.asString(torneo.get("siglaAzul"), null);
        Map<String, Object> marcador = torneo == null ? null : JsonParser.asMap(torneo.get("marcador"));
        scoreboardStyle = marcador == null ? null : JsonParser.asString(marcador.get("estilo"), null);
        Map<String, Object> cancha = torneo == null ? null : JsonParser.asMap(torneo.get("cancha"));
        pitchKey = cancha == null ? null : JsonParser.asString(cancha.get("clave"), null);
        Map<String, Object> estadio = torneo == null ? null : JsonParser.asMap(torneo.get("estadio"));
        stadiumKey = estadio == null ? null : JsonParser.asString(estadio.get("clave"), null);
        Map<String, Object> pelota = torneo == null ? null : JsonParser.asMap(torneo.get("pelota"));
        if (pelota != null && pelota.get("brillo") instanceof Number) {
            ballBrightness = ((Number) pelota.get("brillo")).doubleValue();
        }
        ballTexture = pelota == null ? null : JsonParser.asString(pelota.get("textura"), null);
        setShield(true, torneo == null ? null : JsonParser.asString(torneo.get("escudoRojo"), null));
        setShield(false, torneo == null ? null : JsonParser.asString(torneo.get("escudoAzul"), null));
        String logo = torneo == null ? null : JsonParser.asString(torneo.get("logoUrl"), null);
        // The default logo is not downloaded.
        if (logo != null && !logo.endsWith("/img/torneo-logo.png")) {
            if (!logo.equals(tournamentLogoUrl)) {
                tournamentLogoUrl = logo;
                Executor ex = executor;
                if (ex != null) {
                    try {
                        ex.execute(() -> loadTournamentLogo(logo));
                    } catch (RuntimeException ignored) {
                        // Clearing the URL lets the next room update see the logo as new and queue
                        // it again.
                        tournamentLogoUrl = null;
                    }
                }
            }
            return;
        }
        // Reached with no logo or the default logo; both fields are cleared so the default is
        // drawn by whoever reads them.
        tournamentLogo = null;
        tournamentLogoUrl = null;
    }

    /**
     * Any pending goal banner is cancelled first, even when the text is empty and nothing is
     * shown.
     */
    private void showSign(String text, int color, double scale, String colorKey) {
        goalBanner = null;
        // Collapses runs of whitespace to single spaces, which renderBannerImage's word split
        // relies on.
        String clean = text.trim().replaceAll("\\s+", " ");
        if (clean.isEmpty()) {
            return;
        }
        Banner b = new Banner();
        b.text = clean;
        // A negative color becomes white and any other keeps its low 24 bits. Example: -1 gives
        // 0xFFFFFF, and 0x00336699 stays 0x336699.
        b.color = color >= 0 ? 0xFFFFFF & color : 0xFFFFFF;
        b.scale = scale;
        // Takes the kind's hex list as it is now; a later room update does not change this banner.
        b.colorHexes = colorKey != null ? colorsByKey.get(colorKey) : null;
        b.timestampMs = System.nanoTime() / 1_000_000L;
        currentBanner = b;
        // Before the first frame screenWidth is 0, so queueBanner ignores the call and renderFrame
        // queues the render later.
        queueBanner(b, screenWidth, bannerHeightFor(screenHeight));
    }

    /**
     * Leaves ballBrightness and shieldCache alone.
     */
    private void clearTournament() {
        tournamentActive = false;
        redTeamCode = null;
        blueTeamCode = null;
        tournamentLogo = null;
        tournamentLogoUrl = null;
        scoreboardStyle = null;
        pitchKey = null;
        ballTexture = null;
        stadiumKey = null;
        redShieldImage = null;
        blueShieldImage = null;
        redShieldUrl = null;
        blueShieldUrl = null;
    }

    /**
     * A null URL clears that side. The same URL as before does nothing. A new URL takes a cached
     * image or null, and a download is queued only when the cache had none.
     */
    private void setShield(boolean red, String url) {
        if (url == null) {
            if (red) {
                redShieldImage = null;
                redShieldUrl = null;
                return;
            }
            blueShieldImage = null;
            blueShieldUrl = null;
            return;
        }
        if (!url.equals(red ? redShieldUrl : blueShieldUrl)) {
            if (red) {
                redShieldUrl = url;
            } else {
                blueShieldUrl = url;
            }
            BitmapImage img = shieldCache.get(url);
            if (red) {
                redShieldImage = img;
            } else {
                blueShieldImage = img;
            }
            if (img == null) {
                Executor ex = executor;
                if (ex != null) {
                    try {
                        ex.execute(() -> loadShield(url));
                    } catch (RuntimeException ignored) {
                        // Clearing the URL lets a later update with the same URL queue the
                        // download again.
                        if (red) {
                            redShieldUrl = null;
                        } else {
                            blueShieldUrl = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * 34% of the area height with a floor of 90. Example: 600 gives 204, and 200 gives 68, which
     * is raised to 90.
     */
    private static int bannerHeightFor(int areaH) {
        return (int) Math.round(Math.max(90.0, areaH * 0.34));
    }

    /**
     * Lookup order is match avatars, then room avatars (home rooms only), then remote avatars, all
     * by lowercase name.
     */
    private String resolveAvatar(String name) {
        String key = name.toLowerCase();
        String url = avatarUrls.get(key);
        if (url == null && houseRoom) {
            url = roomAvatarUrls.get(key);
        }
        if (url != null) {
            return url;
        }
        return remoteAvatars.get(key);
    }

    private static boolean hasMarker(String t) {
        for (String m : MARKERS) {
            if (t.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a shadow only when the core image loaded; loadImage stores the shadow first, so it
     * is present by then.
     */
    BitmapImage getShadowAvatar(String name) {
        if (findLoadedImage(name) == null) {
            return null;
        }
        return shadowImageCache.get(resolveAvatar(name));
    }

    /**
     * Lowercases the name. It returns early when the URL is unchanged and an executor exists;
     * otherwise it creates the executor if needed. The whole remote map is then replaced with this
     * one entry.
     */
    synchronized void putRemoteAvatar(String name, String url) {
        if (name == null || url == null) {
            return;
        }
        if (url.equals(remoteAvatars.get(name.toLowerCase())) && executor != null) {
            return;
        }
        if (executor == null) {
            httpClient = HttpClient.builder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lo-de-encaje");
                t.setDaemon(true);
                return t;
            });
        }
        Map<String, String> one = new HashMap<>();
        one.put(name.toLowerCase(), url);
        setRemoteAvatarMap(one);
    }

    /**
     * Used as given, without copying or lowercasing. Lookups use lowercase keys, so callers must
     * pass lowercase keys. Downloads are queued only when an executor exists.
     */
    void setRemoteAvatarMap(Map<String, String> avatars) {
        if (avatars == null) {
            return;
        }
        remoteAvatars = avatars;
        // Each URL is downloaded only once.
        Executor ex = executor;
        if (ex != null) {
            for (String u : avatars.values()) {
                if (pendingDownloads.add(u)) {
                    try {
                        ex.execute(() -> loadWebAvatar(u));
                    } catch (RuntimeException ignored) {
                        pendingDownloads.remove(u);
                    }
                }
            }
        }
    }

    /**
     * The banner's start lies GOAL_DELAY_MS in the future. It is queued at once so its render is
     * ready when renderFrame promotes it. Without colorHexes, every character uses the scorer's
     * color.
     */
    void showGoalBanner(Team scorer, int redGoals, int blueGoals) {
        Banner b = new Banner();
        b.text = "\u00a1GOL! " + redGoals + " - " + blueGoals;
        b.color = scorer.color;
        b.scale = 1.10;
        b.timestampMs = System.nanoTime() / 1_000_000L + GOAL_DELAY_MS;
        this.goalBanner = b;
        queueBanner(b, screenWidth, bannerHeightFor(screenHeight));
    }

    /**
     * True only in a home room; a banner set in a room that later stops being a home room does not
     * count.
     */
    boolean hasActiveBanner() {
        return currentBanner != null && houseRoom;
    }

    /**
     * Whether the room is known to be run by the web.
     */
    volatile boolean houseRoom;

    /**
     * Id of the matchmaking match being played, if any.
     */
    volatile String matchmakingId;

    /**
     * Needs a room code or a matchmaking id. Each update replaces colors and room avatars and may
     * replace assigned countries. A tournament is applied only for a listed entry of this room; if
     * the room is not listed, earlier tournament state stays.
     */
    void applyRoomData(Map<String, Object> room) {
        try {
            if (room == null || (roomCode == null && matchmakingId == null)) {
                return;
            }
            pollCount++;
            List<Object> torneos = JsonParser.asList(room.get("salas"));
            if (torneos != null) {
                for (Object rawT : torneos) {
                    Map<String, Object> torneo = JsonParser.asMap(rawT);
                    String tLink = torneo == null ? null : JsonParser.asString(torneo.get("link"), null);
                    // With only a matchmaking id, roomCode is null and no entry can match.
                    if (tLink == null || roomCode == null || !roomCode.equals(RoomListLoader.extractRoomId(tLink))) {
                        continue;
                    }
                    if (!houseRoom) {
                        houseRoom = true;
                        logger.accept("[nuestra] la sala es de Encaje (lo dice la web)");
                    }
                    if ("torneos".equals(JsonParser.asString(torneo.get("clave"), null))) {
                        applyTournament(torneo);
                    }
                }
            }
            // Hex colors of the signs by kind; a kind that doesn't come loses its colors.
            String[] kinds = {"inicio", "victoria", "tiempo"};
            for (String kind : kinds) {
                Map<String, Object> txt = JsonParser.asMap(room.get(kind));
                List<Object> cols = txt == null ? null : JsonParser.asList(txt.get("colores"));
                // An empty or missing list removes the kind. Example: no "victoria" makes later
                // victory signs use the chat color.
                if (cols != null && !cols.isEmpty()) {
                    String[] hex = new String[cols.size()];
                    for (int i = 0; i < hex.length; i++) {
                        // Non-string entries become their text form; colorAt falls back to the
                        // sign color for any that fail to parse.
                        hex[i] = String.valueOf(cols.get(i));
                    }
                    colorsByKey.put(kind, hex);
                } else {
                    colorsByKey.remove(kind);
                }
            }
            // Countries assigned by the web (lowercase alias -> country).
            Map<String, Object> assignments = JsonParser.asMap(room.get("paisesAsignados"));
            // When the key is absent, the previous assignment is kept rather than cleared.
            if (assignments != null) {
                Map<String, String> byAlias = new HashMap<>();
                for (Map.Entry<String, Object> e : assignments.entrySet()) {
                    if (e.getValue() instanceof String) {
                        byAlias.put(e.getKey().toLowerCase(), (String) e.getValue());
                    }
                }
                assignedCountries = byAlias;
            }
            // Avatars of the room (lowercase alias -> image URL).
            Map<String, Object> avatarsRm = JsonParser.asMap(room.get("avatares"));
            Map<String, String> roomAvatars = new HashMap<>();
            if (avatarsRm != null) {
                for (Map.Entry<String, Object> e : avatarsRm.entrySet()) {
                    if (e.getValue() instanceof String) {
                        roomAvatars.put(e.getKey().toLowerCase(), (String) e.getValue());
                    }
                }
            }
            // Replaced on every update; an absent "avatares" leaves an empty map.
            roomAvatarUrls = roomAvatars;
            // Download the avatars ahead, each URL only once.
            Executor ex = executor;
            // Room avatars are fetched only in home rooms, since resolveAvatar uses them only
            // there.
            if (houseRoom && ex != null) {
                for (String u : roomAvatars.values()) {
                    if (pendingDownloads.add(u)) {
                        try {
                            ex.execute(() -> loadRoomAvatar(u));
                        } catch (RuntimeException ignored) {
                            pendingDownloads.remove(u);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.accept("[nuestra] no se entendió lo que mandó la web: "
                    + ConnectionErrors.describeError(e));
        }
    }

    /**
     * Handles a chat message; only messages carrying a mark are shown as signs.
     */
    void onChatMessage(String text, int color) {
        if (text == null || !hasMarker(text)) {
            return;
        }
        if (!houseRoom) {
            houseRoom = true;
            logger.accept("[nuestra] la sala es de Encaje (llegó un aviso firmado)");
        }
        if (text.contains(MARK_START)) {
            showSign(text.replace(MARK_START, "").trim(), color, 1.0, "inicio");
            return;
        }
        if (text.contains(MARK_WIN)) {
            showSign(text.replace(MARK_WIN, "").trim(), color, 1.1, "victoria");
            return;
        }
        if (text.contains(MARK_TIME)) {
            showSign(text.replace(MARK_TIME, "").trim(), color, 1.1, "tiempo");
            return;
        }
        if (text.contains(MARK_SOUND)) {
            showSign(text.replace(MARK_SOUND, "").trim(), color, 1.0, null);
        }
    }

    /**
     * Needs a matchmaking id. Avatars and sounds are keyed by lowercase name and replace the old
     * maps. Avatar downloads are queued whenever an executor exists, whether or not the room is a
     * home room.
     */
    void applyMatchData(Map<String, Object> data) {
        if (data == null || data == lastMatchData || matchmakingId == null) {
            return;
        }
        // Stored before parsing, so a map that fails to parse is not retried.
        lastMatchData = data;
        try {
            Map<String, Object> avatars = JsonParser.asMap(data.get("avatares"));
            Map<String, String> byName = new HashMap<>();
            if (avatars != null) {
                for (Map.Entry<String, Object> e : avatars.entrySet()) {
                    if (e.getValue() instanceof String) {
                        byName.put(e.getKey().toLowerCase(), (String) e.getValue());
                    }
                }
            }
            avatarUrls = byName;
            Map<String, Object> sounds = JsonParser.asMap(data.get("sonidos"));
            Map<String, Object> soundsLower = new HashMap<>();
            if (sounds != null) {
                for (Map.Entry<String, Object> e : sounds.entrySet()) {
                    soundsLower.put(e.getKey().toLowerCase(), e.getValue());
                }
            }
            soundsByName = soundsLower;
            Executor ex = executor;
            if (ex != null) {
                for (String u : byName.values()) {
                    if (pendingDownloads.add(u)) {
                        try {
                            ex.execute(() -> loadAvatarImage(u));
                        } catch (RuntimeException ignored) {
                            pendingDownloads.remove(u);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.accept("[nuestra] no se entendió lo de la partida: " + ConnectionErrors.describeError(e));
        }
    }

    /**
     * Used as given; resolveTeamName looks keys up trimmed and lowercased, so the keys must
     * already be lowercase.
     */
    void setAssignedCountries(Map<String, String> countries) {
        assignedCountries = countries == null ? new HashMap<>() : countries;
    }

    /**
     * Plays the sound the web set for the room's last goal.
     */
    void playRoomGoalSound() {
        // Fields are copied to locals so the check and the new thread see the same values.
        MotorWebClient board = matchState;
        SoundEngine player = soundPlayer;
        String room = roomCode;
        if (board != null && player != null && room != null && board.active && houseRoom) {
            // One daemon thread per goal, since findGoalSound sleeps between its attempts.
            Thread thread = new Thread(() -> findGoalSound(room, board, player), "sonido-del-gol");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Plays the goal sound of a player in a matchmaking match.
     */
    void playGoalSound(String scorer) {
        String match = matchmakingId;
        if (match == null) {
            return;
        }
        int seq;
        synchronized (this) {
            // Counted even when the sound can't be played, so the sequence keeps matching the goal
            // number.
            seq = ++goalSeq;
        }
        SoundEngine player = soundPlayer;
        if (player == null || scorer == null) {
            return;
        }
        // The key is match, goal number and lowercase scorer, so the same goal always picks the
        // same entry. Example: match "m1", third goal, scorer "Ana" gives "m1#3#ana".
        Map<String, Object> sound = pickWeighted(JsonParser.asMap(soundsByName.get(scorer.toLowerCase())),
                match + "#" + seq + "#" + scorer.toLowerCase());
        String audio = null;
        if (sound != null) {
            audio = JsonParser.asString(sound.get("audio"), null);
        }
        if (audio != null) {
            double until = sound.get("hasta") instanceof Number ? ((Number) sound.get("hasta")).doubleValue() : -1.0;
            // Counts only goals that actually produced a sound.
            goalCount++;
            logger.accept("[nuestra] gol de " + scorer + " en la partida: suena " + JsonParser.asString(sound.get("nombre"), audio));
            player.playUrlAsync(audio.startsWith("http") ? audio : MotorWebClient.siteUrl() + audio,
                    JsonParser.asDouble(sound.get("volumen"), 1.0),
                    JsonParser.asDouble(sound.get("desde"), 0.0), until);
        }
    }

    synchronized void reset() {
        ExecutorService ex = executor;
        if (ex != null) {
            // shutdownNow interrupts a running download; loadImage then returns without caching a
            // failure.
            ex.shutdownNow();
        }
        executor = null;
        // imageCache, shieldCache, colorsByKey, roomAvatarUrls and assignedCountries are not
        // cleared here.
        pendingDownloads.clear();
        roomCode = null;
        houseRoom = false;
        clearTournament();
        matchmakingId = null;
        avatarUrls = new HashMap<>();
        remoteAvatars = new HashMap<>();
        soundsByName = new HashMap<>();
        lastMatchData = null;
        goalSeq = 0;
        currentBanner = null;
        goalBanner = null;
    }

    /**
     * Widths under 50 and heights under 1 are ignored. Identical requests are dropped under the
     * lock, and the task is submitted outside it. The single render thread runs the tasks in
     * order.
     */
    private void queueBanner(Banner b, int width, int height) {
        if (b == null || width < 50 || height < 1) {
            return;
        }
        synchronized (renderExecutor) {
            // The same banner object at the same size is already queued or rendered.
            if (queuedBanner == b && queuedWidth == width && bannerHeight == height) {
                return;
            }
            queuedBanner = b;
            queuedWidth = width;
            this.bannerHeight = height;
        }
        renderExecutor.execute(() -> this.renderBanner(b, width, height));
    }

    /**
     * Color of the character at {@code pos}: the sign's hex colors, the last
     * one repeated, or the sign's own color when there are none or the hex
     * is invalid.
     */
    private static Color colorAt(Banner t, int pos) {
        if (t.colorHexes == null || t.colorHexes.length == 0) {
            return new Color(t.color);
        }
        // Index is clamped to the last hex. Example: with 3 hexes, position 5 uses index 2, and
        // "#FF8800" parses to 0xFF8800.
        String h = t.colorHexes[Math.min(pos, t.colorHexes.length - 1)];
        try {
            return new Color(Integer.parseInt(h.replace("#", ""), 16) & 0x00FFFFFF);
        } catch (Exception e) {
            return new Color(t.color);
        }
    }

    /**
     * Builds three images: the clipped text with its shadow, a full-width band, and both merged.
     * renderFrame draws the merged image during the hold and the two parts separately while the
     * text is scaled in or out.
     */
    private BannerRender buildRender(Banner t, int w, int h) {
        BannerRender r = new BannerRender();
        r.banner = t;
        r.width = w;
        r.height = h;
        r.textImage = renderBannerImage(t, w);
        r.backdrop = new BitmapImage(w, h, 3);
        CanvasGraphics lb = r.backdrop.createRaster();
        // Dark band, transparent at the top and bottom edges.
        lb.setPaint(new LinearShader(0, 0, 0, h,
                new float[]{0f, 0.18f, 0.82f, 1f},
                new Color[]{new Color(8, 12, 16, 0),
                        new Color(8, 12, 16, 128),
                        new Color(8, 12, 16, 128),
                        new Color(8, 12, 16, 0)}));
        lb.fillRect(0, 0, w, h);
        lb.dispose();
        r.composed = new BitmapImage(w, h, 3);
        CanvasGraphics lc = r.composed.createRaster();
        lc.drawImage(r.backdrop, 0, 0, null);
        // Centered in the band; a text image taller than the band gets a negative y offset and is
        // cut at the band's edges.
        lc.drawImage(r.textImage, (w - r.textImage.getWidth()) / 2,
                (h - r.textImage.getHeight()) / 2, null);
        lc.dispose();
        return r;
    }

    /**
     * Cubic bezier easing with control points (x1, y1) and (x2, y2); t is
     * found from x by Newton iteration.
     */
    private static double cubicBezier(double x, double x1, double y1, double x2, double y2) {
        // Inputs outside 0..1 are clamped, so callers can pass ages past the animation length.
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        double t = x;
        for (int i = 0; i < 10; i++) {
            // ddx is x(t) minus the target x, and ddt is dx/dt; one Newton step is t - ddx/ddt.
            double a = 1 - t, ddx = 3 * a * a * t * x1 + 3 * a * t * t * x2 + t * t * t - x;
            double ddt = 3 * a * a * x1 + 6 * a * t * (x2 - x1) + 3 * t * t * (1 - x2);
            // A near-flat curve would make the step blow up, so iteration stops there.
            if (Math.abs(ddt) < 1e-6) {
                break;
            }
            // Kept inside 0..1 so the y formula stays on the curve; ten steps at most.
            t = Math.max(0, Math.min(1, t - ddx / ddt));
        }
        double u = 1 - t;
        return 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t;
    }

    private BitmapImage renderBannerImage(Banner t, int canvasW) {
        // scale × width / 26, clamped to 16..40. Example: width 800 at scale 1.1 gives 33.85;
        // width 1300 at scale 1.0 gives 50, clamped to 40.
        float size = (float) Math.max(16, Math.min(40, t.scale * canvasW / 26));
        TextFont primaryFont = textRenderer.normalFont.deriveStyleAndSize(1, size);
        CanvasGraphics m = new BitmapImage(1, 1, 2).createRaster();
        // Lines wrap at the canvas width less 32, but never below 60.
        int maxWidth = Math.max(60, canvasW - 32);
        // Wrap word by word.
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : t.text.split(" ", -1)) {
            String nxt = cur.length() == 0 ? word : cur + " " + word;
            // Only breaks when the line already has a word, so a single word wider than maxWidth
            // stays alone on its line.
            if (cur.length() > 0 && textRenderer.textWidth(m, primaryFont, nxt.trim()) > maxWidth) {
                lines.add(cur.toString());
                cur.setLength(0);
                cur.append(word);
            } else {
                cur.setLength(0);
                cur.append(nxt);
            }
        }
        lines.add(cur.toString());
        int lineH = (int) Math.ceil(size * 1.25);
        // 30 px padding above and below. Example: size 32 gives lineH 40, so two lines make 140.
        int height = lines.size() * lineH + 60;
        TextMetrics fm = m.getFontMetrics(primaryFont);
        // Baseline of the first line: top padding, plus half the spare line space, plus the
        // ascent.
        int textTop = 30 + (lineH - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
        m.dispose();
        int runeIndex;
        // Shadow: the text drawn in the shadow color, then blurred.
        BitmapImage textImage = new BitmapImage(canvasW, height, 2);
        CanvasGraphics g = textImage.createRaster();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK_ALIAS);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The shadow is drawn 3 px lower than the text drawn later.
            textRenderer.drawString(g, primaryFont, line, (canvasW - textRenderer.textWidth(g, primaryFont, line)) / 2, textTop + i * lineH + 3);
        }
        g.dispose();
        // Box blur: a 15x1 pass and a 1x15 pass, twice.
        float[] k = new float[15];
        Arrays.fill(k, 1f / 15);
        Convolver bb = new Convolver(new Kernel(15, 1, k), 0, null);
        Convolver bv = new Convolver(new Kernel(1, 15, k), 0, null);
        for (int i = 0; i < 2; i++) {
            // Each pass averages 15 pixels along one axis; two rounds of both axes give a softer,
            // wider shadow.
            textImage = bv.filter(bb.filter(textImage, null), null);
        }
        // The image is cut to the widest line plus 30px on each side.
        int textWide = 0;
        for (String l : lines) textWide = Math.max(textWide,
                textRenderer.textWidth(obtainScratch(), primaryFont, l));
        // Never wider than the canvas, so surfX is never negative.
        int surfW = Math.min(canvasW, textWide + 60);
        int surfX = (canvasW - surfW) / 2;
        BitmapImage textImageClipped = new BitmapImage(surfW, height, 3);
        CanvasGraphics lt = textImageClipped.createRaster();
        lt.translate(-surfX, 0); // keeps the full-width coordinates
        lt.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The blurred shadow is laid under the text at 85% opacity.
        lt.setComposite(AlphaComposite.SRC_OVER.derive(0.85f));
        lt.drawImage(textImage, 0, 0, null);
        lt.setComposite(AlphaComposite.SRC_OVER);
        // The text itself, in runs of characters of the same color.
        Color lastColor = null;
        runeIndex = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int x = (canvasW - textRenderer.textWidth(lt, primaryFont, line)) / 2;
            int y = textTop + i * lineH;
            StringBuilder run = new StringBuilder();
            for (int j = 0; j < line.length(); ) {
                int cp = line.codePointAt(j);
                j += Character.charCount(cp);
                // Colors are indexed by character across the whole sign, not per line.
                Color runeColor = colorAt(t, runeIndex++);
                if (!runeColor.equals(lastColor) && run.length() > 0) {
                    lt.setColor(lastColor);
                    // drawString returns the x after the run, so the next run starts where this
                    // one ended.
                    x = textRenderer.drawString(lt, primaryFont, run.toString(), x, y);
                    run.setLength(0);
                }
                run.appendCodePoint(cp);
                lastColor = runeColor;
            }
            if (run.length() > 0) {
                lt.setColor(lastColor);
                textRenderer.drawString(lt, primaryFont, run.toString(), x, y);
            }
            // Keeps indexes aligned with the original text, where the wrap replaced a space.
            // Example: "AB CD" split into "AB" and "CD" gives A=0, B=1, C=3, D=4.
            runeIndex++; // the line break counts as a character
            // Forces the next line's first run to set its color.
            lastColor = null;
        }
        lt.dispose();
        return textImageClipped;
    }

    /**
     * Runs on the download thread. Bytes that are not an image, and failures other than
     * interruption, store EMPTY_IMAGE so the URL is not treated as still loading.
     */
    private void loadImage(String logoUrl) {
        try {
            byte[] data = fetchBytes(logoUrl.startsWith("http") ? logoUrl : MotorWebClient.siteUrl() + logoUrl);
            BitmapImage photo = ImageScaler.readOrientedImage(data);
            if (photo == null) {
                imageCache.put(logoUrl, EMPTY_IMAGE);
                return;
            }
            BitmapImage core = ImageScaler.renderSquare(photo, LOGO_SIZE, false);
            // A square source reuses the core image instead of rendering a second one.
            BitmapImage shadow = (photo.getWidth() == photo.getHeight())
                    ? core
                    : ImageScaler.renderSquare(photo, LOGO_SIZE, true);
            // Stored before the core image, so whenever findLoadedImage sees the core image the
            // shadow is present.
            shadowImageCache.put(logoUrl, shadow);
            imageCache.put(logoUrl, core);
            loadedCount++;
        } catch (Throwable t) {
            // An interrupted download is not recorded as failed.
            if (t instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                return;
            }
            imageCache.put(logoUrl, EMPTY_IMAGE);
        }
    }

    private byte[] fetchBytes(String logoUrl) throws Exception {
        // Bytes already fetched for this URL are reused without a request.
        byte[] cached = ResponseCache.getBody(logoUrl);
        if (cached != null) {
            return cached;
        }
        byte[] body = downloadBytes(logoUrl);
        ResponseCache.putBody(logoUrl, body);
        return body;
    }

    private byte[] downloadBytes(String logoUrl) throws Exception {
        // Request timeout of 10 seconds, on top of the client's 8 second connect timeout.
        HttpRequest request = HttpRequest.builderFor(URI.create(logoUrl)).timeout(Duration.ofSeconds(10)).header("User-Agent", USER_AGENT).GET().build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 throws, and callers' catch blocks turn that into a missing
        // image.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("la web contestó " + response.statusCode());
        }
        // Checked after the whole body has arrived; bodies over 4,000,000 bytes are rejected.
        if (response.body().length > 4_000_000) {
            throw new IllegalStateException("llegó algo demasiado grande");
        }
        return response.body();
    }

    /**
     * Picks one entry of "azar" by its "peso", deterministically for the
     * given key; without "azar" the map itself is returned, and nothing when
     * all weights are zero.
     */
    static Map<String, Object> pickWeighted(Map<String, Object> suerte, String goalKey) {
        if (suerte == null) {
            return null;
        }
        // A map without "azar" is itself the sound spec.
        List<Object> cards = JsonParser.asList(suerte.get("azar"));
        if (cards == null) {
            return suerte;
        }
        double total = 0;
        for (Object o : cards) {
            Map<String, Object> c = JsonParser.asMap(o);
            if (c != null) {
                // Negative or missing weights count as 0.
                total += Math.max(0, JsonParser.asDouble(c.get("peso"), 0));
            }
        }
        if (total <= 0) {
            return null;
        }
        // Seeded with the key's hash, so the same key gives the same x. Example: weights 1 and 3
        // give a total of 4; x = 2.5 skips the first (2.5 ≥ 1, leaving 1.5) and picks the second
        // (1.5 < 3).
        double x = new Random(goalKey.hashCode()).nextDouble() * total;
        Map<String, Object> last = null;
        for (Object o : cards) {
            Map<String, Object> c = JsonParser.asMap(o);
            double w = c == null ? 0 : Math.max(0, JsonParser.asDouble(c.get("peso"), 0));
            if (w <= 0) {
                continue;
            }
            last = c;
            if (x < w) {
                return c;
            }
            x -= w;
        }
        return last; // rounding: the last entry with weight
    }

    /**
     * In a home room, the country assigned to the player (lowercased);
     * otherwise {@code hacTeam}.
     */
    String resolveTeamName(String housePlayer, String hacTeam) {
        if (houseRoom && housePlayer != null) {
            // The alias is trimmed and lowercased to match the keys stored by applyRoomData.
            String country = assignedCountries.get(housePlayer.trim().toLowerCase());
            if (country != null) {
                return country.toLowerCase();
            }
        }
        return hacTeam;
    }

    String currentBannerText() {
        Banner b = currentBanner;
        // Text of the current banner while it is at most 3500 ms old; no home-room check is made
        // here.
        return b != null && (System.nanoTime() / 1_000_000L - b.timestampMs) <= HOLD_MS + 300
                ? b.text : null;
    }

    synchronized void enterRoom(String roomId, boolean publicCatalog) {
        // reset clears most of this state already; the download executor is gone and is recreated
        // below only for public-catalog rooms.
        reset();
        roomCode = roomId;
        houseRoom = false;
        tournamentActive = false;
        redTeamCode = null;
        blueTeamCode = null;
        scoreboardStyle = null;
        pitchKey = null;
        stadiumKey = null;
        ballTexture = null;
        tournamentLogo = null;
        tournamentLogoUrl = null;
        redShieldImage = null;
        blueShieldImage = null;
        redShieldUrl = null;
        blueShieldUrl = null;
        currentBanner = null;
        goalBanner = null;
        if (roomId == null || !publicCatalog) {
            return;
        }
        httpClient = HttpClient.builder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lo-de-encaje");
            t.setDaemon(true);
            return t;
        });
        MotorWebClient board = matchState;
        if (board != null) {
            // Asks the web client for fresh data, so applyRoomData can soon mark the room and its
            // tournament.
            board.requestRefresh();
        }
    }

    /**
     * A matchmaking match always counts as a home room.
     */
    synchronized void joinMatchmaking(String id, boolean houseBlue) {
        if (id == null) {
            return;
        }
        // The goal counter restarts for each match, so goal keys start again at 1.
        matchmakingId = id;
        goalSeq = 0;
        if (!houseRoom) {
            houseRoom = true;
            logger.accept("[nuestra] la sala es de una partida del matchmaking: es de la casa");
        }
        // Only a blue home side creates the executor here; otherwise downloads wait for one from
        // another path.
        if (houseBlue && executor == null) {
            httpClient = HttpClient.builder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lo-de-encaje");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Null for a null name, a name with no URL, an image still loading, or one that failed.
     */
    BitmapImage findLoadedImage(String name) {
        if (name == null) {
            return null;
        }
        String k = resolveAvatar(name);
        if (k == null) return null;
        BitmapImage img = imageCache.get(k);
        return img == EMPTY_IMAGE ? null : img;
    }

    void drawBanner(CanvasGraphics g, int ax, int ay, int areaW, int areaH) {
        // Passes no pixel buffer, so drawing goes through the canvas path as far as PixelBlitter
        // allows.
        renderFrame(g, ax, ay, areaW, areaH, null, 0, 0);
    }

    void renderFrame(CanvasGraphics g, int ax, int ay, int areaW, int areaH,
                     int[] px, int pxKx, int pxKy) {
        long now = System.nanoTime() / 1_000_000L;
        // With sizeFixed, the area is not tracked and showSign queues at the last tracked size,
        // while renderFrame builds its own render below.
        if (!sizeFixed) {
            screenWidth = areaW;
            screenHeight = areaH;
        }
        // A goal sign whose time has come becomes the current sign.
        Banner pending = this.goalBanner;
        if (pending != null && now >= pending.timestampMs) {
            this.goalBanner = null;
            // A goal banner that comes due outside a home room is dropped, not shown.
            if (houseRoom) {
                this.currentBanner = pending;
            }
        }
        Banner live = this.currentBanner;
        if (live == null || !houseRoom || areaW < 50 || areaH < 50) {
            return;
        }
        // The band's top sits 28% of the way down the area.
        int baseY = ay + (int) Math.round(areaH * 0.28);
        int height = bannerHeightFor(areaH);
        BannerRender r = this.currentRender;
        // The render is built on this drawing thread and kept in cachedRender while the banner and
        // size stay the same.
        if (sizeFixed && (
                r == null || r.banner != live || r.width != areaW || r.height != height)) {
            BannerRender mine = cachedRender;
            if (mine == null || mine.banner != live || mine.width != areaW || mine.height != height) {
                mine = cachedRender = buildRender(live, areaW, height);
            }
            r = mine;
        }
        // Nothing is drawn until a matching render exists; the render is requested and the frame
        // returns.
        if (r == null || r.banner != live || r.width != areaW || r.height != height) {
            queueBanner(live, areaW, height);
            // The sign's time starts once it can be drawn.
            if (r == null || r.banner != live) {
                // Only moves the start forward, so the intro plays from the first frame that can
                // draw it.
                live.timestampMs = Math.max(live.timestampMs, now);
            }
            return;
        }
        long age = now - live.timestampMs;
        // Past 3500 ms the banner is dropped for good.
        if (age > HOLD_MS + 300) {
            this.currentBanner = null;
            return;
        }
        BitmapImage logo = r.textImage;
        BitmapImage backdrop = r.backdrop;
        BitmapImage composed = r.composed;
        // Between the intro and the outro the sign is drawn as it is.
        if (age >= 300 && age <= HOLD_MS) {
            // 256 means full opacity for PixelBlitter; the canvas is used when the pixel path does
            // not draw.
            if (!PixelBlitter.drawBitmapClipped(g, composed, ax, baseY, px, pxKx, pxKy, 256)) {
                g.drawImage(composed, ax, baseY, null);
            }
            return;
        }
        double alpha;
        double scale;
        // Intro covers ages 0 to 300. Alpha eases in over 180 ms. Scale goes from 0.86 to 1 over
        // 280 ms along a curve whose y1 of 1.5 overshoots past 1 before settling.
        if (age < HOLD_MS) {
            double t = age / 180.0;
            double k = cubicBezier(t, 0.25, 0.1, 0.25, 1.0);
            alpha = k;
            scale = 0.86 + 0.14 * cubicBezier(age / 280.0, 0.2, 1.5, 0.4, 1.0);
        } else {
            // Outro covers ages 3200 to 3500 and mirrors the intro; from age 3380 on, alpha is 0
            // and nothing is drawn.
            double t = (age - HOLD_MS) / 180.0;
            double k = cubicBezier(t, 0.25, 0.1, 0.25, 1.0);
            alpha = 1 - k;
            scale = 1 - 0.14 * cubicBezier((age - HOLD_MS) / 280.0, 0.2, 1.5, 0.4, 1.0);
        }
        if (alpha <= 0) {
            return;
        }
        Marker savedClip = g.getComposite();
        // Alpha mapped to 0..256. Example: alpha 0.5 gives 128.
        int alphaK = (int) Math.round(Math.min(1.0, alpha) * 256);
        // Try the pixel buffer first; fall back to the canvas.
        boolean opaqueOk = PixelBlitter.drawBitmapClipped(g, backdrop, ax, baseY, px, pxKx, pxKy, alphaK);
        // The text is scaled about its own center, which sits at the band's center.
        if (opaqueOk && PixelBlitter.drawBitmapTransformed(g, logo,
                ax + (areaW - logo.getWidth()) / 2.0 + logo.getWidth() / 2.0,
                baseY + (height - logo.getHeight()) / 2.0 + logo.getHeight() / 2.0,
                scale, px, pxKx, pxKy, alphaK)) {
            return;
        }
        g.setComposite(AlphaComposite.SRC_OVER.derive((float) Math.min(1.0, alpha)));
        // The backdrop is drawn on the canvas only if the pixel path did not already draw it.
        if (!opaqueOk) {
            g.drawImage(backdrop, ax, baseY, null);
        }
        AffineTransform saved = g.getTransform();
        RenderingHints.RenderingKey interpK = RenderingHints.KEY_INTERPOLATION;
        Object interpV = g.getRenderingHint(interpK);
        g.setRenderingHint(interpK, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Moves the origin to the band's center so scaling keeps the text centered.
        g.translate(ax + areaW / 2.0, baseY + height / 2.0);
        g.scale(scale, scale);
        g.drawImage(logo, -logo.getWidth() / 2, -logo.getHeight() / 2, null);
        g.setTransform(saved);
        // The old hint is restored only when one was set.
        if (interpV != null) {
            g.setRenderingHint(interpK, interpV);
        }
        g.setComposite(savedClip);
    }

    /**
     * Mutable sign data. renderFrame moves timestampMs forward, and renders match a banner by
     * identity, not by content.
     */
    private static final class Banner {
        String text;
        /**
         * 24-bit RGB used for every character when colorHexes is absent.
         */
        int color;
        /**
         * Multiplies the font size in renderBannerImage, within its 16 to 40 clamp.
         */
        double scale;
        /**
         * Hex colors of the sign kind, one per character.
         */
        String[] colorHexes;
        /**
         * Milliseconds from System.nanoTime marking the start of the animation; in the future for
         * pending goal banners.
         */
        long timestampMs;
    }

    /**
     * Filled once by buildRender and reused while banner, width and height match the frame.
     */
    private static final class BannerRender {
        Banner banner;
        int width;
        int height;
        BitmapImage textImage;
        BitmapImage backdrop;
        BitmapImage composed;
    }}
