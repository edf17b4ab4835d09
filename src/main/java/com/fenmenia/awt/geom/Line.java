/*
 * Models a straight segment between (x1, y1) and (x2, y2), with DoubleLine and FloatLine storing
 * the endpoints at their own precision. The base class draws it as a two-point Path, bounds it and
 * measures point distance to it, and it reports no contained point or rectangle because a segment
 * has no area.
 */
package com.fenmenia.awt.geom;

import android.graphics.Path;

import com.fenmenia.awt.Shape;

public abstract class Line implements Shape, Cloneable {

	public static class DoubleLine extends Line {
		public double x1, y1, x2, y2;

		public DoubleLine() {
		}

		public DoubleLine(double x1, double y1, double x2, double y2) {
			super();
			setLine(x1, y1, x2, y2);
		}

		public DoubleLine(Point2D p1, Point2D p2) {
			super();
			setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}

		@Override
		public double getX1() {
			return x1;
		}

		@Override
		public double getX2() {
			return x2;
		}

		@Override
		public double getY1() {
			return y1;
		}

		@Override
		public double getY2() {
			return y2;
		}

		@Override
		public void setLine(double x1, double y1, double x2, double y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	public static class FloatLine extends Line {
		public float x1, y1, x2, y2;

		public FloatLine() {
		}

		public FloatLine(float x1, float y1, float x2, float y2) {
			super();
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		@Override
		public double getX1() {
			return x1;
		}

		@Override
		public double getX2() {
			return x2;
		}

		@Override
		public double getY1() {
			return y1;
		}

		@Override
		public double getY2() {
			return y2;
		}

		@Override
		public void setLine(double x1, double y1, double x2, double y2) {
			this.x1 = (float) x1;
			this.y1 = (float) y1;
			this.x2 = (float) x2;
			this.y2 = (float) y2;
		}
	}

	/**
	 * Projects the point onto the segment, clamps the parameter r to [0, 1] and measures to that
	 * point; a zero-length segment keeps r at 0 and measures to the first endpoint. Example:
	 * segment (0, 0)-(10, 0) and point (15, 5) give r 1.5, clamped to 1, so the distance from (10,
	 * 0) is about 7.07.
	 */
	public static double ptSegDist(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double rsq = dx * dx + dy * dy;
		double r = 0.0;
		if (!(rsq <= 0.0)) {
			r = Math.max(0.0, Math.min(1.0, ((px - x1) * dx + (py - y1) * dy) / rsq));
		}
		return Point2D.distance(px, py, x1 + dx * r, y1 + r * dy);
	}

	@Override
	public boolean containsCoords(double x, double y) {
		return false; // A line never contains a point
	}

	@Override
	public Object clone() {
		try {
			// Both subclasses hold only primitive endpoints, so the field copy made by super.clone
			// is complete.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError(e);
		}
	}

	@Override
	public Path createPath() {
		Path path = new Path();
		path.moveTo((float) getX1(), (float) getY1());
		path.lineTo((float) getX2(), (float) getY2());
		return path;
	}

	@Override
	public Rectangle2D getBounds2D() {
		// The smaller coordinates form the corner and absolute differences the size, so a
		// horizontal or vertical line has zero height or width.
		double x = Math.min(getX1(), getX2());
		double y = Math.min(getY1(), getY2());
		return new Rectangle2D.DoubleRectangle(x, y, Math.abs(getX2() - getX1()), Math.abs(getY2() - getY1()));
	}

	@Override
	public boolean containsRect(double x, double y, double width, double height) {
		return false;
	}

	public Point2D getP1() {
		return new Point2D.DoublePoint(getX1(), getY1());
	}

	public Point2D getP2() {
		return new Point2D.DoublePoint(getX2(), getY2());
	}

	public abstract double getX1();

	public abstract double getX2();

	public abstract double getY1();

	public abstract double getY2();

	public double ptSegDist(double px, double py) {
		return ptSegDist(getX1(), getY1(), getX2(), getY2(), px, py);
	}

	public abstract void setLine(double x1, double y1, double x2, double y2);

	public void setLine(Point2D p1, Point2D p2) {
		this.setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}
}
