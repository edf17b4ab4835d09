/*
 * Describes a shape through an Android Path: createPath is the only abstract method and each
 * default derives its answer from it, calling createPath again on every query.
 */
package com.fenmenia.awt;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import com.fenmenia.awt.geom.Point2D;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.geom.RectangularShape;

public interface Shape {
	Path createPath();
	
	default Path toPath() {
		return this.createPath();
	}
	default boolean containsPoint(Point2D p) {
		return containsCoords(p.getX(), p.getY());
	}
	default boolean containsRectangle(Rectangle2D p) {
		return containsRect(p.getX(), p.getY(), p.getWidth(), p.getHeight());
	}
	/**
	 * The path is scaled 16 times and rasterised into a Region clipped to its bounds plus one
	 * unit; the point is scaled the same way and floored, so (0.5, 0.25) is tested as cell (8, 4)
	 * and membership resolves to 1/16 unit.
	 */
	default boolean containsCoords(double x, double y) {
		Path path = this.createPath();
		// rasterise the path at 16x scale before testing the point
		Matrix m = new Matrix();
		m.setScale(16f, 16f);
		path.transform(m);
		RectF r = new RectF();
		path.computeBounds(r, true);
		Region domain = new Region(
				(int) Math.floor(r.left) - 1, (int) Math.floor(r.top) - 1,
				(int) Math.ceil(r.right) + 1, (int) Math.ceil(r.bottom) + 1
		);
		Region ar = new Region();
		ar.setPath(path, domain);
		return ar.contains( (int) Math.floor(x*16), (int) Math.floor(y*16) );
	}
	/**
	 * Only the four corners are tested, so a concave shape can report true for a rectangle it does
	 * not fully cover.
	 */
	default boolean containsRect(double x, double y, double w, double h) {
		if (containsCoords(x, y) && containsCoords(x+w, y) &&
			containsCoords(x, y+h) && containsCoords(x+w, y+h)
		) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Uses the bounding box only, so it can report an intersection with an area the path itself
	 * does not touch.
	 */
	default boolean intersects(double x, double y, double w, double h) {
		return getBounds2D().intersects(x, y, w, h);
	}
	default boolean intersectsRectangle(Rectangle2D p) {
		return intersects(p.getX(), p.getY(), p.getWidth(), p.getHeight());
	}
	
	default Rectangle getBounds() {
		RectangularShape r = getBounds2D();
		int left = (int) Math.floor(r.getMinX());
		int top = (int) Math.floor(r.getMinY());
		return new Rectangle(
			left, top,
			(int)Math.ceil(r.getMaxX()) - left,
			(int)Math.ceil(r.getMaxY()) - top
		);
	}
	
	default Rectangle2D getBounds2D() {
		Path p = this.createPath();
		RectF r = new RectF();
		p.computeBounds(r, true);
		return new Rectangle2D.DoubleRectangle(
			r.left, r.top, r.width(), r.height()
		);
	}
}
