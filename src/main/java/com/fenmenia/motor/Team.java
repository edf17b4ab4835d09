package com.fenmenia.motor;

/**
 * Los tres lados de una sala: los que miran, el rojo y el azul.
 *
 * The id is the byte that goes on the wire (0, 1, 2). Red defends the goal at -x and blue the one
 * at +x, so direction is the side each spawns on. teamFlag is the collision layer of the team's
 * players; kickMask is the layer players get while this team serves the kick-off.
 */
final class Team {
    static final Team ESPECTADOR = new Team(0, 0xFFFFFF, 0, 0, 0);
    static final Team ROJO = new Team(1, 0xE56E56, -1, MaskUtil.RED_LAYER, MaskUtil.RED_KO_LAYER);
    static final Team AZUL = new Team(2, 0x5689E5, 1, MaskUtil.BLUE_LAYER, MaskUtil.BLUE_KO_LAYER);

    final int id;
    final int color;
    final int direction;
    final int teamFlag;
    final int kickMask;

    private Team(int id, int color, int direction, int teamFlag, int kickMask) {
        this.id = id;
        this.color = color;
        this.direction = direction;
        this.teamFlag = teamFlag;
        this.kickMask = kickMask;
    }

    /** El rival; los que miran no tienen. */
    Team opposite() {
        return this == ROJO ? AZUL : this == AZUL ? ROJO : ESPECTADOR;
    }

    /** 1 es rojo, 2 es azul; cualquier otro número, los que miran. */
    static Team fromId(int id) {
        return id == 1 ? ROJO : id == 2 ? AZUL : ESPECTADOR;
    }
}
