package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;

// One board: its settings, the match engine while one runs, the players and
// the two team jerseys. read/write carry the whole board; pack/restore carry
// a running match.
final class BoardState {
    String title;
    boolean active;
    int width = 3;
    int height = 3;
    int brightness = 2;
    int opacity = 0;
    int glow = 1;
    final List<Player> items = new ArrayList<>();

    /**
     * Index 0 is unused; teams map to indices 1 and 2.
     */
    final Jersey[] colors = {null, Jersey.solid(Team.ROJO), Jersey.solid(Team.AZUL)};

    static BoardState restore(Snapshot s) {
        BoardState b = new BoardState();
        b.config = s.config;
        b.colors[1] = s.colorA;
        b.colors[2] = s.colorB;
        ByteReader r = new ByteReader(s.data);
        b.engine = MatchState.deserialize(r, s.config);
        // Unlike read(), this leaves goalLimit and timeLimitMinutes at the engine's own values.
        b.engine.players = b.items;
        List<PhysicsBody> bodies = b.engine.physics.bodies;
        for (int i = 0; i < s.count; i++) b.items.add(Player.read(r, bodies));
        return b;
    }

    static BoardState read(ByteReader p) {
        BoardState b = new BoardState();
        b.title = p.readNullableString();
        b.active = p.readUnsignedByte() != 0;
        b.width = p.readInt();
        b.height = p.readInt();
        b.glow = p.readShort();
        b.opacity = p.readUnsignedByte();
        b.brightness = p.readUnsignedByte();
        // The field order must match write() exactly.
        b.config = Stadium.fromBytes(p);
        // A persisted match follows when flagged.
        if (p.readUnsignedByte() != 0) {
            b.engine = MatchState.deserialize(p, b.config);
            b.engine.players = b.items;
            // width and height double as the goal limit and the time limit in minutes.
            b.engine.goalLimit = b.width;
            b.engine.timeLimitMinutes = b.height;
        }
        // Players are read against the engine's bodies, or null when no match is stored.
        List<PhysicsBody> bodies = b.engine == null ? null : b.engine.physics.bodies;
        int count = p.readUnsignedByte();
        for (int i = 0; i < count; i++) b.items.add(Player.read(p, bodies));
        b.colors[1] = Jersey.read(p);
        b.colors[2] = Jersey.read(p);
        return b;
    }

    // Independent clone through a serialize/deserialize round trip.
    BoardState copy() {
        BoardState c = new BoardState();
        c.title = title;
        c.active = active;
        c.width = width;
        c.height = height;
        c.brightness = brightness;
        c.opacity = opacity;
        c.glow = glow;
        c.config = config;
        c.colors[1] = colors[1];
        c.colors[2] = colors[2];
        ByteWriter w = new ByteWriter(2048);
        if (engine != null) engine.serialize(w);
        List<PhysicsBody> bodies = engine == null ? null : engine.physics.bodies;
        for (Player player : items) player.write(w, bodies);
        ByteReader r = new ByteReader(w.toByteArray());
        if (engine != null) {
            c.engine = MatchState.deserialize(r, config);
            c.engine.players = c.items;
            c.engine.goalLimit = engine.goalLimit;
            c.engine.timeLimitMinutes = engine.timeLimitMinutes;
        }
        List<PhysicsBody> newBodies = c.engine == null ? null : c.engine.physics.bodies;
        for (int i = 0; i < items.size(); i++) {
            Player player = Player.read(r, newBodies);
            // control is taken from the original rather than from the round trip.
            player.control = items.get(i).control;
            c.items.add(player);
        }
        return c;
    }

    // Creates the match engine if there is none yet.
    void ensureEngine() {
        if (engine != null) return;
        engine = new MatchState();
        engine.players = items;
        engine.goalLimit = width;
        engine.timeLimitMinutes = height;
        engine.listener = engineMode;
        engine.restart(config);
    }

    // The board's match, null while none runs.
    MatchState engine;

    // Listener handed to the engine.
    private MatchState.MatchListener engineMode;

    Stadium config;

    BoardState() {
    }

    // A packed match: serialized engine and players, with stadium and jerseys.
    static final class Snapshot {
        final byte[] data;
        final Stadium config;
        final Jersey colorA, colorB;
        final int count;

