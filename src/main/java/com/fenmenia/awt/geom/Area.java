/*
 * Wraps one android.graphics.Path as a mutable region; union, intersect, subtract and exclusive-or
 * use Path.op, each replacing this area's path with the result. toPath returns that internal path
 * itself, while createPath and clone give separate copies.
 */
package com.fenmenia.awt.geom;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenmenia.awt.Shape;

public class Area implements Shape, Cloneable {
	private final Path path = new Path();

	public Area() {
	}
	
	public Area(Shape shape) {
		// A null shape leaves the area empty.
		if (shape != null) 
			path.addPath(shape.toPath()); 
		// Winding rule 0 is filled even-odd
		if (shape instanceof GeneralPath2 && ((GeneralPath2)shape).getWindingRule()==0)
			path.setFillType(Path.FillType.EVEN_ODD);
	}
	
	@Override
	public Path toPath() {
		return path;
	}

	@Override
	public Object clone() {
		Area clone = new Area();
		clone.path.set(path);
		return clone;
	}

	@Override
	public Path createPath() {
		return new Path( path );
	}

	public void union(Area area) {
		path.op(area.path, Path.Op.UNION);
	}

	public Area createTransformedArea(AffineTransform tf) {
		Area clone = (Area)this.clone();
		clone.transform(tf);
		return clone;
	}

	public void exclusiveOr(Area area) {
		path.op(area.path, Path.Op.XOR);
	}
	
	public void intersect(Area area) {
		path.op(area.path, Path.Op.INTERSECT);
	}

	public boolean isEmpty() {
		return path.isEmpty();
	}
	
	public boolean isRectangular() {
		RectF rect = null;
		return path.isRect(rect); 
	}
	
	public void reset() {
		path.reset();
	}
	
	public void subtract(Area area) {
		path.op(area.path, Path.Op.DIFFERENCE);
	}
	
	public void transform(AffineTransform tf) {
		// The transform goes through a float Android Matrix, so double precision is lost.
		Matrix m = tf.toAndroidMatrix(null);
		path.transform(m);
	}
}
