package com.fenmenia.awt;

import com.fenmenia.awt.geom.Point2D;

/**
 * Punto con coordenadas enteras.
 *
 * @see Point2D
 */
public class IntPoint extends Point2D {

    public int x;

    public int y;

    /** Crea un punto en el origen. */
    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Copia otro punto. */
    public IntPoint(IntPoint p) {
        this(p.x, p.y);
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    /** Redondea cada coordenada al entero más cercano. */
    @Override
    public void setLocation(double x, double y) {
        // Halves round up, so 2.5 gives 3 and -2.5 gives -2.
        this.x = (int) Math.floor(x + 0.5);
        this.y = (int) Math.floor(y + 0.5);
    }

    public IntPoint copy() {
        return new IntPoint(x, y);
    }

    public void setIntLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This has the same effect as setIntLocation.
     */
    public void setCoordinates(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Desplaza el punto.
     */
    public void translate(int dx, int dy) {
        // This is plain int addition, so overflow wraps around.
        this.x += dx;
        this.y += dy;
    }

    @Override
    public String toString() {
        // The text names java.awt.Point, not IntPoint.
        return "java.awt.Point[x=" + this.x + ",y=" + this.y + "]";
    }

}
