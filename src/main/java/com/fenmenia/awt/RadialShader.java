package com.fenmenia.awt;

import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.fenmenia.awt.geom.Point2D;

/**
 * Degradado circular con centro en ({@code centerX}, {@code centerY}) y radio {@code radius}.
 *
 * @see LinearShader
 */
public final class RadialShader extends GradientShader {

    /** Coordenadas del centro */
    private final float centerX, centerY;

    /** Radio del degradado */
    private final float radius;

    /**
     * Crea un degradado circular sin ciclo ({@code NO_CYCLE}).
     *
     * @throws IllegalArgumentException si {@code radius <= 0}
     * @see #RadialShader(float, float, float, float[], Color[], CycleMode)
     */
    public RadialShader(float centerX, float centerY, float radius, float[] fractions,
                        Color[] colors) {
        this(centerX, centerY, radius, fractions, colors, CycleMode.NO_CYCLE);
    }

    /** Crea un degradado circular con el modo de ciclo dado. */
    public RadialShader(float centerX, float centerY, float radius, float[] fractions,
                        Color[] colors, CycleMode cycle) {
        super(fractions, colors, cycle);
        // This check runs after super, so bad color or fraction arrays are reported before a bad
        // radius.
        if (radius <= 0) throw new IllegalArgumentException("Radius must be greater than zero");
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    /** Crea un degradado circular sin ciclo a partir de un punto central. */
    public RadialShader(Point2D center, float radius, float[] fractions, Color[] colors) {
        // The coordinates are narrowed from double to float.
        this((float) center.getX(), (float) center.getY(), radius, fractions, colors, CycleMode.NO_CYCLE);
    }

    /** Crea un degradado circular a partir de un punto central con el modo de ciclo dado. */
    public RadialShader(Point2D center, float radius, float[] fractions, Color[] colors, CycleMode cycle) {
        this((float) center.getX(), (float) center.getY(), radius, fractions, colors, cycle);
    }

    @Override
    public Shader createShader() {
        // This never returns null, and solidColor keeps the -1 default, so a radial gradient is
        // always painted with a shader.
        if (cachedShader == null) cachedShader = new RadialGradient(
                centerX, centerY, radius, colorsAsInts(), fractions, tileMode()
        );
        return cachedShader;
    }

    /** Nuevo punto con las coordenadas del centro */
    public Point2D getCenter() {
        // Each call returns a new point, so changing it does not move the gradient.
        return new Point2D.FloatPoint(centerX, centerY);
    }

    public float getRadius() {
        return radius;
    }

}
