/*
 * Mutable integer width and height with value equality. The double getters widen the fields, and
 * toString prints in java.awt.Dimension's form.
 */
package com.fenmenia.awt;

/** Tamaño entero mutable. */
public class IntSize {
	public int width;
	public int height;
	public IntSize() { }
	public IntSize(int width,int height) { this.width=width; this.height=height; }
	public IntSize(IntSize source) { this(source.width,source.height); }
	public double getWidth() { return width; }
	public double getHeight() { return height; }
	public void setSize(int width,int height) { this.width=width; this.height=height; }
	public IntSize copy() { return new IntSize(width,height); }
	@Override public boolean equals(Object other) { return other instanceof IntSize && ((IntSize)other).width==width && ((IntSize)other).height==height; }
	/**
	 * Width times 31 plus height, so equal sizes always hash alike, but different sizes can
	 * collide: 1 by 0 and 0 by 31 both give 31.
	 */
	@Override public int hashCode() { return width*31+height; }
	@Override public String toString() { return "java.awt.Dimension[width="+width+",height="+height+"]"; }
}
