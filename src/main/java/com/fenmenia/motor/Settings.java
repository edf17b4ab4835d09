package com.fenmenia.motor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

// The settings store: typed values with defaults, kept in ~/.fenmenia/motor/ajustes.properties so
// that they outlive a restart. Every put is written to disk at once.
final class Settings {

    // The actions a key can be bound to, in the order the menus list them.
    static final String[] actionNames = {"Up", "Down", "Left", "Right", "Kick", "Chat"};

    private final Path file;
    private final Properties values = new Properties();

    Settings() {
        this(Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "ajustes.properties"));
    }

    Settings(Path file) {
        this.file = file;
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (IOException none) {
            // No file yet: every value takes its default.
        }
    }

    synchronized String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    boolean getBoolean(String key, boolean def) {
        String v = getString(key, null);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    double getDouble(String key, double def) {
        try {
            return Double.parseDouble(getString(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // A null value removes the key, so it takes its default again.
    synchronized void put(String key, Object value) {
        if (value == null) values.remove(key);
        else values.setProperty(key, String.valueOf(value));
        save();
    }

    // The key bindings of player 1 or 2, key name ("KeyA", "ArrowUp") to action name; a copy that
    // the caller may change and hand to saveKeys.
    synchronized Map<String, String> getKeys(int player) {
        String stored = values.getProperty("teclas" + player);
        if (stored == null) stored = player == 2 ? "KeyW=Up,KeyS=Down,KeyA=Left,KeyD=Right,KeyQ=Kick"
                : "ArrowUp=Up,ArrowDown=Down,ArrowLeft=Left,ArrowRight=Right,KeyX=Kick,Space=Kick";
        Map<String, String> keys = new LinkedHashMap<>();
        for (String pair : stored.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) keys.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return keys;
    }

    synchronized void saveKeys(int player, Map<String, String> keys) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        put("teclas" + player, sb.toString());
    }

    // Drops UTF-16 halves that have no partner, which no text encoder can write.
    static String stripLoneSurrogates(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                sb.append(c).append(s.charAt(++i));
            } else if (!Character.isSurrogate(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                values.store(out, null);
            }
        } catch (IOException e) {
            // The value still holds for this run.
        }
    }
}
