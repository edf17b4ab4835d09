/*
 * Draws on blank bitmaps through CanvasGraphics and checks single pixels to show where each shape,
 * text run, gradient and image lands. A second test checks that a clip and a transform confine
 * drawing, and that a copy from create() keeps the transform but can drop the clip. The third
 * writes an ARGB image to PNG, reads it back, then blurs it with a 3 × 3 box kernel. Robolectric
 * supplies the Android bitmap classes on the JVM.
 */
package com.fenmenia.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.Convolver;
import com.fenmenia.awt.image.Kernel;
import com.fenmenia.imageio.ImageFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasGraphicsTest {
	/**
	 * Colors are ARGB ints with full alpha, and untouched pixels of a TYPE_RGB image read back as
	 * BLACK.
	 */
	private static final int RED = 0xFFFF0000, BLACK = 0xFF000000, BLUE = 0xFF0000FF;

	private static BitmapImage blank(int w, int h) {
		return new BitmapImage(w, h, BitmapImage.TYPE_RGB);
	}

	@Test
	public void primitivesTextGradientAndImageLandOnTheirPixels() {
		BitmapImage img = blank(200, 100);
		CanvasGraphics g = img.createRaster();
		g.setColor(new Color(RED));
		g.fillRect(0, 0, 10, 10);
		// The line keeps y = x − 40, so (50, 10) lies on it and (45, 15) does not.
		g.drawLine(40, 0, 59, 19);
		g.drawRect(70, 0, 20, 20);
		g.fillOval(100, 0, 20, 20);
		// Arcs of 20 give a corner radius of 10, so (134, 4) falls inside the rounded corner while
		// the box corner (130, 0) stays black.
		g.fillRoundRect(130, 0, 40, 40, 20, 20);
		// The path runs (0,30)→(20,30)→(20,50); (10,40) would be inside only if the path were
		// closed.
		g.drawPolyline(new int[] {0, 20, 20}, new int[] {30, 30, 50}, 3);
		g.fillPolygon(new int[] {40, 60, 40}, new int[] {30, 30, 50}, 3);
		g.setFont(new TextFont("SansSerif", 1, 30));
		g.drawString("WW", 70, 90);
		// Black at x = 0 fades to white at x = 60, so the blue byte at x = 5 must be lower than at
		// x = 55.
		g.setPaint(new LinearGradientPaint(0, 0, Color.BLACK, 60, 0, Color.WHITE));
		g.fillRect(0, 60, 60, 10);
		BitmapImage blue = blank(5, 5);
		blue.getBitmap().eraseColor(BLUE);
		g.drawImage(blue, 180, 80, null);
		g.dispose();

		assertEquals(RED, img.getRGB(5, 5));
		assertEquals("a line is a line", RED, img.getRGB(50, 10));
		assertEquals(BLACK, img.getRGB(45, 15));
		assertEquals(RED, img.getRGB(70, 10));
		assertEquals("drawRect leaves the inside alone", BLACK, img.getRGB(80, 10));
		assertEquals(RED, img.getRGB(110, 10));
		assertEquals(BLACK, img.getRGB(101, 1));
		assertEquals("corner radius is half the arc", RED, img.getRGB(134, 4));
		assertEquals(BLACK, img.getRGB(130, 0));
		assertEquals(RED, img.getRGB(10, 30));
		assertEquals("a polyline stays open", BLACK, img.getRGB(10, 40));
		assertEquals("a polygon is filled", RED, img.getRGB(44, 34));
		// One red pixel anywhere in the 60 × 35 area above the baseline at y = 90 is enough, so
		// the check doesn't rest on glyph shapes.
		int[] text = img.getRGBArray(70, 60, 60, 35, null, 0, 60);
		assertTrue(Arrays.stream(text).anyMatch(p -> p == RED));
		assertTrue((img.getRGB(5, 65) & 0xFF) < (img.getRGB(55, 65) & 0xFF));
		assertEquals(BLUE, img.getRGB(182, 82));
	}

	@Test
	public void clipAndTransformConfineWhatIsDrawn() {
		BitmapImage img = blank(100, 100);
		CanvasGraphics g = img.createRaster();
		g.setColor(new Color(RED));
		// The clip is set after the translation, so it covers device pixels 50 to 60; the fill
		// spans the whole image but only that square turns red.
		g.translate(50.0, 50.0);
		g.clipRect(0, 0, 10, 10);
		g.fillRect(-50, -50, 100, 100);
		// The copy keeps the translation to (50, 50). A quarter turn maps (x, y) to (−y, x), so
		// the rect 20..30 × 0..5 lands on x 45..50, y 70..80, which holds (47, 75).
		CanvasGraphics copy = g.create();
		copy.setClip(null);
		copy.rotate(Math.PI / 2);
		copy.setColor(new Color(BLUE));
		copy.fillRect(20, 0, 10, 5);
		copy.dispose();
		g.dispose();

		assertEquals(RED, img.getRGB(55, 55));
		assertEquals("outside the clip", BLACK, img.getRGB(45, 45));
		assertEquals(BLACK, img.getRGB(65, 55));
		assertEquals("rotated a quarter turn about the origin", BLUE, img.getRGB(47, 75));
	}

	@Test
	public void pngRoundTripsAndConvolverBlurs() throws Exception {
		// A new ARGB image reads 0 where nothing was set, as the check on (8, 8) shows.
		BitmapImage img = new BitmapImage(9, 9, BitmapImage.TYPE_ARGB);
		img.setPixel2(4, 4, 0xFFFFFFFF);
		img.setPixel2(0, 0, 0x80123456);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ImageFiles.writeImageToStream(img, "png", out));
		BitmapImage back = ImageFiles.decodeStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(9, back.getWidth());
		assertEquals(0xFFFFFFFF, back.getRGB(4, 4));
		assertEquals(0x80123456, back.getRGB(0, 0));
		assertEquals(0, back.getRGB(8, 8));

		// Each weight is 1/9. At (3, 3) the white pixel at (4, 4) adds about 28 to alpha; (4, 4)
		// itself drops below 255; and (6, 6) has no set pixel within one step, so it stays 0.
		float[] box = new float[9];
		Arrays.fill(box, 1f / 9);
		BitmapImage blurred = new Convolver(new Kernel(3, 3, box)).filter(img, null);
		assertNotEquals(0, blurred.getRGB(3, 3) >>> 24);
		assertTrue(blurred.getRGB(4, 4) >>> 24 < 0xFF);
		assertEquals(0, blurred.getRGB(6, 6));
	}
}