        Snapshot(byte[] data, Stadium config, Jersey colorA, Jersey colorB, int count) {
            this.data = data;
            this.config = config;
            this.colorA = colorA;
            this.colorB = colorB;
            this.count = count;
        }
    }

    // Full serialization of the board, read back by read().
    void write(ByteWriter w) {
        // The player count is written as one byte, so read() recovers at most 255 players.
        w.writeNullableString(title).writeByte(active ? 1 : 0).writeInt(width).writeInt(height);
        // glow goes out as a short. Its largest value from setLight is 100 × 255 = 25500, which
        // fits.
        w.writeShort(glow).writeByte(opacity).writeByte(brightness);
        config.writeTo(w);
        w.writeByte(engine != null ? 1 : 0);
        if (engine != null) engine.serialize(w);
        List<PhysicsBody> bodies = engine == null ? null : engine.physics.bodies;
        w.writeByte(items.size());
        for (Player player : items) player.write(w, bodies);
        colors[1].write(w);
        colors[2].write(w);
    }

    // Serializes the running match, or null when none runs.
    Snapshot pack() {
        if (engine == null) return null;
        ByteWriter w = new ByteWriter(2048);
        engine.serialize(w);
        List<PhysicsBody> bodies = engine.physics.bodies;
        for (Player p : items) p.write(w, bodies);
        return new Snapshot(w.toByteArray(), config, colors[1], colors[2], items.size());
    }

    // Looks a player up by id.
    Player findItem(int id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return items.get(i);
        return null;
    }

    // Drops the match and detaches every player from it.
    void reset() {
        engine = null;
        for (Player p : items) {
            p.body = null;
            p.slot = 0;
        }
    }

    // Id 0 always counts as available; otherwise the player must exist and be available.
    boolean isAvailable(int id) {
        if (id == 0) return true;
        Player p = findItem(id);
        return p != null && p.admin;
    }

    void update() {
        step(1.0);
    }

    // Advances the match one tick with the board's brightness, opacity and
    // glow; a finished match is dropped.
    void step(double traction) {
        if (engine == null) return;
        engine.hitCooldown = brightness;
        engine.hitDrain = opacity;
        engine.maxHitCharge = glow;
        engine.advance(traction);
        // Resetting also clears every player's body and slot.
        if (engine.isFinished()) reset();
    }

    void setMode(MatchState.MatchListener listener) {
        engineMode = listener;
        if (engine != null) engine.listener = listener;
    }

    // Moves a player to another team. In a running match its body is
    // re-placed and it gets the lowest slot number free on the new team.
    void setColor(Player p, Team team) {
        if (p.team == team) return;
        p.team = team;
        items.remove(p);
        // Removing and re-adding moves the player to the end of the list.
        items.add(p);
        MatchState game = engine;
        if (game != null) {
            if (p.body != null) {
                game.physics.bodies.remove(p.body);
                p.body = null;
            }
            game.placeForTeam(p);
            int slot = 0;
            boolean free = false;
            // Slots start at 1. For example, teammates holding 1 and 3 leave this player with 2.
            while (!free) {
                slot++;
                free = true;
                for (Player other : items) {
                    if (other != p && other.team == p.team && other.slot == slot) {
                        free = false;
                        break;
                    }
                }
            }
            p.slot = slot;
        }
    }

    // Clamps brightness and opacity to 0–255 and glow to 0–100; glow is
    // stored scaled by the opacity.
    void setLight(int brightness, int opacity, int glow) {
        this.brightness = Math.max(0, Math.min(255, brightness));
        this.opacity = Math.max(0, Math.min(255, opacity));
        // For example, glow 50 with opacity 200 is stored as 10000. With opacity 0, glow is always
        // 0.
        this.glow = Math.max(0, Math.min(100, glow)) * this.opacity;
    }

    // XOR of the serialized board taken as 32-bit words.
    int checksum() {
        ByteWriter w = new ByteWriter(16384);
        write(w);
        ByteReader r = new ByteReader(w.toByteArray());
        int acc = 0;
        // Trailing bytes that do not fill a 4-byte word are left out of the checksum.
        while (r.remaining() >= 4) {
            acc ^= r.readInt();
        }
        return acc;
    }
}
