/*
 * Describes a two-color linear gradient between two points and turns it into an Android
 * LinearGradient on demand. The first createShader call builds the shader, and later calls return
 * that same object, which stays valid because every input field is final. When start and end
 * coincide the gradient has no direction, so createShader returns null and solidColor gives the
 * start color instead; otherwise solidColor returns -1.
 */
package com.fenmenia.awt;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.fenmenia.awt.geom.Point2D;

/**
 * Degradado lineal usando el LinearGradient nativo.
 */
public class LinearGradientPaint implements ShaderSource {
	private final float startX, startY, endX, endY;
	private final Color startColor, endColor;
	private final boolean cyclic;
	private Shader shader;

	public LinearGradientPaint(float startX, float startY, Color startColor,
							   float endX, float endY, Color endColor) {
		this(startX, startY, startColor, endX, endY, endColor, false);
	}

	public LinearGradientPaint(float startX, float startY, Color startColor,
							   float endX, float endY, Color endColor, boolean cyclic) {
		// Colors are checked before any field is set, because later methods call methods on them.
		if (startColor == null || endColor == null) {
			throw new NullPointerException("Colors cannot be null");
		}
		this.startX=startX; this.startY=startY; this.startColor=startColor;
		this.endX=endX; this.endY=endY; this.endColor=endColor;
		this.cyclic = cyclic;
	}

	public LinearGradientPaint(Point2D start, Color startColor, Point2D end, Color endColor) {
		this((float) start.getX(), (float) start.getY(), startColor,
				(float) end.getX(), (float) end.getY(), endColor, false);
	}

	public LinearGradientPaint(Point2D start, Color startColor, Point2D end, Color endColor, boolean cyclic) {
		this((float) start.getX(), (float) start.getY(), startColor,
				(float) end.getX(), (float) end.getY(), endColor, cyclic);
	}

	@Override
	public int getAlignment() {
		// The bitwise AND of the two alphas equals 255 only when both are 255; for example, 255
		// and 128 give 128, which selects ALIGN_RIGHT.
		return (startColor.getAlpha() & endColor.getAlpha()) == 255 ? LayoutConstants.ALIGN_LEFT : LayoutConstants.ALIGN_RIGHT;
	}

	@Override
	public int solidColor() {
		return startX == endX && startY == endY ? startColor.getRawValue() : -1;
	}

	@Override
	public Shader createShader() {
		if (startX == endX && startY == endY) return null;
		if (shader == null) {
			// Cyclic gradients mirror back and forth past the end points; otherwise the end colors
			// extend beyond them.
			shader = new LinearGradient(startX, startY, endX, endY,
					startColor.getRawValue(), endColor.getRawValue(),
					cyclic ? Shader.TileMode.MIRROR : Shader.TileMode.CLAMP);
		}
		return shader;
	}

	public Color getStartColor() { return startColor; }
	public Color getEndColor() { return endColor; }
	public Point2D getStartPoint() { return new Point2D.FloatPoint(startX, startY); }
	public Point2D getEndPoint() { return new Point2D.FloatPoint(endX, endY); }
	public boolean isCyclic() { return cyclic; }
}
