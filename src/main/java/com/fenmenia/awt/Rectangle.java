/*
 * Integer rectangle with public mutable x, y, width and height, exposed as doubles through its
 * Rectangle2D overrides. Containment is half-open: left and top edges are inside, right and bottom
 * edges are not.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.geom.Rectangle2D;

public class Rectangle extends Rectangle2D {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle() {
		this(0, 0, 0, 0);
	}

	public Rectangle(final int width, final int height) {
		this(0, 0, width, height);
	}

	public Rectangle(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle(final Rectangle rect) {
		this(rect.x, rect.y, rect.width, rect.height);
	}

	public Rectangle(final IntPoint p, final IntSize d) {
		this(p.x, p.y, d.width, d.height);
	}

	public Rectangle(final IntSize d) {
		this(0, 0, d.width, d.height);
	}

	@Override
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	@Override
	public void setRect(double x, double y, double width,
			double height) {
		// Floors the origin and ceils the far edges so the integer rectangle covers the whole
		// double one: (1.5, 2.2, 3.0, 1.0) becomes x 1, y 2, width ceil(4.5) - 1 = 4, height
		// ceil(3.2) - 2 = 2.
		int left = (int) Math.floor(x);
		int top = (int) Math.floor(y);
		this.x = left;
		this.y = top;
		this.width = (int)Math.ceil(x + width) - left;
		this.height = (int)Math.ceil(y + height) - top;
		
	}
	
	/**
	 * Half-open, so (0,0,10,10) contains 9,9 but not 10,10; a zero or negative size contains
	 * nothing.
	 */
	public boolean contains(int x, int y) {
		int x2 = this.x;
		int y2 = this.y;
		return (x >= x2) && (y >= y2) && (x < x2 + width)
				&& (y < y2 + height);
	}

	public boolean containsPoint(IntPoint p) {
		return contains(p.x, p.y);
	}

	public IntPoint getLocation() {
		return new IntPoint(x, y);
	}

	public IntSize getSize() {
		return new IntSize(width, height);
	}

	/**
	 * Expands by h on both left and right and by v on both top and bottom; negative values shrink
	 * it.
	 */
	public void grow(final int h, final int v) {
		x -= h;
		y -= v;
		width += h * 2;
		height += v * 2;
	}

	/**
	 * Disjoint inputs give a negative size rather than an error: (0,0,2,2) with (5,5,1,1) yields
	 * (5,5,-3,-3), which isEmpty reports as empty.
	 */
	public Rectangle intersection(Rectangle r) {
		int x1 = Math.max(x, r.x);
		int y1 = Math.max(y, r.y);
		int x2 = Math.min(x + width, r.x + r.width);
		int y2 = Math.min(y + height, r.y + r.height);
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	public boolean intersects(Rectangle r) {
		int tw = this.width;
		int th = this.height;
		int rw = r.width;
		int rh = r.height;
		// An empty rectangle intersects nothing, even when its origin lies inside the other.
		if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0) {
			return false;
		}
		int tx = this.x;
		int ty = this.y;
		int rx = r.x;
		int ry = r.y;
		return rx < tw + tx && rx + rw > tx
				&& ry < th + ty && ry + rh > ty;
	}

	public void setBounds(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBoundsFrom(final Rectangle r) {
		this.setBounds(r.x, r.y, r.width, r.height);
	}

	public void setLocation(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public void translate(final int tx, final int ty) {
		x += tx;
		y += ty;
	}

	/**
	 * Empty rectangles are not skipped, so their origin still stretches the result.
	 */
	public Rectangle union(final Rectangle r) {
		int x1 = Math.min(x, r.x);
		int x2 = Math.max(x + width, r.x + r.width);
		int y1 = Math.min(y, r.y);
		int y2 = Math.max(y + height, r.y + r.height);
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}
	
	@Override
	public Rectangle getBounds() {
		return new Rectangle(this);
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
	public String toString() {
		return "java.awt.Rectangle"
				+ "[x=" + x + ",y=" + y
				+ ",width=" + width + ",height=" + height + "]";
	}
}
