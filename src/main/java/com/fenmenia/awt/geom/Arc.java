/*
 * Describes an elliptical arc inside a frame rectangle, with start and extent angles in degrees
 * and a closure type of OPEN, CHORD or PIE. DoubleArc and FloatArc store the frame and angles at
 * their own precision and supply the getters the base class uses. Positive angles turn upward on a
 * y-down screen, so the base negates them for end points and for the android.graphics.Path it
 * builds. Every constructor, setArc and setFrame go through setArcType, which rejects types
 * outside 0 to 2.
 */
package com.fenmenia.awt.geom;

import android.graphics.Path;

public abstract class Arc extends RectangularShape {
	public static final int OPEN = 0;
	public static final int CHORD = 1;
	public static final int PIE = 2;

	/**
	 * Starts as OPEN; only setArcType writes it.
	 */
	private int arcType = 0;

	public static class DoubleArc extends Arc {
		public double x, y, width, height;
		public double angleStart, angleExtent;

		public DoubleArc() {
			this(OPEN);
		}

		public DoubleArc(int type) {
			setArcType(type);
		}

		public DoubleArc(double x, double y, double width, double height, double angleST,
				double angleExt, int type) {
			setArc(x, y, width, height, angleST, angleExt, type);
		}

		public DoubleArc(Rectangle2D rect, double angleST, double angleExt, int type) {
			setArc(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), angleST, angleExt, type);
		}

		@Override
		public double getAngleExtent() {
			return angleExtent;
		}

		@Override
		public double getAngleStart() {
			return angleStart;
		}

		@Override
		public void setAngleExtent(double angleExt) {
			this.angleExtent = angleExt;
		}

		@Override
		public void setAngleStart(double angleST) {
			angleStart = angleST;
		}

		@Override
		public void setArc(double x, double y, double w, double h, double angleST, double angleExt,
				int type) {
			// The type is checked before any field is assigned, so an invalid type throws and
			// leaves the previous arc intact.
			setArcType(type);
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.angleStart = angleST;
			this.angleExtent = angleExt;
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
	}

	public static class FloatArc extends Arc {
		public float x, y, width, height;
		public float angleStart, angleExtent;

		public FloatArc() {
			this(OPEN);
		}

		public FloatArc(int type) {
			setArcType(type);
		}

		public FloatArc(float x, float y, float width, float height, float angleST, float angleExt,
				int type) {
			setArc(x, y, width, height, angleST, angleExt, type);
		}

		@Override
		public double getAngleExtent() {
			return angleExtent;
		}

		@Override
		public double getAngleStart() {
			return angleStart;
		}

		@Override
		public void setAngleExtent(double angleExt) {
			this.angleExtent = (float) angleExt;
		}

		@Override
		public void setAngleStart(double angleST) {
			this.angleStart = (float) angleST;
		}

		@Override
		public void setArc(double x, double y, double w, double h, double angleST, double angleExt,
				int type) {
			setArcType(type);
			this.x = (float) x;
			this.y = (float) y;
			this.width = (float) w;
			this.height = (float) h;
			this.angleStart = (float) angleST;
			this.angleExtent = (float) angleExt;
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
	}

	public int getArcType() {
		return arcType;
	}

	/**
	 * Same mapping as getStartPoint at start plus extent, so start 0 with extent 90 ends at the
	 * top middle of the frame.
	 */
	public Point2D getEndPoint() {
		double angle = Math.toRadians(-getAngleStart() - getAngleExtent());
		return new Point2D.DoublePoint(getX() + (Math.cos(angle) * 0.5 + 0.5) * getWidth(), getY()
				+ (Math.sin(angle) * 0.5 + 0.5) * getHeight());
	}

	/**
	 * Maps the negated start angle onto the ellipse inscribed in the frame: cos and sin in [-1, 1]
	 * become fractions 0 to 1 of width and height. Example: frame (0, 0, 10, 20) gives (10, 10) at
	 * 0 degrees and (5, 0) at 90.
	 */
	public Point2D getStartPoint() {
		double angle = Math.toRadians(-getAngleStart());
		return new Point2D.DoublePoint(getX() + (Math.cos(angle) * 0.5 + 0.5) * getWidth(), getY()
				+ (Math.sin(angle) * 0.5 + 0.5) * getHeight());
	}

	public abstract void setArc(double x, double y, double w, double h, double angleST,
			double angleExt, int type);

	public abstract double getAngleStart();

	public abstract double getAngleExtent();

	public abstract void setAngleStart(double angleStart);

	public abstract void setAngleExtent(double angle);

	public void setArcType(int type) {
		if (type < 0 || type > 2) {
			throw new IllegalArgumentException("invalid type for Arc: " + type);
		}
		arcType = type;
	}

	/**
	 * Keeps the current angles and type and replaces only the frame.
	 */
	@Override
	public void setFrame(double x, double y, double width, double height) {
		setArc(x, y, width, height, getAngleStart(), getAngleExtent(), arcType);
	}

	@Override
	public Path createPath() {
		Path path = new Path();
		// Android arcs sweep in degrees clockwise from the x axis, hence the negation.
		float as = (float) -getAngleStart();
		float ae = (float) -getAngleExtent();
		// A sweep of a full turn or more becomes a whole oval whatever the arc type, with
		// direction taken from the sweep's sign.
		if (Math.abs(ae) >= 360) {
			path.addOval(toRectF(), (ae < 0) ? Path.Direction.CCW : Path.Direction.CW);
			return path;
		} else if (arcType == PIE) {
			// arcTo with forceMoveTo false then draws a line from the center to the arc start, and
			// close adds the second radius.
			path.moveTo((float) getCenterX(), (float) getCenterY());
			path.arcTo(this.toRectF(), as, ae, false);
			path.close();
		} else {
			// forceMoveTo true starts a new contour at the arc start; CHORD then joins the two
			// ends with a straight line.
			path.arcTo(this.toRectF(), as, ae, true);
			if (arcType == CHORD) {
				path.close();
			}
		}
		return path;
	}

}
