package com.fenmenia.motor;

import java.util.List;

/**
 * Funciones auxiliares para interpretar las mascaras de colision.
 *
 * Cada bola y cada muro tienen un numero que dice sobre que "capa" estan. Dos
 * cosas chocan solo si del mismo numero salen 1 bits en alguna posicion: ese es
 * el "and" que usa {@link com.fenmenia.motor.MaskUtil#layersOverlap(int, int, int, int)}.
 * Las banderitas de abajo son las capas posibles.
 */
final class MaskUtil {
    static final int BALL_LAYER = 1 << 0;
    static final int RED_LAYER = 1 << 1;
    static final int BLUE_LAYER = 1 << 2;
    static final int RED_KO_LAYER = 1 << 3;
    static final int BLUE_KO_LAYER = 1 << 4;
    static final int WALL_LAYER = 1 << 5;
    static final int KICK_LAYER = 1 << 6;
    static final int SCORE_LAYER = 1 << 7;
    /**
     * c0 to c3 use the top four bits. c3 is the sign bit, so any mask containing it is negative.
     */
    static final int SHOCK_C0 = 268_435_456;  // 1 << 28
    static final int SHOCK_C1 = 536_870_912;  // 1 << 29
    static final int SHOCK_C2 = 1_073_741_824; // 1 << 30
    static final int SHOCK_C3 = Integer.MIN_VALUE; // 1 << 31
    /**
     * Covers bits 0 to 5, ball through wall. kick, score and c0 to c3 are not included.
     */
    static final int ALL_LAYERS = 63; // ~(-1 << 6); includes both KO layers
    static final int DEFAULT_MASK = BALL_LAYER | RED_LAYER | BLUE_LAYER | WALL_LAYER;  // 39
    private MaskUtil() {
    }
    /**
     * Choque - ¿van por la misma capa?
     */
    static boolean layersOverlap(int maskA, int layerA, int layerB, int maskB) {
        // The first argument pairs with the fourth and the second with the third. Both pairs must
        // share at least one bit.
        return (maskA & maskB) != 0 && (layerA & layerB) != 0;
    }
    /**
     * Convierte una lista JSON de nombres (p. ej. ["red","blue","ball"]) en un
     * numero de mascara, prendiendo una bandera por cada nombre.
     *
     */
    static int toMask(Object value) {
        // A value that is not a list throws. Unknown names, including "null" from a null element,
        // are ignored, and repeats are harmless. An empty list gives 0. ["red","blue","ball"]
        // gives 2|4|1 = 7.
        List<Object> raw = JsonParser.asList(value);
        if (raw == null) {
            throw new IllegalArgumentException("Las capas de choque van como una lista");
        }
        int mask = 0;
        for (Object o : raw) {
            switch (String.valueOf(o)) {
                case "ball" -> mask |= MaskUtil.BALL_LAYER;
                case "red" -> mask |= MaskUtil.RED_LAYER;
                case "blue" -> mask |= MaskUtil.BLUE_LAYER;
                case "redKO" -> mask |= MaskUtil.RED_KO_LAYER;
                case "blueKO" -> mask |= MaskUtil.BLUE_KO_LAYER;
                case "wall" -> mask |= MaskUtil.WALL_LAYER;
                case "kick" -> mask |= MaskUtil.KICK_LAYER;
                case "score" -> mask |= MaskUtil.SCORE_LAYER;
                case "c0" -> mask |= MaskUtil.SHOCK_C0;
                case "c1" -> mask |= MaskUtil.SHOCK_C1;
                case "c2" -> mask |= MaskUtil.SHOCK_C2;
                case "c3" -> mask |= MaskUtil.SHOCK_C3;
                case "all" -> mask |= MaskUtil.ALL_LAYERS;
                default -> {
                }
            }
        }
        return mask;
    }
}
