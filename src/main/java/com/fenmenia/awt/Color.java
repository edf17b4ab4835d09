/*
 * Packs a color into one int holding alpha, red, green and blue bytes from high to low, and adds
 * named constants, component getters, HSB conversion and brighter/darker variants. Every
 * constructor ends up setting the single final rgb field, so equals and hashCode both compare that
 * packed value, alpha included. As a ShaderSource it reports its packed value as the solid color
 * and classifies its opacity from the alpha byte.
 */
package com.fenmenia.awt;

import android.graphics.Shader;

public class Color implements ShaderSource {
	private static final double DARKER_FACTOR = 0.7;
	
	public static final Color WHITE = new Color(255, 255, 255);
	/**
	 * Each _ALIAS constant is the very instance named just before it, so == holds between the
	 * pair.
	 */
	public static final Color WHITE_ALIAS = WHITE;

	public static final Color LIGHT_GRAY = new Color(192, 192, 192);
	public static final Color LIGHT_GRAY_ALIAS = LIGHT_GRAY;

	/**
	 * The color gray.
	 */
	public static final Color GRAY = new Color(128, 128, 128);
	public static final Color GRAY_ALIAS = GRAY;

	public static final Color DARK_GRAY = new Color(64, 64, 64);
	public static final Color DARK_GRAY_ALIAS = DARK_GRAY;

	/**
	 * The color black.
	 */
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color BLACK_ALIAS = BLACK;

	/**
	 * The color red.
	 */
	public static final Color RED = new Color(255, 0, 0);

	public static final Color RED_ALIAS = RED;

	/**
	 * The color pink.
	 */
	public static final Color PINK = new Color(255, 175, 175);

	public static final Color PINK_ALIAS = PINK;

	/**
	 * The color orange.
	 */
	public static final Color ORANGE = new Color(255, 200, 0);

	public static final Color ORANGE_ALIAS = ORANGE;

	/**
	 * The color yellow.
	 */
	public static final Color YELLOW = new Color(255, 255, 0);

	public static final Color YELLOW_ALIAS = YELLOW;

	/**
	 * The color green.
	 */
	public static final Color GREEN = new Color(0, 255, 0);

	public static final Color GREEN_ALIAS = GREEN;

	/**
	 * The color magenta.
	 */
	public static final Color MAGENTA = new Color(255, 0, 255);

	public static final Color MAGENTA_ALIAS = MAGENTA;

	/**
	 * The color cyan.
	 */
	public static final Color CYAN = new Color(0, 255, 255);

	public static final Color CYAN_ALIAS = CYAN;

	/**
	 * The color blue.
	 */
	public static final Color BLUE = new Color(0, 0, 255);

	public static final Color BLUE_ALIAS = BLUE;

	/**
	 * Layout is 0xAARRGGBB; the getters pull bytes out by shifting and masking.
	 */
	private final int rgb;
	
	public Color(final int r, final int g, final int b) {
		this(r, g, b, 255);
	}
	
	public Color(
			final int r, final int g, final int b,
			final int a) {
		// OR-ing the four values is negative exactly when one of them is negative, so one test
		// covers every lower bound; upper bounds are checked one by one.
		if (((r | g | b | a) < 0) || r > 255 || g > 255 || b > 255 || a > 255) {
			throw new IllegalArgumentException("Color parameter outside of expected range");
		}
		// Example: Color(255, 128, 0) with alpha 255 packs to 0xFFFF8000.
		this.rgb = (r << 16) | (a << 24) | (g << 8) | b;
	}
	
	public Color(final int rgb) {
		// Forces the top byte to 0xff, so any alpha in the argument is dropped and the color is
		// opaque.
		this.rgb = 0xff000000 | rgb;
	}
	
	public Color(final int rgb, final boolean hasalpha) {
		// With hasalpha true the top byte is kept as alpha, so 0x80FF0000 is half-transparent red.
		this.rgb = hasalpha ? rgb : 0xff000000 | rgb;
	}
	
	public Color(final float r, final float g, final float b) {
		// Floats are scaled from 0..1 and rounded, e.g. 0.5 gives (int)128.0 = 128; 1.1 gives 281
		// and the range check throws.
		this(
			(int)(r*255 + 0.5), (int)(g*255 + 0.5), (int)(b*255 + 0.5)
		);
	}
	
