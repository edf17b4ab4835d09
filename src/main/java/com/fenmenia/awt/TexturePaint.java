/*
 * Tiles a bitmap through a repeating BitmapShader, scaled so one tile matches the rectangle's size
 * and shifted to its corner. The rectangle is cloned on the way in and out, and the shader is
 * built once and reused.
 */
package com.fenmenia.awt;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.image.BitmapImage;

/**
 * Textura con {@link BitmapShader} que repite la imagen escalada al rectángulo dado.
 */
public class TexturePaint implements ShaderSource {
	private final BitmapImage image;
	private final Rectangle2D transform;
	private Shader shader;

	public TexturePaint(BitmapImage image, Rectangle2D transform) {
		this.image = image;
		this.transform = (Rectangle2D) transform.clone();
	}

	@Override
	public int getAlignment() {
		return image.getAlignment();
	}

	@Override
	public Shader createShader() {
		Bitmap bitmap = image.getBitmapView();
		if (shader == null) {
			shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			double scaleX = transform.getWidth() / image.getWidth();
			double scaleY = transform.getHeight() / image.getHeight();
			// Scaling happens before translation, so the offset itself is not scaled. A 32 by 16
			// image in a 64 by 64 rectangle at 10,5 scales by 2 and 4, then moves by 10,5.
			matrix.setScale((float) scaleX, (float) scaleY);
			matrix.postTranslate((float) transform.getX(), (float) transform.getY());
			shader.setLocalMatrix(matrix);
		}
		return shader;
	}

	public Rectangle2D getTransform() {
		return (Rectangle2D) transform.clone();
	}

	public BitmapImage getImage() {
		return image;
	}
}
