package com.fenmenia.awt.geom;

import android.graphics.Path;

/**
 * A rectangle with rounded corners. As in AWT, the arc width and height given to the constructors
 * and setRoundRect are the corner DIAMETERS: an arc of 10 gives a corner radius of 5, and an arc
 * equal to the height gives a pill. Android shrinks radii that do not fit the frame, both for drawing and for createPath.
 */
public abstract class RoundRect extends RectangularShape {

	public static class RoundRectDouble extends RoundRect {
		public double x, y, width, height;
		/**
		 * Corner diameters, as given.
		 */
		public double arcWidth, arcHeight;

		public RoundRectDouble() {
		}

		public RoundRectDouble(double x, double y, double width, double height, double arcWidth,
				double arcHeight) {
			setRoundRect(x, y, width, height, arcWidth, arcHeight);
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
		public float getArcWidth() {
			return (float) arcWidth;
		}

		@Override
		public float getArcHeight() {
			return (float) arcHeight;
		}

		@Override
		public void setRoundRect(double x, double y, double width, double height, double arcWidth,
				double arcHeight) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.arcWidth = arcWidth;
			this.arcHeight = arcHeight;
		}

		@Override
		public void setFrame(double x, double y, double width, double height) {
			setRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
	}

	public static class RoundRectFloat extends RoundRect {
		public float x, y, width, height;
		/**
		 * Corner diameters, as given.
		 */
		public float arcWidth, arcHeight;

		public RoundRectFloat(float x, float y, float width, float height, float arcWidth,
				float arcHeight) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.arcWidth = arcWidth;
			this.arcHeight = arcHeight;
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
		public float getArcWidth() {
			return arcWidth;
		}

		@Override
		public float getArcHeight() {
			return arcHeight;
		}

		@Override
		public void setRoundRect(double x, double y, double width, double height, double arcWidth,
				double arcHeight) {
			this.x = (float) x;
			this.y = (float) y;
			this.width = (float) width;
			this.height = (float) height;
			this.arcWidth = (float) arcWidth;
			this.arcHeight = (float) arcHeight;
		}

		@Override
		public void setFrame(double x, double y, double width, double height) {
			setRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
	}

	public abstract float getArcWidth();

	public abstract float getArcHeight();

	/**
	 * arcWidth and arcHeight are corner diameters, as in AWT.
	 */
	public abstract void setRoundRect(double x, double y, double width, double height,
			double arcWidth, double arcHeight);

	@Override
	public Path createPath() {
		Path path = new Path();
		path.addRoundRect(toRectF(), getArcWidth() / 2, getArcHeight() / 2, Path.Direction.CW);
		return path;
	}
}
