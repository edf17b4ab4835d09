package com.fenmenia.awt;

/** Formato de píxel de 32 bits. */
public final class PixelFormat {
	public static final int DEFAULT_FLAGS = 0;
	private final int red, green, blue;
	/**
	 * The parameters are red, green, alpha and blue in that order. Alpha is accepted but not stored.
	 */
	public PixelFormat(int red, int green, int alpha, int blue) { this.red=red; this.green=green; this.blue=blue; }
	public int getBitsPerPixel() { return 32; }
	public int getRed() { return red; }
	public int getGreen() { return green; }
	public int getBlue() { return blue; }
}
