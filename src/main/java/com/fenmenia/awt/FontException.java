package com.fenmenia.awt;

/** Error al leer el archivo de una letra. */
public class FontException extends Exception {
	/**
	 * This is thrown when Android cannot build a Typeface from the font file.
	 */
	public FontException(String message) { super(message); }
}
