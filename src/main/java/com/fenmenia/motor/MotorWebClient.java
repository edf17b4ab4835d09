package com.fenmenia.motor;

import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.http.HttpClient;
import com.fenmenia.http.HttpRequest;
import com.fenmenia.http.HttpResponse;
import com.fenmenia.imageio.ImageFiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The client of the project's web: the account and its session (and a second player's), how the
 * player entered (account, guest or LAN), the room list, the shop and what is worn, the profile,
 * friends and the group, news, and the JSON that the fetchers of owned pitches, stadiums, emojis
 * and the scoreboard ask for.
 *
 * <p>Every request runs on one daemon thread. The fields hold the last answers for the screens to
 * read; each action answers through its callback, on that thread, with an error text or null when
 * it went well.
 */
final class MotorWebClient {

    /**
     * The shop's slots, in the order the shop lists them: category key (as the web names it),
     * title, plural title, the item with its article, the items with theirs, the web's word for
     * the one worn, and the label of wearing none.
     */
    static final String[][] SLOTS = {
            {"camiseta", "Camiseta", "Camisetas", "la camiseta", "las camisetas", "puesta", "Ninguna"},
            {"festejo", "Festejo", "Festejos", "el festejo", "los festejos", "puesto", "Ninguno"},
            {"botines", "Botines", "Botines", "los botines", "los botines", "puestos", "Los de siempre"},
            {"arco", "Arco", "Arcos", "el arco", "los arcos", "puesto", "El de siempre"},
            {"sonido", "Sonido de gol", "Sonidos de gol", "el sonido de gol", "los sonidos de gol", "puesto", "Ninguno"},
            {"pelota", "Pelota", "Pelotas", "la pelota", "las pelotas", "puesta", "La de siempre"},
            {"marcador", "Marcador", "Marcadores", "el marcador", "los marcadores", "puesto", "El de fábrica"},
            {"estadio", "Estadio", "Estadios", "el estadio", "los estadios", "puesto", "Ninguno"},
            {"cancha", "Cancha", "Canchas", "la cancha", "las canchas", "puesta", "La normal"}};

    private static final String USER_AGENT = "MotorFenmeNia/0.5";
    // How long fetchCachedJson keeps an answer. Any change sent to the web empties the cache.
    private static final long JSON_CACHE_MS = 60_000L;

