package com.fenmenia.motor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sincroniza con el servidor los estadios del jugador, sus precios y la
 * hinchada elegida.
 *
 * <p>{@link #isStadiumAllowed} dice si se puede usar un estadio. Las consultas
 * corren en un hilo aparte y se repiten como mucho cada 30 minutos, salvo que
 * cambie el jugador o el estadio elegido.
 */
final class StadiumSync {

    /**
     * May be null. refresh and setFanGroup then do nothing.
     */
    private final MotorWebClient game;
    private final Settings storage;

    /** Claves de los estadios del jugador. */
    private volatile Set<String> favoriteStadiums;
    /** Hinchada elegida ({@code nh_hinchada}); {@code null} si no hay. */
    private volatile String fanGroup;
    /** Si está activo, se permite cualquier estadio conocido. */
    boolean strictMode;
    /** Precio de cada estadio según el servidor. */
    volatile Map<String, Double> prices = Collections.emptyMap();

    /** Sube cada vez que cambian los estadios o la hinchada. */
    volatile int version;

    private volatile boolean loaded; // ya hubo al menos una consulta
    private volatile String requestedId; // id del jugador que pidió la última vuelta
    private volatile long lastRefresh;
    private volatile boolean refreshing;
    /** Cantidad de consultas lanzadas. */
    volatile int requestCount;
    private volatile boolean firstRun = true;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "el-estadio");
        thread.setDaemon(true);
        return thread;
    });

    StadiumSync(MotorWebClient game, Settings storage) {
        this.game = game;
        this.storage = storage;
        // Arranca con la lista guardada de la vez anterior.
        final String saved = storage != null ? storage.getString("nh_estadios_mios", "") : "";
        final Set<String> seed = new LinkedHashSet<>();
        for (String clave : saved.split(",")) {
            // Solo claves que correspondan a un estadio conocido.
            if (!clave.isBlank() && StadiumRenderer.findTeam(clave.trim()) != null) {
                seed.add(clave.trim());
            }
        }
        favoriteStadiums = seed;
    }

    private String currentStadiumKey() {
        final MotorWebClient.Inventory inventory = game.inventory;
        final int slot = MotorWebClient.indexOfCategory("estadio");
        // null means the stadium slot is unknown, so refresh skips the stadium-change check. ""
        // means the slot has nothing selected.
        if (inventory == null || slot < 0 || inventory.slots[slot] == null) {
            return null;
        }
        return inventory.slots[slot].equippedId != null ? inventory.slots[slot].equippedId : "";
    }

    private void run(String identity) {
        try {
            load(identity);
        } catch (Throwable t) {
            // Una falla solo pierde esta vuelta.
        } finally {
            // Cleared even after a failure so the next refresh can start.
            refreshing = false;
        }
    }

    /** Callback al guardar la hinchada: si no se pudo, fuerza un refresco que trae la del servidor. */
    private void onSaved(String error) {
        if (error != null) {
            resetRefreshTimer();
        }
    }

    private void load(String identity) throws Exception {
        // A null player counts as a change if the previous request had a player or nothing has
        // loaded yet.
        final boolean sessionChanged = identity == null
                ? requestedId != null || !loaded
                : !identity.equals(requestedId);
        requestedId = identity;
        loaded = true;

        // Counts attempts, including failed ones. Only the single executor thread increments it.
        requestCount++;
        try {
            final Map<String, Object> catalog = game.requestJson(
                    "GET", "/api/estadios", null, null, false);
            final Map<String, Double> stock = new HashMap<>();
            final List<Object> stadiums = JsonParser.asList(catalog.get("estadios"));
            if (stadiums != null) {
                for (Object item : stadiums) {
                    final Map<String, Object> stadium = JsonParser.asMap(item);
                    if (stadium != null && stadium.get("precio") instanceof Number) {
                        stock.put(JsonParser.asString(stadium.get("clave"), ""), ((Number) stadium.get("precio")).doubleValue());
                    }
                }
            }
            // Prices are replaced only after the whole catalog parses.
            prices = stock;
        } catch (Exception ignored) {
            // Sin catálogo se quedan los precios anteriores.
        }

        if (identity == null) {
            // Sin jugador: lista vacía y sin hinchada.
            applyStadiums(new LinkedHashSet<>(), null, sessionChanged);
            return;
        }

        // A failure here reaches run and is dropped, leaving the list and the fan group as they
        // were.
        final Map<String, Object> mios = game.fetchCachedJson("/api/estadios/mios");
        final Set<String> stadiumKeys = new LinkedHashSet<>();
        final List<Object> stadiumsMios = JsonParser.asList(mios.get("estadios"));
        if (stadiumsMios != null) {
            for (Object item : stadiumsMios) {
                final Map<String, Object> stadium = JsonParser.asMap(item);
                if (stadium != null) {
                    // An entry without "clave" adds "".
                    stadiumKeys.add(JsonParser.asString(stadium.get("clave"), ""));
                }
            }
        }
        applyStadiums(stadiumKeys, JsonParser.asString(mios.get("puesto"), null), sessionChanged);
    }

    /**
     * Aplica la lista de estadios del jugador y su hinchada, guardándolas;
     * sube la versión si algo cambió.
     */
    private void applyStadiums(Set<String> stadiums, String group, boolean playerChanged) {
        // Set equality ignores order, so a reordered list from the server is not a change.
        boolean changed = !stadiums.equals(favoriteStadiums);
        favoriteStadiums = stadiums;
        if (storage != null) {
            // Se guarda para el próximo arranque.
            storage.put("nh_estadios_mios", String.join(",", stadiums));
        }
        final String savedFan = storage != null ? storage.getString("nh_hinchada", "") : "";
        // firstRun is true only for the first list applied by this instance.
        if (firstRun || playerChanged) {
            // Primera vuelta o cambio de jugador: manda la hinchada del servidor.
            if (group != null && storage != null && !group.equals(savedFan)) {
                storage.put("nh_hinchada", group);
                changed = true;
            } else if (group == null && !savedFan.isEmpty() && stadiums.contains(savedFan)) {
                // Sin hinchada en el servidor: se reaplica la guardada si el jugador tiene ese estadio.
                setFanGroup(savedFan);
                group = savedFan;
            }
        } else {
            // After the first run, the server's fan group wins and is stored, including null.
            if ((group == null ? fanGroup != null : !group.equals(fanGroup))) {
                if (storage != null) {
                    storage.put("nh_hinchada", group);
                }
                changed = true;
            }
        }
        firstRun = false;
        fanGroup = group;
        if (changed) {
            version++;
        }
    }

    /**
     * Lanza una consulta en segundo plano si cambió el jugador o el estadio
     * elegido, o si pasaron 30 minutos desde la última.
     */
    void refresh() {
        // Queries only in demo mode, while not paused, and when no query is in flight.
        if (game == null || !game.active || game.paused || refreshing) {
            return;
        }
        final String identity = game.accountName();
        final boolean sessionChanged = identity == null
                ? requestedId != null || !loaded
                : !identity.equals(requestedId);
        final String stadiumKey = currentStadiumKey();
        // A change means the selected stadium differs from the fan group, with a null fan group
        // read as "". Selected "" with no fan group is not a change.
        final boolean cambioEstadio = stadiumKey != null
                && !stadiumKey.equals(fanGroup != null ? fanGroup : "");
        final long now = System.currentTimeMillis();
        if (!sessionChanged && !cambioEstadio && now - lastRefresh < STADIUM_REFRESH_MS) {
            return;
        }
        // Set before the query runs, so a failed query still waits 30 minutes unless the player or
        // stadium changes.
        lastRefresh = now;
        refreshing = true;
        try {
            executor.execute(() -> run(identity));
        } catch (RuntimeException e) {
            // No se pudo encolar la vuelta.
            refreshing = false;
        }
    }

    /** Elige la hinchada (estadio) del jugador y la guarda en el juego. */
    void setFanGroup(String clave) {
        if (game == null || !game.isLoggedIn()) {
            return;
        }
        final int slot = MotorWebClient.indexOfCategory("estadio");
        if (slot < 0) {
            return;
        }
        // An empty key is stored as null.
        fanGroup = clave == null || clave.isEmpty() ? null : clave;
        game.equipItem(slot, fanGroup, this::onSaved);
    }

    /** Hace que el próximo {@link #refresh()} consulte al servidor. */
    void resetRefreshTimer() {
        lastRefresh = 0;
    }

    /** Si el jugador puede usar el estadio de esa clave. */
    boolean isStadiumAllowed(String key) {
        // Order of checks: an empty key always passes, then an unlocked stadium passes. Otherwise
        // strict mode accepts any known stadium, and normal mode needs the key in the player's
        // list.
        if (key == null || key.isEmpty()) {
            return true;
        }
        final StadiumRenderer.TeamInfo team = StadiumRenderer.findTeam(key);
        if (team != null && team.unlocked) {
            return true;
        }
        return strictMode
                ? team != null
                : favoriteStadiums.contains(key);
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long STADIUM_REFRESH_MS = 30L * 60 * 1000; // 30 min
}
