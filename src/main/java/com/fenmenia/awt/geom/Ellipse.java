/*
 * Represents the ellipse inscribed in a frame rectangle, with DoubleEllipse and FloatEllipse
 * storing that frame at their own precision. The base class tests containment against the frame
 * and builds a clockwise oval Path from it.
 */
package com.fenmenia.awt.geom;

import android.graphics.Path;

public abstract class Ellipse extends RectangularShape {

	public static class DoubleEllipse extends Ellipse {
		public double x, y, width, height;
		
		public DoubleEllipse() {
			
		}
		
		public DoubleEllipse( double x, double y, double width, double height ) {
			setFrame(x, y, width, height);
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
		public void setFrame(double x, double y, double width, double height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	public static class FloatEllipse extends Ellipse {
		public float x, y, width, height;
		
		public FloatEllipse() {
			
		}
		
		public FloatEllipse( float x, float y, float width, float height ) {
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
		public void setFrame(double x, double y, double width, double height) {
			this.x = (float)x;
			this.y = (float)y;
			this.width = (float)width;
			this.height = (float)height;
		}
	}

	/**
	 * Maps the point into a unit square centered on the frame and tests against a circle of
	 * diameter 1 with a strict inequality. Example: frame (0, 0, 10, 20) maps (5, 10) to (0, 0),
	 * inside, and (10, 10) to (0.5, 0), on the edge and excluded. Frames with zero or negative
	 * size contain nothing.
	 */
	@Override
	public boolean containsCoords(double x, double y) {
		double width;
		double height;

		if ((width = getWidth()) <= 0.0 || (height = getHeight()) <= 0.0) {
			return false;
		}
		double normalx = ((x - getX()) / width) - 0.5;
		double normaly = ((y - getY()) / height) - 0.5;
		return (normalx * normalx + normaly * normaly < 0.25);
	}

	@Override
	public Path createPath() {
		Path path = new Path();
		path.addOval(toRectF(), Path.Direction.CW);
		return path;
	}

}
