package com.fenmenia.motor;

import java.util.List;

/**
 * Represents a player.
 */
final class Player {
    final String key;
    Team team;
    PhysicsBody body;

    int flags;
    int index;
    int tick;
    int ordinal;
    int slot;
    int counter;

    boolean active;
    boolean visible;
    boolean blueKo;

    String fallbackName = "";
    String label;
    String tag;
    int number;

    Player(String key, Team team) {
        this.key = key;
        this.team = team;
    }

    /**
     * Fields are read in exactly the order write emits them. The key comes after number, and team
     * stays ESPECTADOR until its own byte is read.
     */
    static Player read(ByteReader in, List<PhysicsBody> bodies) {
        boolean active = in.readUnsignedByte() != 0;
        int slot = in.readInt();
        String avatar = in.readNullableString();
        String label = in.readNullableString();
        boolean visible = in.readUnsignedByte() != 0;
        String emote = in.readNullableString();
        int number = in.readInt();
        Player p = new Player(in.readNullableString(), Team.ESPECTADOR);
        p.active = active;
        p.slot = slot;
        p.fallbackName = avatar;
        p.label = label;
        p.visible = visible;
        p.tag = emote;
        p.number = number;
        p.flags = in.readInt();
        p.index = in.readVarInt();
        p.blueKo = in.readUnsignedByte() != 0;
        p.tick = in.readShort();
        p.ordinal = in.readUnsignedByte();
        p.team = Team.fromId(in.readByte());
        int bodyIndex = in.readShort();
        // A negative or out-of-range index, or a null list, leaves the player with no body instead
        // of throwing.
        p.body = bodyIndex >= 0 && bodies != null && bodyIndex < bodies.size() ? bodies.get(bodyIndex) : null;
        return p;
    }

    String displayName() {
        return label != null ? label : fallbackName;
    }

    void write(ByteWriter out, List<PhysicsBody> bodies) {
        out.writeByte(active ? 1 : 0).writeInt(slot).writeNullableString(fallbackName).writeNullableString(label)
            .writeByte(visible ? 1 : 0).writeNullableString(tag).writeInt(number);
        out.writeNullableString(key).writeInt(flags).writeVarint(index).writeByte(blueKo ? 1 : 0)
            .writeShort(tick).writeByte(ordinal).writeByte(team.id);
        // Writes -1 when there is no body, no list, or the body is not in the list. read turns -1
        // back into null.
        out.writeShort(body == null || bodies == null ? -1 : bodies.indexOf(body));
    }

    /**
     * blueKo turns on only when bit 16 goes from clear to set. This method never turns it off.
     */
    void setFlags(int source) {
        if ((flags & 16) == 0 && (source & 16) != 0) {
            blueKo = true;
        }
        flags = source;
    }

}
