package com.fenmenia.motor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Tracks the stadiums ("canchas") the signed-in player owns and the stadium
// the server has set for them ("puesta"), and keeps the stored choice in sync.
// Fetches run on a background thread; callers only read the cached state.
final class Cancha {

    // Cadence of the poll that feeds refreshIfStale.
    private static final long POLL_INTERVAL = 30 * 60_000L;

    // Nick the current set was fetched for. A null nick means signed out.
    private volatile String lastKey;
    /**
     * While false, the next refresh counts as a nick change even if the nick matches.
     */
    private volatile boolean fetched;
    private volatile long lastFetch;
    /**
     * Set on the caller's thread before submitting and cleared by the worker, so at most one fetch
     * is pending.
     */
    private volatile boolean fetching;

    private final PitchRenderer catalog;
    private final MotorWebClient host;
    // Stadium last reported by the server or chosen here; null when none.
    private volatile String selected;
    private final Settings prefs;

    // Stadium keys the owner has, persisted under nh_canchas_mias.
    private volatile Set<String> mine;

    /**
     * A single worker applies results in submission order. It is a daemon so it never holds the
     * JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "el-cancha");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean firstRun = true;
    // When set, every stadium of the catalog is allowed.
    boolean allUnlocked;

    // Bumped whenever the owned set or the stored selection changes.
    volatile int version;

    Cancha(MotorWebClient host, Settings prefs, PitchRenderer catalog) {
        this.host = host;
        this.prefs = prefs;
        this.catalog = catalog;
        Set<String> loaded = new LinkedHashSet<>();
        String stored = prefs != null ? prefs.getString("nh_canchas_mias", "") : "";
        // For example, "a,,b " loads {a, b}. An empty string splits to [""], which isBlank skips.
        for (String clave : stored.split(",")) {
            if (!clave.isBlank()) loaded.add(clave.trim());
        }
        mine = loaded;
    }

    private PitchRenderer.PitchEntry findCancha(String clave) {
        if (catalog == null) return null;
        for (PitchRenderer.PitchEntry e : catalog.getEntries()) {
            if (e.key.equals(clave)) return e;
        }
        return null;
    }

    // Stadium currently chosen in the inventory slot, "" when none,
    // null when the slot is not available.
    private String currentCancha() {
        MotorWebClient.Inventory inv = host.inventory;
        int si = MotorWebClient.indexOfCategory("cancha");
        // null and "" differ: refreshIfStale ignores a null slot but compares "" against selected.
        if (inv == null || si < 0 || inv.slots[si] == null) return null;
        String sel = inv.slots[si].equippedId;
        return sel == null ? "" : sel;
    }

    // Worker body. Never throws; a failed poll is retried on a later refresh.
    private void load(String nick) {
        try {
            fetch(nick);
        } catch (Throwable ignored) {
        }
        // Cleared even after a failure, so a later frame can start another fetch.
        fetching = false;
    }

    // Callback of the slot choice: a refused choice forces the next refresh, which brings back
    // the server's puesta.
    private void onSelected(String error) {
        if (error != null) invalidate();
    }

    // Installs a fresh result set. Bumps the version only on a real change.
    private void apply(Set<String> canchas, String puesta, boolean nickChanged) {
        // Set equality ignores order, so a reordered reply is not a change.
        boolean changed = !canchas.equals(mine);
        mine = canchas;
        if (prefs != null) prefs.put("nh_canchas_mias", String.join(",", canchas));
        String lastSelected = prefs != null ? prefs.getString("nh_cancha", "") : "";
        if (firstRun || nickChanged) {
            // First result for this nick: the server's puesta becomes the
            // stored selection.
            if (puesta != null && prefs != null && !puesta.equals(lastSelected)) {
                prefs.put("nh_cancha", puesta);
                changed = true;
            }
            // No puesta on the server: push a stored selection that is
            // still allowed.
            else if (puesta == null && !lastSelected.isEmpty() && isAllowed(lastSelected)) {
                selectCancha(lastSelected);
                puesta = lastSelected;
            }
        } else if (!Objects.equals(puesta, selected)) {
            // Later results only follow a change of the puesta.
            if (prefs != null) prefs.put("nh_cancha", puesta);
            changed = true;
        }
        firstRun = false;
        // After any result, selected follows the server's puesta.
        selected = puesta;
        if (changed) version++;
    }

    // Blocking body, run on the worker. Only the empty-nick reset answers without
    // a round trip.
    private void fetch(String nick) throws Exception {
        // Recomputed on the worker because the caller's value is not passed in.
        boolean nickChanged = !Objects.equals(nick, lastKey) || !fetched;
        lastKey = nick;
        fetched = true;
        // Kept until a result is applied, so a failed first fetch leaves the next one first.
        if (nickChanged) firstRun = true;
        if (nick == null) {
            apply(new LinkedHashSet<>(), null, nickChanged);
            return;
        }
        Map<String, Object> r = host.fetchCachedJson("/api/canchas/mias");
        Set<String> set = new LinkedHashSet<>();
        List<Object> lista = JsonParser.asList(r.get("canchas"));
        if (lista != null) {
            for (Object o : lista) {
                Map<String, Object> c = JsonParser.asMap(o);
                // An entry without "clave" adds "".
                if (c != null) set.add(JsonParser.asString(c.get("clave"), ""));
            }
        }
        apply(set, JsonParser.asString(r.get("puesta"), null), nickChanged);
    }

    // Called from the render loop: kicks one refresh on the worker when the
    // set is stale — nick changed, selection changed, or the poll aged out.
    void refreshIfStale() {
        MotorWebClient h = host;
        if (h == null || !h.active || h.paused || fetching) return;
        String key = host.accountName();
        boolean nickChanged = !Objects.equals(key, lastKey) || !fetched;
        String sel = currentCancha();
        // A null selected compares as "", so an empty slot matches no puesta.
        boolean selChanged = sel != null && !sel.equals(selected == null ? "" : selected);
        long now = System.currentTimeMillis();
        if (!nickChanged && !selChanged && now - lastFetch < POLL_INTERVAL) return;
        lastFetch = now;
        fetching = true;
        try {
            executor.execute(() -> load(key));
        } catch (RuntimeException rejected) {
            fetching = false; // retry on the next frame
        }
    }

    // Chooses the stadium in the inventory slot; an empty key clears it.
    void selectCancha(String clave) {
        MotorWebClient h = host;
        if (h == null || !h.isLoggedIn()) return;
        int si = MotorWebClient.indexOfCategory("cancha");
        if (si < 0) return;
        String value = clave == null || clave.isEmpty() ? null : clave;
        // Set before the async choice so the pending change is not seen as a slot change on the
        // next frame.
        selected = value;
        host.equipItem(si, value, this::onSelected);
    }

    // Forgets the last poll time so the next frame refetches.
    void invalidate() {
        // With lastFetch at 0, now - lastFetch exceeds POLL_INTERVAL.
        lastFetch = 0;
    }

    boolean isAllowed(String clave) {
        if (clave == null || clave.isEmpty()) return true;
        PitchRenderer.PitchEntry c = findCancha(clave);
        // Keys missing from the catalog are refused even when owned.
        if (c == null) return false;
        return c.free || allUnlocked || mine.contains(clave);
    }
}
