package com.fenmenia.awt;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

/**
 * Porter-Duff rule plus an extra alpha that CanvasGraphics multiplies into what it draws.
 * SRC_OVER blends normally and needs no transfer mode.
 */
public final class AlphaComposite implements Marker {
	public static final AlphaComposite SRC_OVER = new AlphaComposite(null, 1f);
	public static final AlphaComposite SRC = new AlphaComposite(PorterDuff.Mode.SRC, 1f);
	public static final AlphaComposite CLEAR = new AlphaComposite(PorterDuff.Mode.CLEAR, 1f);
	public static final AlphaComposite SRC_IN = new AlphaComposite(PorterDuff.Mode.SRC_IN, 1f);
	public static final AlphaComposite SRC_ATOP = new AlphaComposite(PorterDuff.Mode.SRC_ATOP, 1f);

	private final PorterDuff.Mode mode;
	private final float alpha;

	private AlphaComposite(PorterDuff.Mode mode, float alpha) {
		this.mode = mode;
		this.alpha = alpha;
	}

	/**
	 * The same rule with another extra alpha, from 0 to 1.
	 */
	public AlphaComposite derive(float alpha) {
		return new AlphaComposite(mode, alpha);
	}

	public float getAlpha() {
		return alpha;
	}

	public Xfermode getXfermode() {
		return mode == null ? null : new PorterDuffXfermode(mode);
	}
}
