package com.fenmenia.awt.geom;

/**
 * A point in double coordinates, stored by each subclass in its own precision.
 */
public abstract class Point2D {

	public static class DoublePoint extends Point2D {
		public double x, y;

		public DoublePoint() {
		}

		public DoublePoint(double x, double y) {
			this.x = x;
			this.y = y;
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
		public void setLocation(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class FloatPoint extends Point2D {
		public float x, y;

		public FloatPoint() {
		}

		public FloatPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

		/**
		 * The values are narrowed to float.
		 */
		@Override
		public void setLocation(double x, double y) {
			this.x = (float) x;
			this.y = (float) y;
		}
	}

	/**
	 * Straight-line distance between (x1, y1) and (x2, y2); for example (0,0) to (3,4) is 5.
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public abstract double getX();

	public abstract double getY();

	public abstract void setLocation(double x, double y);
}
