/*
 * A mutable map of rendering hints keyed by RenderingKey constants, with opaque marker objects as
 * values. Neither keys nor values override equals or hashCode, so lookups match only the exact
 * constant instances declared here, and each prints as its label. Any object may be stored under
 * any key; nothing checks that a value belongs to its key.
 */
package com.fenmenia.awt;

import java.util.HashMap;
import java.util.Map;

public class RenderingHints extends HashMap<Object,Object> {

	/**
	 * Each key is followed by its own value constants, e.g. KEY_ANTIALIASING with the three
	 * VALUE_ANTIALIAS values.
	 */
	public static final RenderingKey KEY_ANTIALIASING = new RenderingKey("antialiasing");
	public static final Object VALUE_ANTIALIAS_ON = createHintValue("antialias on");
	public static final Object VALUE_ANTIALIAS_OFF = createHintValue("antialias off");
	public static final Object VALUE_ANTIALIAS_DEFAULT = createHintValue("antialias default");

	public static final RenderingKey KEY_TEXT_ANTIALIASING = new RenderingKey("text antialiasing");
	public static final Object VALUE_TEXT_ANTIALIAS_ON = createHintValue("text on");
	public static final Object VALUE_TEXT_ANTIALIAS_OFF = createHintValue("text off");
	public static final Object VALUE_TEXT_ANTIALIAS_DEFAULT = createHintValue("text default");
	public static final Object VALUE_TEXT_ANTIALIAS_GASP = createHintValue("text gasp");
	public static final Object VALUE_TEXT_ANTIALIAS_LCD_HRGB = createHintValue("text lcd hrgb");
	public static final Object VALUE_TEXT_ANTIALIAS_LCD_HBGR = createHintValue("text lcd hbgr");
	public static final Object VALUE_TEXT_ANTIALIAS_LCD_VRGB = createHintValue("text lcd vrgb");
	public static final Object VALUE_TEXT_ANTIALIAS_LCD_VBGR = createHintValue("text lcd vbgr");

	/**
	 * No value constants are declared for this key.
	 */
	public static final RenderingKey KEY_TEXT_LCD_CONTRAST = new RenderingKey("text lcd contrast");

	public static final RenderingKey KEY_INTERPOLATION = new RenderingKey("interpolation");
	public static final Object VALUE_INTERPOLATION_NEAREST = createHintValue("nearest");
	public static final Object VALUE_INTERPOLATION_BILINEAR = createHintValue("bilinear");
	public static final Object VALUE_INTERPOLATION_BICUBIC = createHintValue("bicubic");

	public static final RenderingKey KEY_RENDERING = new RenderingKey("rendering");
	public static final Object VALUE_RENDER_QUALITY = createHintValue("render quality");
	public static final Object VALUE_RENDER_SPEED = createHintValue("render speed");
	public static final Object VALUE_RENDER_DEFAULT = createHintValue("render default");

	public static final RenderingKey KEY_FRACTIONALMETRICS = new RenderingKey("fractional metrics");
	public static final Object VALUE_FRACTIONALMETRICS_ON = createHintValue("fractional on");
	public static final Object VALUE_FRACTIONALMETRICS_OFF = createHintValue("fractional off");
	public static final Object VALUE_FRACTIONALMETRICS_DEFAULT = createHintValue("fractional default");

	public static final RenderingKey KEY_STROKE_CONTROL = new RenderingKey("stroke control");
	public static final Object VALUE_STROKE_PURE = createHintValue("stroke pure");
	public static final Object VALUE_STROKE_NORMALIZE = createHintValue("stroke normalize");
	public static final Object VALUE_STROKE_DEFAULT = createHintValue("stroke default");

	public static final RenderingKey KEY_ALPHA_INTERPOLATION = new RenderingKey("alpha interpolation");
	public static final Object VALUE_ALPHA_INTERPOLATION_QUALITY = createHintValue("alpha quality");
	public static final Object VALUE_ALPHA_INTERPOLATION_SPEED = createHintValue("alpha speed");
	public static final Object VALUE_ALPHA_INTERPOLATION_DEFAULT = createHintValue("alpha default");

	public static final RenderingKey KEY_COLOR_RENDERING = new RenderingKey("color rendering");
	public static final Object VALUE_COLOR_RENDER_QUALITY = createHintValue("color quality");
	public static final Object VALUE_COLOR_RENDER_SPEED = createHintValue("color speed");
	public static final Object VALUE_COLOR_RENDER_DEFAULT = createHintValue("color default");

	public static final RenderingKey KEY_DITHERING = new RenderingKey("dithering");
	public static final Object VALUE_DITHER_ON = createHintValue("dither on");
	public static final Object VALUE_DITHER_OFF = createHintValue("dither off");
	public static final Object VALUE_DITHER_DEFAULT = createHintValue("dither default");
	
	/**
	 * Copies every entry of m; a null map leaves the hints empty.
	 */
	public RenderingHints(Map<RenderingKey,?> m) {
		if (m != null) {
			this.putAll(m);
		}
	}
	
	/**
	 * Starts with exactly one hint.
	 */
	public RenderingHints(RenderingKey k, Object v) {
		super.put(k,v);
	}
	
	/**
	 * Each call returns a new anonymous object whose toString is the captured label, so two values
	 * with the same label are still different map values.
	 */
	private static Object createHintValue(String s) {
		
		return new Object() {
			@Override
			public String toString() {
				return s;
			}
		};
	}
	
	/**
	 * Entries in m replace existing values under the same keys; a null m makes HashMap.putAll
	 * throw NullPointerException.
	 */
	public void addHints(RenderingHints m) {
		super.putAll(m);
	}
	
	/**
	 * Final with a package-private constructor, so keys can be created only within this package;
	 * toString gives the name.
	 */
	public static final class RenderingKey {
		private final String strName;
		
		RenderingKey(String str) {
			this.strName = str;
		}
		
		@Override
		public String toString() {
			return this.strName;
		}
	}
}
