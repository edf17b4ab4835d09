/*
 * Alignment codes 1, 2 and 3, plus a method returning the code an object uses.
 */
package com.fenmenia.awt;

/** Constantes de alineación. */
public interface LayoutConstants {
	int getAlignment();
	int ALIGN_LEFT = 1, ALIGN_CENTER = 2, ALIGN_RIGHT = 3;
}
