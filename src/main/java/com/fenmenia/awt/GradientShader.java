package com.fenmenia.awt;

import android.graphics.Shader;

/**
 * Base común de los degradados lineal y radial.
 */
public abstract class GradientShader implements ShaderSource {

    /** Colores de las paradas del degradado */
    final Color[] colors;

    /** Posiciones de las paradas del degradado */
    final float[] fractions;

    /** Modo de ciclo del degradado. Nunca es {@code null} */
    final CycleMode cycle;

    /** Shader guardado tras la primera creación */
    Shader cachedShader;

    /**
     * Construye el estado común.
     *
     * @param fractions posiciones de las paradas
     * @param colors    colores de las paradas
     * @param cycle     modo de ciclo; {@code null} equivale a {@code NO_CYCLE}
     * @throws NullPointerException     si {@code fractions} o {@code colors} es {@code null}
     * @throws IllegalArgumentException si las matrices no tienen el mismo tamaño o hay menos de
     *                                  dos colores
     */
    GradientShader(float[] fractions, Color[] colors, CycleMode cycle) {
        // This check runs before the size checks, so a null array fails here with its own message.
        if (fractions == null || colors == null) {
            throw new NullPointerException("Fractions and colors cannot be null");
        }
        if (fractions.length != colors.length) {
            throw new IllegalArgumentException("Colors and fractions must have equal size");
        }
        // This runs after the size check, so one color with one fraction fails here with the
        // color-count message.
        if (colors.length < 2) {
            throw new IllegalArgumentException("User must specify at least 2 colors");
        }
        // The arrays are copied so later changes to the caller's arrays cannot alter the stops or
        // a shader already built from them.
        this.fractions = fractions.clone();
        this.colors = colors.clone();
        // A null cycle is stored as NO_CYCLE, so tileMode never sees null.
        this.cycle = cycle == null ? CycleMode.NO_CYCLE : cycle;
    }

    /** 1 si todos los colores son opacos; 3 en otro caso */
    @Override
    public int getAlignment() {
        // A single color with alpha below 255 is enough to return 3.
        for (Color c : colors)
            if (c.getAlpha() != 255) return 3;
        return 1;
    }

    /** Colores como enteros ARGB */
    final int[] colorsAsInts() {
        // A new array is built on each call, because the Android gradient constructors take ARGB
        // ints.
        int[] ints = new int[colors.length];
        for (int i = 0; i < ints.length; i++) ints[i] = colors[i].getRawValue();
        return ints;
    }

    /**
     * @return copia de los colores
     */
    public final Color[] getColors() {
        return colors.clone();
    }

    /**
     * @return el modo de ciclo
     */
    public final CycleMode getCycleMode() {
        return cycle;
    }

    /**
     * @return copia de las posiciones de las paradas
     */
    public final float[] getFractions() {
        return fractions.clone();
    }

    /**
     * @return el modo de mosaico de Android que corresponde al modo de ciclo
     */
    final Shader.TileMode tileMode() {
        if (cycle == CycleMode.REFLECT) return Shader.TileMode.MIRROR;
        if (cycle == CycleMode.REPEAT) return Shader.TileMode.REPEAT;
        // NO_CYCLE maps to CLAMP, so the end colors extend beyond the ends of the gradient.
        return Shader.TileMode.CLAMP;
    }

    /** Cómo sigue el degradado fuera de sus extremos. */
    public enum CycleMode { NO_CYCLE, REFLECT, REPEAT }

    /** Espacio de color. */
    public enum ColorSpace { SRGB, LINEAR_RGB }

}
