/*
 * Marker interface with no methods, passed to BitmapImage's getWidth2 and getHeight2 size queries.
 */
package com.fenmenia.awt.image;

public interface RenderHint {}