    private final Settings settings;
    private final HttpClient http = HttpClient.builder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "la-web");
        thread.setDaemon(true);
        return thread;
    });

    // The session: the web's token, the account it belongs to and when it ends (epoch ms).
    private volatile String token;
    private volatile String account;
    private volatile long expiresAt;
    // The second player's session, only for this run.
    private volatile String secondToken;
    private volatile String secondAccount;

    private volatile String entryMode;
    private volatile String guestName;

    /** True once start() runs: the web is polled and the fetchers may ask it. */
    volatile boolean active;
    /** Set while the program is in the background; nothing is asked meanwhile. */
    volatile boolean paused;
    /** Playing on the local network: the web is not polled. */
    volatile boolean lanMode;
    /** False after a request that got no answer at all; true again with the next answer. */
    volatile boolean online = true;

    volatile List<Room> rooms = Collections.emptyList();
    /** The last room list could not be read. */
    volatile boolean roomsFailed;
    private volatile Map<String, Object> roomData;
    // The web's clock minus this one, from the last room list.
    private volatile long serverOffset;

    volatile Profile profile;
    volatile long profileFetchedAt;
    volatile boolean profileLoading;
    volatile String profileError;
    /** The goal sounds of the account, with how they are picked; it comes with the profile. */
    volatile InventorySlot goalSounds;

    volatile Inventory inventory;
    volatile long shopFetchedAt;
    volatile boolean shopLoading;

    volatile Friends friends;
    private volatile long friendsFetchedAt;
    /** What the web said about the last friends or group action; "" when nothing. */
    volatile String friendsNotice = "";
    /** The query the results belong to, and the results. */
    volatile String searchQuery;
    volatile List<String> searchResults = Collections.emptyList();
    volatile boolean searching;
    private volatile String searchAsked;

    private volatile String presenceSent;
    private volatile long presenceSentAt;

    volatile List<News> news;
    private volatile long newsAskedAt;
    private volatile boolean newsLoading;

    private final Map<String, BitmapImage> images = new ConcurrentHashMap<>();
    private final Set<String> imagesAsked = ConcurrentHashMap.newKeySet();
    private final Map<String, Object[]> jsonCache = new ConcurrentHashMap<>();

    MotorWebClient(Settings settings) {
        this.settings = settings;
        // The session is kept in the settings: it stays open across runs until it ends.
        if (settings != null) {
            token = settings.getString("nh_sesion", null);
            account = settings.getString("nh_sesion_cuenta", null);
            try {
                expiresAt = Long.parseLong(settings.getString("nh_sesion_vence", "0"));
            } catch (NumberFormatException e) {
                expiresAt = 0;
            }
        }
    }

    /**
     * The web's origin without a trailing slash: the property motor.web or the variable
     * MOTOR_WEB (for example the local stand-in of stubs/web), or else the project's web.
     */
    static String siteUrl() {
        String web = System.getProperty("motor.web", System.getenv().getOrDefault("MOTOR_WEB", ""));
        if (web.trim().isEmpty()) web = "https://encaje.example";
        return web.trim().replaceAll("/+$", "");
    }

    /** Coins as the screens show them: 1234.5 gives "1.234,5"; null gives "—". */
    static String formatCoins(Double coins) {
        if (coins == null) return "—";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("#,##0.##", symbols).format(coins);
    }

    /** The row of SLOTS for a category key, or -1. */
    static int indexOfCategory(String category) {
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i][0].equals(category)) return i;
        }
        return -1;
    }

    /**
     * Starts polling: the room list every 4 seconds, or every 15 with the data saver
     * (nh_ahorro), and the friends every 10 while signed in.
     */
    void start() {
        if (active) return;
        active = true;
        worker.execute(this::pollOnSchedule);
    }

    private void pollOnSchedule() {
        poll(false);
        boolean saver = settings != null && settings.getBoolean("nh_ahorro", false);
        worker.schedule(this::pollOnSchedule, saver ? 15 : 4, TimeUnit.SECONDS);
    }

    /** Asks for the room list (and the friends) now instead of at the next poll. */
    void requestRefresh() {
        worker.execute(() -> poll(true));
    }

    // Never throws: a failed poll would stop the schedule.
    private void poll(boolean everything) {
        if (!active || paused || lanMode) return;
        try {
            Map<String, Object> data = requestJson("GET", "/api/salas", null, null, false);
            long now = System.currentTimeMillis();
            serverOffset = (long) JsonParser.asDouble(data.get("ahora"), now) - now;
            List<Room> list = new ArrayList<>();
            List<Object> salas = JsonParser.asList(data.get("salas"));
            if (salas != null) {
                for (Object o : salas) {
                    Map<String, Object> m = JsonParser.asMap(o);
                    if (m != null) list.add(Room.of(m));
                }
            }
            roomData = data;
            rooms = list;
            roomsFailed = false;
        } catch (Throwable t) {
            roomsFailed = true;
        }
        if (isLoggedIn() && (everything || System.currentTimeMillis() - friendsFetchedAt >= 10_000L)) {
            try {
                loadFriends();
            } catch (Throwable ignored) {
                // The friends stay as they were until the next poll.
            }
        }
    }

    /** The whole last answer of the room list (its "salas", the web's clock...), or null. */
    Map<String, Object> latestRoomData() {
        return roomData;
    }

    /** Now, on the web's clock. */
    long serverTimeMs() {
        return System.currentTimeMillis() + serverOffset;
    }

    /** The room with this code (or key), or null. */
    Room findRoomByKey(String key) {
        for (Room room : rooms) {
            if (key.equals(room.roomId) || key.equals(room.roomKey)) return room;
        }
        return null;
    }

    // ---- session and entry

    boolean isLoggedIn() {
        return token != null && System.currentTimeMillis() < expiresAt;
    }

    /** The signed-in account's name, or null. */
    String accountName() {
        return isLoggedIn() ? account : null;
    }

    /** Whole hours until the session ends. */
    int sessionHoursLeft() {
        return (int) Math.max(0, (expiresAt - System.currentTimeMillis()) / 3_600_000L);
    }

    /** "cuenta", "invitado" or "lan", or null before choosing. */
    String entryMode() {
        return entryMode;
    }

    /** The name given with the guest entry. */
    String guestName() {
        return guestName;
    }

    void setEntryMode(String mode, String name) {
        entryMode = mode;
        if ("invitado".equals(mode)) guestName = name;
        lanMode = "lan".equals(mode);
    }

    void login(String nick, String password, Consumer<String> done) {
        worker.execute(() -> {
            try {
                Map<String, Object> answer = openSession(nick, password);
                token = JsonParser.asString(answer.get("token"), null);
                account = JsonParser.asString(answer.get("nick"), nick);
                expiresAt = (long) JsonParser.asDouble(answer.get("vence"), 0);
                if (settings != null) {
                    settings.put("nh_sesion", token);
                    settings.put("nh_sesion_cuenta", account);
                    settings.put("nh_sesion_vence", expiresAt);
                }
                forgetAccountData();
                done.accept(null);
            } catch (Throwable t) {
                done.accept(ConnectionErrors.describeError(t));
            }
        });
    }

    private Map<String, Object> openSession(String nick, String password) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nick", nick);
        body.put("clave", password);
        return requestJson("POST", "/api/sesion", body, null, false);
    }

    /** Ends the session, here at once and on the web in the background. */
    void logout() {
        String ended = token;
        token = null;
        account = null;
        expiresAt = 0;
        if (settings != null) {
            settings.put("nh_sesion", null);
            settings.put("nh_sesion_cuenta", null);
            settings.put("nh_sesion_vence", null);
        }
        if (ended != null) closeSessionLater(ended);
    }

    private void closeSessionLater(String ended) {
        worker.execute(() -> {
            try {
                requestJson("DELETE", "/api/sesion", null, ended, true);
            } catch (Throwable ignored) {
                // The session ends on the web by itself anyway.
            }
        });
    }

    /** Forgets what the account brought: profile, shop, friends, searches. */
    void clearSession() {
        forgetAccountData();
    }

    private void forgetAccountData() {
        profile = null;
        profileFetchedAt = 0;
        profileError = null;
        goalSounds = null;
        inventory = null;
        shopFetchedAt = 0;
        friends = null;
        friendsFetchedAt = 0;
        friendsNotice = "";
        searchQuery = null;
        searchAsked = null;
        searchResults = Collections.emptyList();
        presenceSent = null;
        jsonCache.clear();
    }

    /** Whether an account has that name, so a guest can't take it. */
    void checkNameTaken(String name, Consumer<Boolean> done) {
        worker.execute(() -> {
            boolean taken;
            try {
                taken = Boolean.TRUE.equals(requestJson("GET", "/api/nombres?nombre=" + encode(name), null, null, false).get("ocupado"));
            } catch (Throwable t) {
                // Without the web the name can't be checked, and playing as a guest goes on.
                taken = false;
            }
            done.accept(taken);
        });
    }

    String secondPlayerName() {
        return secondToken != null ? secondAccount : null;
    }

    void loginSecondPlayer(String nick, String password, Consumer<String> done) {
        worker.execute(() -> {
            try {
                Map<String, Object> answer = openSession(nick, password);
                secondAccount = JsonParser.asString(answer.get("nick"), nick);
                secondToken = JsonParser.asString(answer.get("token"), null);
                done.accept(null);
            } catch (Throwable t) {
                done.accept(ConnectionErrors.describeError(t));
            }
        });
    }

    void logoutSecondPlayer() {
        String ended = secondToken;
        secondToken = null;
        secondAccount = null;
        if (ended != null) closeSessionLater(ended);
    }

    // ---- profile and shop

    void fetchProfile() {
        if (profileLoading) return;
        profileLoading = true;
        profileFetchedAt = System.currentTimeMillis();
        worker.execute(() -> {
            try {
                loadProfile();
            } catch (Throwable t) {
                profileError = ConnectionErrors.describeError(t);
            } finally {
                profileLoading = false;
            }
        });
    }

    private void loadProfile() throws Exception {
        Map<String, Object> m = requestJson("GET", "/api/cuenta", null, null, true);
        Profile p = new Profile();
        p.score = intOrNull(m.get("puntaje"));
        p.played = intOrNull(m.get("partidos"));
        p.won = intOrNull(m.get("ganados"));
        p.lost = intOrNull(m.get("perdidos"));
        p.goals = intOrNull(m.get("goles"));
        p.division = JsonParser.asString(m.get("division"), "—");
        p.coins = m.get("monedas") instanceof Number ? ((Number) m.get("monedas")).doubleValue() : null;
        p.avatarPath = JsonParser.asString(m.get("foto"), null);
        p.freePhoto = Boolean.TRUE.equals(m.get("fotoGratis"));
        p.photoPrice = (int) JsonParser.asDouble(m.get("precioFoto"), 0);
        p.discordName = JsonParser.asString(m.get("discord"), null);
        p.twitchName = JsonParser.asString(m.get("twitch"), null);
        p.twitchAvailable = Boolean.TRUE.equals(m.get("twitchDisponible"));
        p.detectedCountry = JsonParser.asString(m.get("paisDetectado"), null);
        p.assignedFlag = JsonParser.asString(m.get("bandera"), null);
        p.chosenFlag = JsonParser.asString(m.get("banderaElegida"), null);
        p.assignedBy = JsonParser.asString(m.get("banderaPor"), null);
        Map<String, Object> sounds = JsonParser.asMap(m.get("sonidos"));
        goalSounds = sounds == null ? null : InventorySlot.of(sounds);
        profile = p;
        profileError = null;
    }

    void fetchShop() {
        if (shopLoading) return;
        shopLoading = true;
        shopFetchedAt = System.currentTimeMillis();
        worker.execute(() -> {
            try {
                loadShop();
            } catch (Throwable ignored) {
                // The shop tab offers to try again.
            } finally {
                shopLoading = false;
            }
        });
    }

    private void loadShop() throws Exception {
        Map<String, Object> m = requestJson("GET", "/api/tienda/mia", null, null, true);
        Inventory inv = new Inventory();
        inv.coins = m.get("monedas") instanceof Number ? ((Number) m.get("monedas")).doubleValue() : null;
        Map<String, Object> slots = JsonParser.asMap(m.get("ranuras"));
        for (int i = 0; i < SLOTS.length; i++) {
            Map<String, Object> slot = slots == null ? null : JsonParser.asMap(slots.get(SLOTS[i][0]));
            inv.slots[i] = slot == null ? null : InventorySlot.of(slot);
        }
        inventory = inv;
    }

    /** Wears the item (null: none) in the slot; the shop is read again before answering. */
    void equipItem(int slot, String itemId, Consumer<String> done) {
        worker.execute(() -> {
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("categoria", SLOTS[slot][0]);
                body.put("item", itemId);
                requestJson("POST", "/api/tienda/poner", body, null, true);
                loadShop();
                done.accept(null);
            } catch (Throwable t) {
                done.accept("No se pudo cambiar " + SLOTS[slot][3] + ": " + ConnectionErrors.describeError(t));
            }
        });
    }

    /** How goal sounds are picked: null (the one worn), "auto" or "manual" with the shares. */
    void saveGoalSoundMode(String mode, Map<String, Integer> shares, Consumer<String> done) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("modo", mode);
        body.put("pesos", new LinkedHashMap<>(shares));
        worker.execute(() -> {
            try {
                Map<String, Object> answer = requestJson("POST", "/api/cuenta/sonidos", body, null, true);
                Map<String, Object> sounds = JsonParser.asMap(answer.get("sonidos"));
                if (sounds != null) goalSounds = InventorySlot.of(sounds);
                done.accept(null);
            } catch (Throwable t) {
                done.accept(ConnectionErrors.describeError(t));
            }
        });
    }

    /** Sends a new profile photo; the profile is read again before answering. */
    void uploadAvatar(byte[] image, String mimeType, Consumer<String> done) {
        worker.execute(() -> {
            try {
                answerOf(send("POST", siteUrl() + "/api/cuenta/foto", image, mimeType, bearer(null, true)));
                jsonCache.clear();
                loadProfile();
                done.accept(null);
            } catch (Throwable t) {
                done.accept(ConnectionErrors.describeError(t));
            }
        });
    }

    /** The flag the player chose (null: none); the profile is read again before answering. */
    void saveFlag(String code, Consumer<String> done) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bandera", code);
        worker.execute(() -> {
            try {
                requestJson("POST", "/api/cuenta/bandera", body, null, true);
                loadProfile();
                done.accept(null);
            } catch (Throwable t) {
                done.accept(ConnectionErrors.describeError(t));
            }
        });
    }

    /** Asks the web where to link an outside account; answers {url, null} or {null, error}. */
    void linkAccount(String service, Consumer<String[]> done) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("servicio", service);
        worker.execute(() -> {
            try {
                String url = JsonParser.asString(requestJson("POST", "/api/cuenta/vincular", body, null, true).get("url"), null);
                if (url == null) throw new IllegalStateException("La web no dio adónde ir.");
                done.accept(new String[]{url.startsWith("/") ? siteUrl() + url : url, null});
            } catch (Throwable t) {
                done.accept(new String[]{null, ConnectionErrors.describeError(t)});
            }
        });
    }

    // ---- friends and the group

    /** Where the player is ("inicio", "sala", "buscando"); sent when it changes, or each minute. */
    void setPresence(String where) {
        long now = System.currentTimeMillis();
        if (where.equals(presenceSent) && now - presenceSentAt < 60_000L) return;
        presenceSent = where;
        presenceSentAt = now;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("donde", where);
        worker.execute(() -> {
            try {
                requestJson("POST", "/api/amigos/presencia", body, null, true);
            } catch (Throwable ignored) {
                // Sent again within a minute.
            }
        });
    }

    private void loadFriends() throws Exception {
        friendsFetchedAt = System.currentTimeMillis();
        Map<String, Object> m = requestJson("GET", "/api/amigos", null, null, true);
        Friends f = new Friends();
        f.maxGroupSize = (int) JsonParser.asDouble(m.get("cupoGrupo"), 4);
        for (Map<String, Object> a : maps(m.get("amigos"))) {
            Friend friend = new Friend();
            friend.name = JsonParser.asString(a.get("nombre"), "");
            friend.online = Boolean.TRUE.equals(a.get("conectado"));
            friend.activity = JsonParser.asString(a.get("actividad"), null);
            friend.inGroup = Boolean.TRUE.equals(a.get("enGrupo"));
            f.friends.add(friend);
        }
        for (Map<String, Object> a : maps(m.get("pedidos"))) {
            Friend request = new Friend();
            request.name = JsonParser.asString(a.get("nombre"), "");
            f.incoming.add(request);
        }
        List<Object> sent = JsonParser.asList(m.get("enviados"));
        if (sent != null) {
            for (Object o : sent) {
                if (o instanceof String) f.outgoing.add((String) o);
            }
        }
        Map<String, Object> group = JsonParser.asMap(m.get("grupo"));
        if (group != null) {
            f.leader = JsonParser.asString(group.get("lider"), null);
            for (Map<String, Object> a : maps(group.get("miembros"))) {
                GroupMember member = new GroupMember();
                member.name = JsonParser.asString(a.get("nombre"), "");
                member.online = Boolean.TRUE.equals(a.get("conectado"));
                f.groupMembers.add(member);
            }
        }
        for (Map<String, Object> a : maps(m.get("invitaciones"))) {
            Invitation invitation = new Invitation();
            invitation.id = JsonParser.asString(a.get("id"), "");
            invitation.from = JsonParser.asString(a.get("de"), "");
            f.invitations.add(invitation);
        }
        friends = f;
    }

    // Sends a friends or group action, then reads the friends again. A refusal shows as the notice.
    private void friendsAction(String path, Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        worker.execute(() -> {
            try {
                requestJson("POST", path, body, null, true);
                friendsNotice = "";
            } catch (Throwable t) {
                friendsNotice = ConnectionErrors.describeError(t);
            }
            try {
                loadFriends();
            } catch (Throwable ignored) {
                // The next poll tries again.
            }
        });
    }

    void sendFriendRequest(String name) {
        friendsAction("/api/amigos/pedir", "nombre", name);
    }

    void answerFriendRequest(String name, boolean accept) {
        friendsAction("/api/amigos/responder", "nombre", name, "acepta", accept);
    }

    /** Removes a friend, or takes back a request sent to that account. */
    void removeFriend(String name) {
        friendsAction("/api/amigos/quitar", "nombre", name);
    }

    void inviteToGroup(String name) {
        friendsAction("/api/grupo/invitar", "nombre", name);
    }

    void answerInvitation(String id, boolean accept) {
        friendsAction("/api/grupo/responder", "id", id, "acepta", accept);
    }

    void leaveGroup() {
        friendsAction("/api/grupo/salir");
    }

    void kickFromGroup(String name) {
        friendsAction("/api/grupo/sacar", "nombre", name);
    }

    /**
     * Looks for accounts whose name has the text. Called with the field's text on every frame:
     * only a text not asked before goes to the web, and texts under two letters find nothing.
     */
    void searchAccounts(String query) {
        if (query.equals(searchAsked)) return;
        searchAsked = query;
        if (query.length() < 2 || !isLoggedIn()) {
            searchResults = Collections.emptyList();
            searchQuery = query;
            searching = false;
            return;
        }
        searching = true;
        worker.execute(() -> {
            List<String> found = new ArrayList<>();
            try {
                List<Object> list = JsonParser.asList(requestJson("GET", "/api/cuentas/buscar?q=" + encode(query), null, null, true).get("cuentas"));
                if (list != null) {
                    for (Object o : list) {
                        if (o instanceof String) found.add((String) o);
                    }
                }
            } catch (Throwable ignored) {
                // Shown as nothing found.
            }
            // Only the answer to the latest text counts; the results go before their query.
            if (query.equals(searchAsked)) {
                searchResults = found;
                searchQuery = query;
                searching = false;
            }
        });
    }

    // ---- news and images

    /** Reads the news, at most every 10 minutes (every 15 seconds while there are none). */
    void requestNews() {
        long now = System.currentTimeMillis();
        if (newsLoading || now - newsAskedAt < (news == null ? 15_000L : 600_000L)) return;
        newsLoading = true;
        newsAskedAt = now;
        worker.execute(() -> {
            try {
                List<News> list = new ArrayList<>();
                for (Map<String, Object> m : maps(requestJson("GET", "/api/novedades", null, null, false).get("novedades"))) {
                    News item = new News();
                    item.id = (int) JsonParser.asDouble(m.get("id"), 0);
                    item.title = JsonParser.asString(m.get("titulo"), "");
                    item.body = JsonParser.asString(m.get("texto"), "");
                    item.date = (long) JsonParser.asDouble(m.get("fecha"), 0);
                    String image = JsonParser.asString(m.get("imagen"), null);
                    item.imageUrl = image == null || image.startsWith("http") ? image : siteUrl() + image;
                    list.add(item);
                }
                news = list;
            } catch (Throwable ignored) {
                // Asked again later.
            } finally {
                newsLoading = false;
            }
        });
    }

    /**
     * The image at that URL once it is loaded, else null. The first call starts its download (or
     * reads it from the response cache); an image that fails is not asked again.
     */
    BitmapImage cachedImage(String url) {
        BitmapImage image = images.get(url);
        if (image == null && imagesAsked.add(url)) {
            worker.execute(() -> {
                try {
                    byte[] body = ResponseCache.getBody(url);
                    if (body == null) {
                        body = download(url);
                        ResponseCache.putBody(url, body);
                    }
                    BitmapImage decoded = ImageFiles.decodeStream(new ByteArrayInputStream(body));
                    if (decoded != null) images.put(url, decoded);
                } catch (Throwable ignored) {
                    // No image: the screen keeps its placeholder.
                }
            });
        }
        return image;
    }

    /** The body at that URL; blocks. Anything but 200 throws. */
    byte[] download(String url) throws Exception {
        HttpResponse<byte[]> response = send("GET", url, null, null, null);
        if (response.statusCode() != 200) throw new IllegalStateException("la web contestó " + response.statusCode());
        return response.body();
    }

    // ---- JSON requests

    /** A GET of the signed-in account, answered from memory when it was asked within a minute. */
    Map<String, Object> fetchCachedJson(String path) throws Exception {
        String key = account + " " + path;
        Object[] kept = jsonCache.get(key);
        long now = System.currentTimeMillis();
        if (kept != null && now - (long) kept[0] < JSON_CACHE_MS) {
            @SuppressWarnings("unchecked")
            Map<String, Object> answer = (Map<String, Object>) kept[1];
            return answer;
        }
        Map<String, Object> answer = requestJson("GET", path, null, null, true);
        jsonCache.put(key, new Object[]{now, answer});
        return answer;
    }

    /**
     * Sends a request to the web and reads its JSON object. body, when not null, goes as JSON.
     * With auth, the session goes along: the given token, or the account's. A refusal throws
     * with the web's text; no answer at all throws IOException.
     */
    Map<String, Object> requestJson(String method, String path, Object body, String token, boolean auth) throws Exception {
        if (!"GET".equals(method)) jsonCache.clear();
        byte[] bytes = body == null ? null : toJson(body).getBytes(StandardCharsets.UTF_8);
        return answerOf(send(method, siteUrl() + path, bytes, bytes == null ? null : "application/json", bearer(token, auth)));
    }

    private String bearer(String given, boolean auth) {
        if (!auth) return null;
        String chosen = given != null ? given : isLoggedIn() ? token : null;
        if (chosen == null) throw new IllegalStateException("Entrá con tu cuenta.");
        return chosen;
    }

    private HttpResponse<byte[]> send(String method, String url, byte[] body, String contentType, String bearer) throws IOException, InterruptedException {
        HttpRequest.RequestBuilder request = HttpRequest.builderFor(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", USER_AGENT)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        if (contentType != null) request.header("Content-Type", contentType);
        try {
            HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            online = true;
            return response;
        } catch (IOException e) {
            online = false;
            throw e;
        }
    }

    // The answer's JSON object. An error status throws with the web's "error" text.
    private static Map<String, Object> answerOf(HttpResponse<byte[]> response) {
        String text = new String(response.body(), StandardCharsets.UTF_8);
        Map<String, Object> answer = null;
        try {
            answer = text.trim().isEmpty() ? null : JsonParser.asMap(JsonParser.parse(text));
        } catch (IllegalArgumentException notJson) {
            // Only the status is left to go by.
        }
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            String error = answer == null ? null : JsonParser.asString(answer.get("error"), null);
            throw new IllegalStateException(error != null ? error : "la web contestó " + response.statusCode());
        }
        return answer != null ? answer : new LinkedHashMap<>();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Integer intOrNull(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private static List<Map<String, Object>> maps(Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> list = JsonParser.asList(value);
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> m = JsonParser.asMap(o);
                if (m != null) out.add(m);
            }
        }
        return out;
    }

    // Writes maps, lists, strings, numbers, booleans and null as JSON.
    private static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            out.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                writeJson(out, String.valueOf(e.getKey()));
                out.append(':');
                writeJson(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object o : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                writeJson(out, o);
            }
            out.append(']');
        } else {
            String s = String.valueOf(value);
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    // ---- what the web answers

    static final class Profile {
        Integer score, played, won, lost, goals;
        String division;
        Double coins;
        /** The photo's path on the web, to append to siteUrl(); null without a photo. */
        String avatarPath;
        boolean freePhoto;
        int photoPrice;
        String discordName, twitchName;
        boolean twitchAvailable;
        /** The country the web sees the player in, the flag it gives, the one chosen, and why. */
        String detectedCountry, assignedFlag, chosenFlag, assignedBy;
    }

    static final class Inventory {
        Double coins;
        /** One per row of SLOTS; null when the web sent nothing for it. */
        InventorySlot[] slots = new InventorySlot[SLOTS.length];
    }

    static final class InventorySlot {
        List<SlotItem> items = new ArrayList<>();
        /** The item worn, or null. */
        String equippedId;
        /** null: the one worn; "auto" or "manual": one at random, with even or chosen shares. */
        String mode;
        Map<String, Integer> weights = new LinkedHashMap<>();

        static InventorySlot of(Map<String, Object> m) {
            InventorySlot slot = new InventorySlot();
            for (Map<String, Object> i : maps(m.get("items"))) {
                SlotItem item = new SlotItem();
                item.id = JsonParser.asString(i.get("id"), "");
                item.name = JsonParser.asString(i.get("nombre"), item.id);
                item.equippable = !Boolean.FALSE.equals(i.get("equipable"));
                item.count = (int) JsonParser.asDouble(i.get("cantidad"), 1);
                slot.items.add(item);
            }
            slot.equippedId = JsonParser.asString(m.get("puesto"), null);
            slot.mode = JsonParser.asString(m.get("modo"), null);
            Map<String, Object> weights = JsonParser.asMap(m.get("pesos"));
            if (weights != null) {
                for (Map.Entry<String, Object> e : weights.entrySet()) {
                    slot.weights.put(e.getKey(), (int) JsonParser.asDouble(e.getValue(), 0));
                }
            }
            return slot;
        }
    }

    static final class SlotItem {
        String id, name;
        boolean equippable;
        int count;
    }

    static final class Friends {
        int maxGroupSize;
        /** The group's leader; null without a group. */
        String leader;
        List<Invitation> invitations = new ArrayList<>();
        List<GroupMember> groupMembers = new ArrayList<>();
        List<Friend> friends = new ArrayList<>();
        /** Requests received. */
        List<Friend> incoming = new ArrayList<>();
        /** Names the requests went to. */
        List<String> outgoing = new ArrayList<>();

        boolean hasGroup() {
            return !groupMembers.isEmpty();
        }

        boolean isLeader(String name) {
            return leader != null && leader.equalsIgnoreCase(name);
        }
    }

    static final class Invitation {
        String from, id;
    }

    static final class GroupMember {
        String name;
        boolean online;
    }

    static final class Friend {
        String name;
        boolean online;
        /** "sala", "buscando" or where else the friend is. */
        String activity;
        boolean inGroup;
    }

    static final class Room {
        /** The web's key for the room, its name, its join link, and the code in that link. */
        String roomKey, roomName, link, roomId;
        String country;
        /** Opened by a hoster abroad rather than by the project. */
        boolean external;
        boolean open, inGame;
        int playerCount, maxPlayers, redScore, blueScore;
        List<RoomPlayer> players = new ArrayList<>();

        static Room of(Map<String, Object> m) {
            Room room = new Room();
            room.roomKey = JsonParser.asString(m.get("clave"), "");
            room.roomName = JsonParser.asString(m.get("nombre"), room.roomKey);
            room.link = JsonParser.asString(m.get("link"), null);
            room.roomId = RoomListLoader.extractRoomId(room.link);
            room.country = JsonParser.asString(m.get("pais"), "");
            room.external = Boolean.TRUE.equals(m.get("externa"));
            room.open = Boolean.TRUE.equals(m.get("abierta"));
            room.inGame = Boolean.TRUE.equals(m.get("jugando"));
            room.redScore = (int) JsonParser.asDouble(m.get("rojo"), 0);
            room.blueScore = (int) JsonParser.asDouble(m.get("azul"), 0);
            room.maxPlayers = (int) JsonParser.asDouble(m.get("cupo"), 0);
            for (Map<String, Object> p : maps(m.get("jugadores"))) {
                RoomPlayer player = new RoomPlayer();
                player.name = JsonParser.asString(p.get("nombre"), "");
                player.team = (int) JsonParser.asDouble(p.get("equipo"), 0);
                player.emoji = JsonParser.asString(p.get("emoji"), null);
                player.elo = intOrNull(p.get("elo"));
                room.players.add(player);
            }
            room.playerCount = (int) JsonParser.asDouble(m.get("gente"), room.players.size());
            return room;
        }
    }

    static final class RoomPlayer {
        /** 0 watching, 1 red, 2 blue. */
        int team;
        String name, emoji;
        Integer elo;
    }

    static final class News {
        int id;
        String imageUrl, title, body;
        /** Epoch ms. */
        long date;
    }
}