	public Color(
			final float r, final float g, final float b,
			final float a) {
		this(
			(int) (r * 255 + 0.5),
			(int) (g * 255 + 0.5),
			(int) (b * 255 + 0.5), (int) (a * 255 + 0.5)
		);
	}
	
	/**
	 * Returns an opaque packed int; with zero saturation all three channels equal the brightness.
	 * Example h=0.5, s=1, b=1: sector 3, x 0, v1 0, v2 1, v3 0, so red 0, green 255, blue 255.
	 */
	public static int hsbToRgb(float h, float s, float b) {
		int r, g, bl;
		if (s == 0) {
			r = g = bl = (int) (b * 255.0f + 0.5f);
		} else {
			float v1, saturation = s, brightness = b , v2, v3, x, sector ;
			
			// Only the fractional part of h counts, and floor keeps negative hues in range: -0.25
			// is treated as 0.75.
			sector = (h - (float) Math.floor(h)) * 6.0f;
			x = sector - (float) Math.floor(sector) ;
			v1 = brightness * (1.0f - saturation) ;
			v2 = brightness * (1.0f - saturation * x) ;
			v3 = brightness * (1.0f - saturation * (1.0f - x)) ;
			
			switch ((int) sector) {
			case 0:
				r = (int) (brightness * 255.0f + 0.5f) ;
				g = (int) (v3 * 255.0f + 0.5f) ;
				bl = (int) (v1 * 255.0f + 0.5f) ;
				break;
				
			case 1:
				r = (int) (v2 * 255.0f + 0.5f) ;
				g = (int) (brightness * 255.0f + 0.5f) ;
				bl = (int) (v1 * 255.0f + 0.5f) ;
				break;
				
			case 2:
				r = (int) (v1 * 255.0f + 0.5f) ;
				g = (int) (brightness * 255.0f + 0.5f) ;
				bl = (int) (v3 * 255.0f + 0.5f) ;
				break;
				
			case 3:
				r = (int) (v1 * 255.0f + 0.5f) ;
				g = (int) (v2 * 255.0f + 0.5f) ;
				bl = (int) (brightness * 255.0f + 0.5f) ;
				break;
				
			case 4:
				r = (int) (v3 * 255.0f + 0.5f) ;
				g = (int) (v1 * 255.0f + 0.5f) ;
				bl = (int) (brightness * 255.0f + 0.5f) ;
				break;
				
			default:
				r = (int) (brightness * 255.0f + 0.5f) ;
				g = (int) (v1 * 255.0f + 0.5f) ;
				bl = (int) (v2 * 255.0f + 0.5f) ;
			}
		}
		return (0xff << 24) | (r << 16) | (g << 8) | (bl << 0);
	}
	
	/**
	 * Fills hsbvals, or a new three-element array when null, with hue, saturation and brightness
	 * in 0..1. Example 255, 128, 0: brightness 1, saturation 1; red is max so hue = bc - gc = 1 -
	 * 127/255 ≈ 0.502, divided by 6 ≈ 0.084.
	 */
	public static float[] rgbToHsb(int r, int g, int b, float[] hsbvals) {
		if (hsbvals == null) {
			hsbvals = new float[3];
		}

		int cmax = (r > g) ? r : g;
		if (b > cmax) cmax = b;
		
		int cmin = (r < g) ? r : g;
		if (b < cmin) cmin = b;
		
		float brightness = ((float) cmax) / 255.0f;
		float saturation;
		if (cmax != 0) {
			saturation = ((float) (cmax - cmin)) / ((float) cmax);
		} else {
			saturation = 0;
		}
		
		float hue;
		// Grays have no hue and report 0; this branch also keeps the divisions by cmax - cmin from
		// dividing by zero.
		if (saturation == 0) {
			hue = 0;
		} else {
			float rc = ((float) (cmax - r)) / ((float) (cmax - cmin));
			float gc = ((float) (cmax - g)) / ((float) (cmax - cmin));
			float bc = ((float) (cmax - b)) / ((float) (cmax - cmin));
			if (r == cmax) {
				hue = bc - gc;
			} else if (g == cmax) {
				hue = 2.0f + rc - bc;
			} else {
				hue = 4.0f + gc - rc;
			}
			
			hue = hue / 6.0f;
			// A red-max color with more blue than green gives a negative value here, which wraps
			// into 0..1.
			if (hue < 0) {
				hue = hue + 1.0f;
			}
		}

		hsbvals[0] = hue;
		hsbvals[1] = saturation;
		hsbvals[2] = brightness;
		return hsbvals;
	}
	
