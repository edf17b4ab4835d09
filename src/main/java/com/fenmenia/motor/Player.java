package com.fenmenia.motor;

import java.util.List;

/**
 * Represents a player.
 */
final class Player {
    String name;
    Team team;
    PhysicsBody body;

    int flags;
    int index;
    int charge;
    int cooldown;
    int slot;
    // Runtime only, never written: who drives the player (AiScreen: 1 = the local person).
    int control;

    boolean admin;
    boolean detached;
    boolean hitting;

    String avatarOverride;
    String label;
    String tag;
    int id;
    // Runtime only, never written: the room password the host keeps, and the chat bubble shown.
    String roomKey;
    String bubbleText;

    Player(String name, Team team) {
        this.name = name;
        this.team = team;
    }

    /**
     * Fields are read in exactly the order write emits them. The name comes after id, and team
     * stays ESPECTADOR until its own byte is read.
     */
    static Player read(ByteReader in, List<PhysicsBody> bodies) {
        boolean admin = in.readUnsignedByte() != 0;
        int slot = in.readInt();
        String avatarOverride = in.readNullableString();
        String label = in.readNullableString();
        boolean detached = in.readUnsignedByte() != 0;
        String avatar = in.readNullableString();
        int id = in.readInt();
        Player p = new Player(in.readNullableString(), Team.ESPECTADOR);
        p.admin = admin;
        p.slot = slot;
        p.avatarOverride = avatarOverride;
        p.label = label;
        p.detached = detached;
        p.tag = avatar;
        p.id = id;
        p.flags = in.readInt();
        p.index = in.readVarInt();
        p.hitting = in.readUnsignedByte() != 0;
        p.charge = in.readShort();
        p.cooldown = in.readUnsignedByte();
        p.team = Team.fromId(in.readByte());
        int bodyIndex = in.readShort();
        // A negative or out-of-range index, or a null list, leaves the player with no body instead
        // of throwing.
        p.body = bodyIndex >= 0 && bodies != null && bodyIndex < bodies.size() ? bodies.get(bodyIndex) : null;
        return p;
    }

    /** What is written on the disc: the avatar the host set, else the player's own. */
    String displayName() {
        return avatarOverride != null ? avatarOverride : tag;
    }

    void write(ByteWriter out, List<PhysicsBody> bodies) {
        out.writeByte(admin ? 1 : 0).writeInt(slot).writeNullableString(avatarOverride).writeNullableString(label)
            .writeByte(detached ? 1 : 0).writeNullableString(tag).writeInt(id);
        out.writeNullableString(name).writeInt(flags).writeVarint(index).writeByte(hitting ? 1 : 0)
            .writeShort(charge).writeByte(cooldown).writeByte(team.id);
        // Writes -1 when there is no body, no list, or the body is not in the list. read turns -1
        // back into null.
        out.writeShort(body == null || bodies == null ? -1 : bodies.indexOf(body));
    }

    /**
     * hitting turns on only when bit 16 goes from clear to set. This method never turns it off.
     */
    void setFlags(int source) {
        if ((flags & 16) == 0 && (source & 16) != 0) {
            hitting = true;
        }
        flags = source;
    }

}
