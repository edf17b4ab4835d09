/*
 * Single-method interface mapping one Shape to another.
 */
package com.fenmenia.awt;

public interface ShapeTransform {
	Shape transform(Shape p);
}