	/**
	 * Integer.decode takes decimal, 0x, # and leading-zero octal forms and throws
	 * NumberFormatException otherwise; only the low 24 bits are kept, so "#FF8000" gives 255, 128,
	 * 0 and the result is always opaque.
	 */
	public static Color decode(String nm) {
		int val = Integer.decode(nm) ;
		int r = (val >> 16) & 0xFF;
		int g = (val >> 8) & 0xFF;
		int b = (val >> 0) & 0xFF;
		return new Color(r, g, b) ;
	}
	
	public static Color getHSBColor(float h, float s, float b) {
		return new Color(hsbToRgb(h, s, b));
	}
	
	@Override
	public int getAlignment() {
		int a = getAlpha();
		// 1 = opaque, 2 = fully transparent, 3 = translucent
		return ( a == 255 ? 1 :
					(a == 0 ? 2 : 3) );
	}
	
	@Override
	public int solidColor() {
		return this.rgb;
	}
	
	@Override
	public Shader createShader() {
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Color && ((Color)obj).rgb == this.rgb;
	}
	
	/**
	 * Black becomes 3,3,3 because scaling zero gives zero, and channels of 1 or 2 are lifted to 3
	 * so the division moves them (3 becomes 4). Each channel is divided by 0.7 and capped at 255,
	 * e.g. 100 becomes 142; alpha is kept.
	 */
	public Color brighter() {
		int r = getRed() ;
		int g = getGreen() ;
		int b = getBlue() ;
		int a = getAlpha() ;
		
		if (r == 0 && g == 0 && b == 0) {
			return new Color(3, 3, 3, a) ;
		}
		if (r > 0 && r < 3) {
			r = 3;
		}
		if (g > 0 && g < 3) {
			g = 3;
		}
		if (b > 0 && b < 3) {
			b = 3;
		}
		return new Color(
			Math.min((int) (r / DARKER_FACTOR), 255),
			Math.min((int) (g / DARKER_FACTOR), 255),
			Math.min((int) (b / DARKER_FACTOR), 255),
			a
		);
	}
	
	/**
	 * Multiplies each channel by 0.7 and truncates, e.g. 100 becomes 70 and 1 becomes 0; alpha is
	 * kept.
	 */
	public Color darker() {
		return new Color(
			Math.max((int) (getRed() * DARKER_FACTOR), 0),
			Math.max((int) (getGreen() * DARKER_FACTOR), 0),
			Math.max((int) (getBlue() * DARKER_FACTOR), 0),
			getAlpha()
		) ;
	}
	
	@Override
	public int hashCode() {
		return this.rgb;
	}
	
	public int getAlpha() {
		// Unsigned shift, so alpha reads 0..255 although the packed int is negative whenever alpha
		// is 128 or more.
		return this.rgb >>> 24;
	}
	
	public int getBlue() {
		return this.rgb & 0xff;
	}
	
	public int getGreen() {
		return (this.rgb >> 8) & 0xff;
	}
	
	public int getRawValue() {
		return this.rgb;
	}
	
	/**
	 * Writes red, green and blue in 0..1 into the first three slots, allocating three when null;
	 * alpha is not written.
	 */
	public float[] getRGBComponents(float compArray[]) {
        if (compArray == null) {
            compArray = new float[3];
        }
        compArray[0] = ((float) getRed())/255f;
        compArray[1] = ((float) getGreen())/255f;
        compArray[2] = ((float) getBlue())/255f;
        
        return compArray;
    }
	
	/**
	 * A passed array needs at least four slots, since alpha goes into the fourth.
	 */
	public float[] getComponents(float compArray[]) {
        if (compArray == null) {
        	compArray = new float[4] ;
        }
        
        compArray[0] = ((float) getRed()) / 255f ;
        compArray[1] = ((float) getGreen()) / 255f ;
        compArray[2] = ((float) getBlue()) / 255f ;
        compArray[3] = ((float) getAlpha()) / 255f ;
        
        return compArray ;
    }
	
	public int getRed() {
		return (this.rgb >> 16) & 0xff;
	}
	
	@Override
	public String toString() {
		// Only red, green and blue are printed; alpha does not appear.
		return "java.awt.Color" + "[r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue()
					+ "]";
	}
}
