package com.fenmenia.awt.geom;

import android.graphics.Path;

/**
 * An axis-aligned rectangle. The left and top edges are inside it, the right and bottom edges are
 * not, and a rectangle with a zero or negative width or height contains and intersects nothing.
 */
public abstract class Rectangle2D extends RectangularShape {

	public static class DoubleRectangle extends Rectangle2D {
		public double x, y, width, height;

		public DoubleRectangle() {
		}

		public DoubleRectangle(double x, double y, double width, double height) {
			setRect(x, y, width, height);
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

		@Override
		public void setRect(double x, double y, double width, double height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	public static class Rectangle2DFloat extends Rectangle2D {
		public float x, y, width, height;

		public Rectangle2DFloat(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

		@Override
		public void setRect(double x, double y, double width, double height) {
			this.x = (float) x;
			this.y = (float) y;
			this.width = (float) width;
			this.height = (float) height;
		}
	}

	public abstract void setRect(double x, double y, double width, double height);

	/**
	 * Same as setRect.
	 */
	@Override
	public void setFrame(double x, double y, double width, double height) {
		setRect(x, y, width, height);
	}

	/**
	 * Half-open test: a 10x10 rectangle at 0,0 contains (0,0) and (9.9,9.9) but not (10,5).
	 */
	@Override
	public boolean containsCoords(double x, double y) {
		double x0 = getX();
		double y0 = getY();
		return x >= x0 && y >= y0 && x < x0 + getWidth() && y < y0 + getHeight();
	}

	/**
	 * True when the whole given rectangle lies inside this one; touching edges count as inside.
	 */
	@Override
	public boolean containsRect(double x, double y, double w, double h) {
		if (isEmpty() || w <= 0.0 || h <= 0.0) {
			return false;
		}
		double x0 = getX();
		double y0 = getY();
		return x >= x0 && y >= y0 && x + w <= x0 + getWidth() && y + h <= y0 + getHeight();
	}

	/**
	 * True when the interiors overlap, so rectangles that only share an edge do not intersect.
	 * This override is needed: the Shape default asks getBounds2D, which would come back here.
	 */
	@Override
	public boolean intersects(double x, double y, double w, double h) {
		if (isEmpty() || w <= 0.0 || h <= 0.0) {
			return false;
		}
		double x0 = getX();
		double y0 = getY();
		return x + w > x0 && y + h > y0 && x < x0 + getWidth() && y < y0 + getHeight();
	}

	/**
	 * A new copy of this rectangle. This override is needed: the Shape default builds its result
	 * from the path and would be used by intersects.
	 */
	@Override
	public Rectangle2D getBounds2D() {
		return new DoubleRectangle(getX(), getY(), getWidth(), getHeight());
	}

	/**
	 * The four corners, clockwise from the top-left in Android's y-down space, closed.
	 */
	@Override
	public Path createPath() {
		float left = (float) getMinX();
		float top = (float) getMinY();
		float right = (float) getMaxX();
		float bottom = (float) getMaxY();
		Path path = new Path();
		path.moveTo(left, top);
		path.lineTo(right, top);
		path.lineTo(right, bottom);
		path.lineTo(left, bottom);
		path.close();
		return path;
	}
}
