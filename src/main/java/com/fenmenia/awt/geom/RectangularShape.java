package com.fenmenia.awt.geom;

import android.graphics.RectF;

import com.fenmenia.awt.Shape;

/**
 * A shape described by a frame rectangle: x and y are the top-left corner, and width and height
 * run right and down from it.
 */
public abstract class RectangularShape implements Shape, Cloneable {

	public abstract double getX();

	public abstract double getY();

	public abstract double getWidth();

	public abstract double getHeight();

	/**
	 * Moves and resizes the frame. The shape keeps its other settings, such as arc angles or
	 * corner sizes.
	 */
	public abstract void setFrame(double x, double y, double width, double height);

	public double getMinX() {
		return getX();
	}

	public double getMinY() {
		return getY();
	}

	/**
	 * x plus width, so a negative width gives a maximum below the minimum.
	 */
	public double getMaxX() {
		return getX() + getWidth();
	}

	public double getMaxY() {
		return getY() + getHeight();
	}

	public double getCenterX() {
		return getX() + getWidth() / 2.0;
	}

	public double getCenterY() {
		return getY() + getHeight() / 2.0;
	}

	/**
	 * A zero or negative width or height counts as empty.
	 */
	public boolean isEmpty() {
		return getWidth() <= 0.0 || getHeight() <= 0.0;
	}

	/**
	 * The frame as an Android rectangle, left/top/right/bottom in float.
	 */
	public RectF toRectF() {
		return new RectF((float) getMinX(), (float) getMinY(), (float) getMaxX(), (float) getMaxY());
	}

	@Override
	public Object clone() {
		// Every subclass keeps its state in primitive fields, so the field copy is complete.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError(e);
		}
	}
}
