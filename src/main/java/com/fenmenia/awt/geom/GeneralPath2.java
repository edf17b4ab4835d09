package com.fenmenia.awt.geom;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.fenmenia.awt.Shape;

/**
 * A path built from moveTo, lineTo, curveTo and closePath, kept in one Android Path (so in float
 * precision for both nested forms). The winding rule is 0 for even-odd and 1 for non-zero, the
 * AWT values; new paths are non-zero unless a rule is given.
 */
public abstract class GeneralPath2 implements Shape, Cloneable {
	private static final int EVEN_ODD = 0;
	private static final int NON_ZERO = 1;

	private Path path;
	private int windingRule;

	public static class FloatPathShape extends GeneralPath2 {
		public FloatPathShape() {
			super(NON_ZERO);
		}

		public FloatPathShape(int windingRule) {
			super(windingRule);
		}

		public FloatPathShape(Shape s) {
			super(s);
		}
	}

	public static class DoublePathShape extends GeneralPath2 {
		public DoublePathShape() {
			super(NON_ZERO);
		}

		public DoublePathShape(Shape s) {
			super(s);
		}
	}

	private GeneralPath2(int windingRule) {
		setWindingRule(windingRule);
		this.path = new Path();
	}

	/**
	 * Copies the outline of s. The rule comes from the fill type of its path, so a copied
	 * even-odd path stays even-odd and other shapes get non-zero.
	 */
	private GeneralPath2(Shape s) {
		this.path = new Path(s.createPath());
		this.windingRule = ruleOf(path.getFillType());
	}

	/**
	 * Wraps a copy of an Android path; later changes to p do not reach the result. EVEN_ODD (and
	 * INVERSE_EVEN_ODD) fill types give rule 0, the others rule 1.
	 */
	public static GeneralPath2 fromPath(Path p) {
		GeneralPath2 shape = new FloatPathShape(ruleOf(p.getFillType()));
		shape.path.set(p);
		return shape;
	}

	private static int ruleOf(Path.FillType type) {
		return (type == Path.FillType.EVEN_ODD || type == Path.FillType.INVERSE_EVEN_ODD)
				? EVEN_ODD : NON_ZERO;
	}

	public int getWindingRule() {
		return windingRule;
	}

	/**
	 * Accepts only 0 (even-odd) and 1 (non-zero) and throws for anything else.
	 */
	public void setWindingRule(int rule) {
		if (rule != EVEN_ODD && rule != NON_ZERO) {
			throw new IllegalArgumentException("winding rule must be 0 (even-odd) or 1 (non-zero): "
					+ rule);
		}
		windingRule = rule;
	}

	/**
	 * Starts a new subpath at (x, y).
	 */
	public void moveTo(double x, double y) {
		path.moveTo((float) x, (float) y);
	}

	/**
	 * A line from the current point. Without a moveTo first, Android starts the line at (0, 0).
	 */
	public void lineTo(double x, double y) {
		path.lineTo((float) x, (float) y);
	}

	/**
	 * A cubic Bezier from the current point through the control points (x1, y1) and (x2, y2) to
	 * (x3, y3).
	 */
	public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		path.cubicTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
	}

	/**
	 * Joins the current point back to the start of the current subpath.
	 */
	public void closePath() {
		path.close();
	}

	/**
	 * Removes every segment. The winding rule is kept.
	 */
	public void reset() {
		path.reset();
	}

	/**
	 * Adds the outline of s. With connect false each subpath of s stays separate. With connect
	 * true and a current point in this path, a straight line is first drawn to the start of the
	 * first subpath of s, so a stroke runs on without a gap; for filling, the subpaths of s still
	 * stay separate from the current one.
	 */
	public void append(Shape s, boolean connect) {
		Path other = s.createPath();
		if (connect && !path.isEmpty()) {
			PathMeasure measure = new PathMeasure(other, false);
			float[] start = new float[2];
			// getPosTan fails when s has no segment of non-zero length; then nothing is joined.
			if (measure.getPosTan(0f, start, null)) {
				path.lineTo(start[0], start[1]);
			}
		}
		path.addPath(other);
	}

	/**
	 * Changes this path in place.
	 */
	public void transform(AffineTransform tf) {
		path.transform(tf.toAndroidMatrix(null));
	}

	/**
	 * A fresh copy of the path, with its fill type set from the winding rule.
	 */
	@Override
	public Path createPath() {
		Path copy = new Path(path);
		copy.setFillType(windingRule == EVEN_ODD ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
		return copy;
	}

	/**
	 * The copy gets its own Android path, so changing one does not change the other.
	 */
	@Override
	public Object clone() {
		try {
			GeneralPath2 copy = (GeneralPath2) super.clone();
			copy.path = new Path(path);
			return copy;
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError(e);
		}
	}
}
