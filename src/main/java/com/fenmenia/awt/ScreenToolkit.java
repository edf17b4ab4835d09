/*
 * Shared single instance that reports the screen size from the AppHost canvas and holds one
 * clipboard value for the whole program.
 */
package com.fenmenia.awt;

import app.clipboard.ClipboardValue;

/**
 * Instancia única con el tamaño de la pantalla y el portapapeles.
 */
public class ScreenToolkit {
	private static final ScreenToolkit INSTANCE = new ScreenToolkit();
	private final ClipboardValue actions = new ClipboardValue();

	public static ScreenToolkit getInstance() { return INSTANCE; }
	public Object getResource(String name) { return null; }
	/**
	 * Each side is kept at least 1, so a 0 by 0 canvas reports 1 by 1.
	 */
	public IntSize getScreenSize() { return new IntSize(Math.max(1,AppHost.getCanvasWidth()),Math.max(1,AppHost.getCanvasHeight())); }
	public ClipboardValue getActions() { return actions; }
	public void reset() { }
	public void release() { }
}
