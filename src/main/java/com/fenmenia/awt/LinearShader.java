package com.fenmenia.awt;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.fenmenia.awt.geom.Point2D;

/**
 * Degradado lineal desde ({@code startX}, {@code startY}) hasta ({@code endX}, {@code endY}).
 *
 * @see RadialShader
 */
public final class LinearShader extends GradientShader {

    /** coordenadas del punto inicial */
    private final float startX, startY;

    /** coordenadas del punto final */
    private final float endX, endY;

    /**
     * Crea un degradado lineal sin ciclo ({@code NO_CYCLE}).
     *
     * @see #LinearShader(float, float, float, float, float[], Color[], CycleMode)
     */
    public LinearShader(float startX, float startY, float endX, float endY, float[] fractions,
                        Color[] colors) {
        this(startX, startY, endX, endY, fractions, colors, CycleMode.NO_CYCLE);
    }

    /**
     * Crea un degradado lineal con el modo de ciclo dado.
     */
    public LinearShader(float startX, float startY, float endX, float endY, float[] fractions,
                        Color[] colors, CycleMode cycle) {
        super(fractions, colors, cycle);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    /** Crea un degradado lineal sin ciclo entre dos puntos. */
    public LinearShader(Point2D start, Point2D end, float[] fractions, Color[] colors) {
        this(start, end, fractions, colors, CycleMode.NO_CYCLE);
    }

    /** Crea un degradado lineal entre dos puntos con el modo de ciclo dado. */
    public LinearShader(Point2D start, Point2D end, float[] fractions, Color[] colors,
                        CycleMode cycle) {
        // The coordinates are narrowed from double to float.
        this((float) start.getX(), (float) start.getY(), (float) end.getX(), (float) end.getY(), fractions, colors, cycle);
    }

    /** Primer color si los puntos inicial y final coinciden; {@code -1} si no. */
    @Override
    public int solidColor() {
        // The points are compared exactly, so points a tiny distance apart still count as a
        // gradient. Example: start and end both at (5, 5) give the first color.
        if (startX == endX && startY == endY) return colors[0].getRawValue();
        return -1;
    }

    /** {@code null} si los puntos inicial y final coinciden. */
    @Override
    public Shader createShader() {
        // This matches solidColor: whenever this returns null, solidColor gives the color to paint
        // with.
        if (startX == endX && startY == endY) return null;
        // The shader is built once and reused. The fields are final and the arrays are private
        // copies, so the cached shader stays consistent with them.
        if (cachedShader == null) cachedShader = new LinearGradient(
                startX, startY, endX, endY, colorsAsInts(), fractions, tileMode()
        );
        return cachedShader;
    }

    /** Nuevo punto con las coordenadas finales */
    public Point2D getEnd() {
        // Each call returns a new point, so changing it does not move the gradient.
        return new Point2D.FloatPoint(endX, endY);
    }

    /** Nuevo punto con las coordenadas iniciales */
    public Point2D getStart() {
        return new Point2D.FloatPoint(startX, startY);
    }

}
