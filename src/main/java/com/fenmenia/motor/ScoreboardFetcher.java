/*
 * Holds the scoreboard label, subtitle and style, reloading them from the /api/marcadores/puesto
 * JSON on a single daemon worker thread. refresh() decides when to fetch. It skips while the host
 * is inactive, paused or already fetching. Otherwise it fetches when the account name differs from
 * the last fetched key, the equipped marker differs from the label, or 30 minutes have passed. The
 * fetching flag is set before submitting and cleared when the task ends or is rejected, keeping to
 * one fetch at a time.
 */
package com.fenmenia.motor;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ScoreboardFetcher {

    volatile String label;
    volatile String subtitle;
    volatile String style = "nanduti";

    private volatile String lastKey;
    private volatile long lastFetchTime;
    private volatile boolean fetching;
    volatile int fetchCount;

    private final MotorWebClient host;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "el-marcador");
        thread.setDaemon(true);
        return thread;
    });

    ScoreboardFetcher(MotorWebClient host) {
        this.host = host;
    }

    /**
     * Null when there is no inventory or no marcador category. "" when that slot has nothing
     * equipped, which refresh compares equal to a null label.
     */
    private String readMarker() {
        MotorWebClient.Inventory inventory = host.inventory;
        int slot = MotorWebClient.indexOfCategory("marcador");
        if (inventory == null || slot < 0) return null;
        MotorWebClient.InventorySlot bag = inventory.slots[slot];
        if (bag == null) return null;
        String selected = bag.equippedId;
        return selected != null ? selected : "";
    }

    /**
     * Catches Throwable so the fetching flag is reset after any failure; a failed fetch leaves the
     * current fields as they were.
     */
    private void fetchSafely(final String key) {
        try {
            fetchMarker(key);
        } catch (Throwable ignored) {
            // a failed fetch keeps the current marker
        }
        fetching = false;
    }

    private void applyMarker(String key, String name, String marcadorEstilo) {
        // Any style other than guarani or torneo falls back to nanduti. A null or "nanduti" key
        // clears the label.
        style = "guarani".equals(marcadorEstilo) || "torneo".equals(marcadorEstilo) ? marcadorEstilo : "nanduti";
        label = key == null || "nanduti".equals(key) ? null : key;
        subtitle = name;
    }

    private void fetchMarker(final String key) throws Exception {
        lastKey = key;
        fetchCount++;
        // The key is the account name. With none, the defaults are applied without a request.
        if (key == null) {
            applyMarker(null, null, "nanduti");
            return;
        }
        Object card = host.fetchCachedJson("/api/marcadores/puesto").get("marcador");
        Map<String, Object> marker = JsonParser.asMap(card);
        if (marker == null) {
            applyMarker(null, null, "nanduti");
            return;
        }
        String markerKey = JsonParser.asString(marker.get("clave"), null);
        String markerName = JsonParser.asString(marker.get("nombre"), null);
        applyMarker(markerKey, markerName, JsonParser.asString(marker.get("estilo"), "nanduti"));
    }

    void refresh() {
        MotorWebClient host = this.host;
        if (host == null || !host.active || host.paused || fetching) return;
        String nick = host.accountName();
        // Also true when the name became null after a previous fetch recorded one.
        boolean nickChanged = nick == null ? lastKey != null : !nick.equals(lastKey);
        String marker = readMarker();
        boolean markerChanged = marker != null && !marker.equals(label == null ? "" : label);
        long current = System.currentTimeMillis();
        // 1_800_000 ms is 30 minutes.
        if (!nickChanged && !markerChanged && current - lastFetchTime < 1_800_000L) return;
        lastFetchTime = current;
        fetching = true;
        try {
            worker.execute(() -> fetchSafely(nick));
        } catch (RuntimeException rejected) {
            // If the executor rejects the task, clearing the flag lets a later refresh try again.
            fetching = false;
        }
    }

    void invalidate() {
        // Zero makes the 30-minute check pass on the next refresh.
        lastFetchTime = 0;
    }
}
