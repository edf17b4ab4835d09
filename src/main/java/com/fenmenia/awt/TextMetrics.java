/*
 * Measures text with one Paint configured from the font at construction; its ascent, descent and
 * leading are read once and kept. Width calls lock that Paint while measuring.
 */
package com.fenmenia.awt;

import android.graphics.Paint;

import app.text.ShapeState;
import app.text.Spacing;

import com.fenmenia.awt.geom.Rectangle2D;

/** Adaptador de métricas con el mismo contrato del AWT original. */
public class TextMetrics {
	private final Paint paint; private final TextFont font; private final float ascent, descent, leading; private final ShapeState renderContext;
	public TextMetrics(TextFont font,boolean antialias,boolean flipY) {
		this.font=font; paint=new Paint(antialias?Paint.ANTI_ALIAS_FLAG:0); if (flipY) { paint.setSubpixelText(true); paint.setLinearText(true); } font.applyToPaint(paint);
		// Android reports the ascent as a negative value above the baseline, so it is negated to a
		// positive one.
		Paint.FontMetrics metrics=paint.getFontMetrics(); ascent=-metrics.ascent; descent=metrics.descent; leading=metrics.leading; renderContext=new ShapeState(null,antialias,flipY);
	}
	public int getCharWidth(char value) { return (int)(measureWidth(String.valueOf(value))+0.5); }
	public int getCodePointWidth(int codePoint) { return (int)(measureWidth(new String(Character.toChars(codePoint)))+0.5); }
	public int getCharsWidth(char[] values,int off,int len) { return stringWidth(new String(values,off,len)); }
	/**
	 * Adding 0.95 rounds up any fraction of 0.05 or more: 10.04 gives 10 and 10.05 gives 11.
	 */
	public int getAscent() { return (int)(ascent+0.95f); } public int getDescent() { return (int)(descent+0.95f); } public TextFont getFont() { return font; }
	/**
	 * Height rounds descent and leading together. Ascent 10.2, descent 3.1 and leading 0.5 give 11
	 * + 4 = 15, and getLeading then yields 15 - 11 - 4 = 0.
	 */
	public ShapeState getFontRenderContext() { return renderContext; } public int getHeight() { return getAscent()+(int)(descent+0.95f+leading); }
	public int getLeading() { return getHeight()-getAscent()-getDescent(); } public Spacing getLineMetrics(String text,Renderer context) { return new Spacing(ascent,descent,leading); }
	public int getEmWidth() { return (int)(paint.measureText("W")+0.99f); } public int getMaxAscent() { return getAscent(); }
	public int getMaxDescent() { return getDescent(); } public Rectangle2D getLineBounds(String text,Renderer context) { return new Rectangle2D.Rectangle2DFloat(0,-ascent,measureWidth(text),ascent+descent+leading); }
	public float measureWidth(String text) {
		synchronized(paint){ return paint.measureText(text); }
	}
	public int stringWidth(String text) {
		// Null or empty text returns 0 without touching the Paint.
		return (text==null||text.isEmpty())?0:(int)(measureWidth(text)+0.5);
	}
}
