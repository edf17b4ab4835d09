/*
 * Keeps a catalogue of emojis keyed by number and a wheel of up to five emojis for the current
 * account, both refreshed in the background. requestRefresh decides what is stale and queues a
 * single refresh on a daemon worker thread. That task rebuilds the catalogue before the wheel,
 * because wheel keys are resolved against the catalogue. Both collections are replaced whole
 * through volatile fields. imageOf downloads images lazily on the same worker and caches them on
 * each entry.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.image.BitmapImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EmojiManager {
    static final long REFRESH_INTERVAL_MS = 2500L;
    static final long RETRY_WAIT_MS = 350L;
    static final int MAX_RING_SIZE = 5;
    private final MotorWebClient host;
    /**
     * One thread runs refreshes and image downloads in submission order, so they never overlap; as
     * a daemon it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "emojis");
        t.setDaemon(true);
        return t;
    });
    private volatile Map<Integer, EmojiEntry> emojisById = Collections.emptyMap();
    private volatile List<EmojiEntry> ring = Collections.emptyList();
    volatile int loadedImageCount;
    /**
     * May hold any int; currentEmoji and shift reduce it with floorMod against the current ring
     * size.
     */
    volatile int selectedIndex;
    private volatile long lastFetchTime;
    private volatile long lastRingTime;
    private volatile String lastSessionKey;
    /**
     * Set before a task is queued and cleared when it ends, so calls made while a refresh is
     * pending return early.
     */
    private volatile boolean refreshing;

    EmojiManager(MotorWebClient host) {
        this.host = host;
    }

    /**
     * Reverses encodeCode by recombining the two nibbles: U+FE03 U+FE0A gives 0x3A = 58. Any other
     * input gives -1.
     */
    static int indexOf(String char2) {
        if (char2 == null || char2.length() != 2) {
            return -1;
        }
        int hi = char2.charAt(0) - 65024;
        int lo = char2.charAt(1) - 65024;
        if (hi < 0 || hi > 15 || lo < 0 || lo > 15) {
            return -1;
        }
        return (hi << 4) | lo;
    }

    // Packs a byte into two variation selector characters (U+FE00..U+FE0F).
    static String encodeCode(int code) {
        return "" + (char)(65024 + (code >> 4 & 0xF)) + (char)(65024 + (code & 0xF));
    }

    void requestRefresh() {
        long now;
        boolean emojisStale;
        boolean ringStale;
        if (this.host == null || !this.host.active || this.host.paused || this.refreshing) {
            return;
        }
        now = System.currentTimeMillis();
        String sessionKey = this.host.accountName();
        // A change of account, including a change to or from null, forces a wheel reload even when
        // the timers are fresh.
        boolean sessionChanged = sessionKey == null ? this.lastSessionKey != null : !sessionKey.equals(this.lastSessionKey);
        // Both expire after 1800000 ms; the wheel expires by time only while an account name is
        // present.
        emojisStale = now - this.lastFetchTime > 1800000L;
        ringStale = sessionChanged || sessionKey != null && now - this.lastRingTime > 1800000L;
        if (!emojisStale && !ringStale) {
            return;
        }
        this.refreshing = true;
        try {
            boolean fetchList = emojisStale;
            boolean fetchRing = ringStale;
            String sessionKeyCopy = sessionKey;
            this.worker.execute(() -> this.refresh(fetchList, fetchRing, sessionKeyCopy));
        }
        catch (RuntimeException ignored) {
            // If the executor rejects the task, the flag is cleared so that a later call can try
            // again.
            this.refreshing = false;
        }
    }

    private void refresh(boolean fetchList, boolean fetchRing, String sessionKey) {
        try {
            if (fetchList) {
                // The timestamp is taken before the request, so a failed fetch still waits the
                // full interval unless resetTimers or imageOf clears it.
                this.lastFetchTime = System.currentTimeMillis();
                this.fetchEmojiList();
            }
            if (fetchRing) {
                this.lastRingTime = System.currentTimeMillis();
                this.lastSessionKey = sessionKey;
                this.loadRing(sessionKey);
            }
        }
        catch (Throwable throwable) {}
        // Reached after any outcome, because every Throwable is swallowed above.
        this.refreshing = false;
    }

    private void fetchEmojiList() throws Exception {
        Map<String, Object> json = this.host.requestJson("GET", "/api/emojis/todos", null, null, false);
        Map<Integer, EmojiEntry> previous = this.emojisById;
        Map<Integer, EmojiEntry> newMap = new HashMap<>();
        List<Object> emojisList = JsonParser.asList(json.get("emojis"));
        if (emojisList == null) {
            return;
        }
        for (Object emojiObj : emojisList) {
            Map<String, Object> emojiMap = JsonParser.asMap(emojiObj);
            if (emojiMap == null) continue;
            Object numero = emojiMap.get("numero");
            if (!(numero instanceof Number)) continue;
            EmojiEntry entry = new EmojiEntry();
            entry.id = ((Number)numero).intValue();
            entry.key = JsonParser.asString(emojiMap.get("clave"), "");
            entry.name = JsonParser.asString(emojiMap.get("nombre"), entry.key);
            String imageUrl = JsonParser.asString(emojiMap.get("imagen"), null);
            entry.imageUrl = imageUrl == null ? null : (imageUrl.startsWith("http") ? imageUrl : MotorWebClient.siteUrl() + imageUrl);
            EmojiEntry old = previous.get(entry.id);
            // The cached bitmap and its request flag carry over only when the image address is
            // unchanged; otherwise imageOf downloads again.
            if (old != null && old.imageUrl != null && old.imageUrl.equals(entry.imageUrl)) {
                entry.image = old.image;
                entry.imageRequested = old.imageRequested;
            }
            newMap.put(entry.id, entry);
        }
        this.emojisById = newMap;
    }

    private void loadRing(String sessionKey) throws Exception {
        if (sessionKey == null) {
            this.ring = Collections.emptyList();
            this.selectedIndex = 0;
            return;
        }
        Map<String, Object> json = this.host.fetchCachedJson("/api/emojis/mias");
        List<EmojiEntry> newRing = new ArrayList<>();
        List<Object> wheelKeys = JsonParser.asList(json.get("rueda"));
        if (wheelKeys != null) {
            for (Object keyObj : wheelKeys) {
                for (EmojiEntry entry : this.emojisById.values()) {
                    // Each wheel key takes the first catalogue entry with that key, keeping wheel
                    // order and at most five entries.
                    if (!entry.key.equals(keyObj) || newRing.size() >= 5) continue;
                    newRing.add(entry);
                    break;
                }
            }
        }
        // Keeps the selection on the same emoji, matched by key, if it is still in the new wheel;
        // otherwise the selection falls back to index 0.
        EmojiEntry current = this.currentEmoji();
        int previousIndex = current == null ? -1 : newRing.indexOf(EmojiManager.findByKey(newRing, current.key));
        this.ring = newRing;
        this.selectedIndex = previousIndex >= 0 ? previousIndex : 0;
        for (EmojiEntry emoji : newRing) {
            this.imageOf(emoji.id);
        }
    }

    EmojiEntry currentEmoji() {
        List<EmojiEntry> wheel = this.ring;
        if (wheel.isEmpty()) {
            return null;
        }
        return wheel.get(Math.floorMod(this.selectedIndex, wheel.size()));
    }

    void shift(int delta) {
        int size = this.ring.size();
        if (size > 0) {
            this.selectedIndex = Math.floorMod(this.selectedIndex + delta, size);
        }
    }

    BitmapImage imageOf(int id) {
        EmojiEntry entry = this.emojisById.get(id);
        if (entry == null) {
            // An unknown id more than 300000 ms after the last list fetch zeroes lastFetchTime, so
            // the next requestRefresh refetches the catalogue.
            if (System.currentTimeMillis() - this.lastFetchTime > 300000L) {
                this.lastFetchTime = 0L;
            }
            return null;
        }
        if (entry.image == null && !entry.imageRequested && entry.imageUrl != null) {
            // Set before queuing so that repeated calls do not queue duplicates. It is never
            // cleared, so a failed download is retried only when a catalogue refresh brings a new
            // address.
            entry.imageRequested = true;
            try {
                this.worker.execute(() -> this.loadEmojiImage(entry));
            }
            catch (RuntimeException ignored) {
            }
        }
        return entry.image;
    }

    private void loadEmojiImage(EmojiEntry entry) {
        try {
            BitmapImage original = ImageScaler.readOrientedImage(this.host.download(entry.imageUrl));
            if (original == null) {
                return;
            }
            int maxSide = 128;
            // Shrinks the longer side to at most 128 and never enlarges: 256×128 gives factor 0.5
            // and 128×64, while 64×32 gives factor 1 and is kept as is.
            double factor = (double)Math.min(maxSide, Math.max(original.getWidth(), original.getHeight())) / (double)Math.max(original.getWidth(), original.getHeight());
            int width = Math.max(1, (int)Math.round((double)original.getWidth() * factor));
            int height = Math.max(1, (int)Math.round((double)original.getHeight() * factor));
            entry.image = width != original.getWidth() || height != original.getHeight() ? ImageScaler.scale(original, width, height) : original;
            ++this.loadedImageCount;
        }
        catch (Throwable throwable) {}
    }

    private static EmojiEntry findByKey(List<EmojiEntry> list, String key) {
        for (EmojiEntry emoji : list) {
            if (!emoji.key.equals(key)) continue;
            return emoji;
        }
        return null;
    }

    void resetTimers() {
        this.lastFetchTime = 0L;
        this.lastRingTime = 0L;
    }

    List<EmojiEntry> getRing() {
        return this.ring;
    }

    /**
     * The image and its request flag are volatile because the worker writes them while other
     * threads read them.
     */
    static final class EmojiEntry {
        int id;
        String key;
        String name;
        String imageUrl;
        volatile BitmapImage image;
        volatile boolean imageRequested;

        EmojiEntry() {
        }
    }
}
