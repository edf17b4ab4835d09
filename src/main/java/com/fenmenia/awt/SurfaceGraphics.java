/*
 * Draws to the host canvas surface when one exists, wrapping a Canvas from pedir in CanvasGraphics
 * scaled by the host density and handing it back through mostrar; otherwise the ImageTask falls
 * back to an offscreen bitmap.
 */
package com.fenmenia.awt;

import android.graphics.Canvas;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.ImageTask;

public class SurfaceGraphics extends Component {

	private ImageTask surface;
	
	public SurfaceGraphics() {
	}
	
	public void createSurface(final int v) {
		this.surface = new ImageTask() {
			private Canvas c;
			private BitmapImage img;
			
			@Override
			public Renderer createSource() {
				Canvas c;
				AppHost.CanvasSurface v = AppHost.canvasSurface;
				// The canvas is requested once and reused by later createSource calls until
				// execute clears it.
				if (this.c == null && v != null) {
					this.c = v.pedir();
				}
				if ((c = this.c) != null) {
					CanvasGraphics sg = new CanvasGraphics(c, null);
					sg.scale(AppHost.density, AppHost.density);
					return sg;
				} else {
					BitmapImage img = this.img;
					if (img == null) {
						// Built once at no less than 1x1 and never resized afterwards.
						img = this.img = new BitmapImage(
							Math.max(1, SurfaceGraphics.this.getWidth()),
							Math.max(1, SurfaceGraphics.this.getHeight()),
							1
						);
					}
					return img.createRaster();
				}
			}
			
			@Override
			public void execute() {
				AppHost.CanvasSurface v = AppHost.canvasSurface;
				Canvas c = this.c;
				if (c != null && v != null) {
					v.mostrar(c);
				}
				// Cleared even when nothing was shown, so the next createSource requests a new
				// canvas.
				this.c = null;
			}
		};
	}
	
	public ImageTask getSurface() {
		return this.surface;
	}
	
	@Override
	public Renderer getDrawTarget() {
		AppHost.CanvasSurface v = AppHost.canvasSurface;
		if (v == null) return null;
		Canvas c = v.pedir();
		if (c == null) return null;
		// Each getDrawTarget call requests its own canvas, and the callback returns that same
		// canvas through mostrar.
		CanvasGraphics sg = new CanvasGraphics(
			c,
			() -> v.mostrar(c)
		);
		sg.scale(AppHost.density, AppHost.density);
		return sg;
	}
}
