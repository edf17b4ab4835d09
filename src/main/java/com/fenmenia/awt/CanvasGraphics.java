/*
 * Implements the Renderer drawing API on an Android Canvas by turning colors, composites, strokes,
 * fonts, rendering hints, transforms and clips into Paint objects and canvas state. Every draw
 * call first goes through prepareCanvas, which reapplies this object's clip and matrix to the
 * canvas when they are stale. Paints come from the get*Paint accessors, which rebuild them only
 * after a setter has raised a dirty flag. Copies made by create share one SaveState with the
 * original, so a copy reinstalls its own clip and matrix whenever another copy drew last. Clips
 * are stored in device coordinates and mapped back through the inverse transform when read.
 */
package com.fenmenia.awt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Arc;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.geom.Line;
import com.fenmenia.awt.geom.NoninvertibleTransformException;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.ImageFilter;
import com.fenmenia.awt.image.RenderHint;
import com.fenmenia.awt.image.Sized;

import app.text.ShapeState;
import app.text.TextRun;

import java.util.ArrayList;
import java.util.Map;

/**
 * Bridge to draw on an Android Canvas.
 */
public class CanvasGraphics extends Renderer {
	/**
	 * Because this default is a DashedStroke, draw strokes shapes directly with strokePaint
	 * instead of filling an outline.
	 */
	private static final ShapeTransform DEFAULT_STROKE = new DashedStroke();
	private static final TextFont DEFAULT_FONT = new TextFont("Dialog", 0, 12);

	/**
	 * Set by the first dispose so that later calls return at once.
	 */
	private boolean disposed;
	/**
	 * source is what the paints use, while color holds only the last solid Color, so the two
	 * differ after setPaint with a non-Color source.
	 */
	private ShaderSource source = Color.WHITE_ALIAS;
	private Color color = Color.WHITE_ALIAS;
	/**
	 * Color that clearRect writes over the cleared pixels; it starts as black.
	 */
	private Color defaultColor = Color.BLACK_ALIAS;
	private ShapeTransform stroke = DEFAULT_STROKE;
	private TextFont font = DEFAULT_FONT;
	private AlphaComposite composite = AlphaComposite.SRC_OVER;
	/**
	 * User-to-device transform, changed in place by translate, scale, rotate and shear, so every
	 * change must raise matrixDirty.
	 */
	private final AffineTransform transform = new AffineTransform();
	private final RenderingHints hints = new RenderingHints(null);
	/**
	 * Kept apart from antiAlias because the DEFAULT value falls back to the general antialias
	 * flag.
	 */
	private Object textAntialias = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint bitmapPaint = new Paint();
	/**
	 * paintsDirty covers the fill, stroke and bitmap paints and textPaintDirty covers textPaint.
	 * clipDirty and matrixDirty make prepareCanvas reapply canvas state. All four start true so
	 * the first draw sets everything up.
	 */
	private boolean paintsDirty = true;
	private boolean textPaintDirty = true;
	private boolean clipDirty = true;
	private boolean matrixDirty = true;
	/**
	 * Scratch objects reused on every draw to avoid allocating per call.
	 */
	private final Matrix matrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();
	/**
	 * Shared with every copy made by create; see SaveState.
	 */
	private final SaveState state;
	/**
	 * True for graphics built from a bitmap or a canvas and false for copies; only an owner
	 * unwinds the canvas and runs onRelease in dispose.
	 */
	private final boolean ownsCanvas;
	/**
	 * Clip in device coordinates: at most one of clipRect and clipPath is non-null, and both null
	 * means no clip.
	 */
	private RectF clipRect;
	private Path clipPath;
	private boolean antiAlias;
	private boolean filterBitmap;
	private boolean subpixelText;
	private boolean pureStroke;

	/**
	 * Draws into the bitmap through a new Canvas and remembers the bitmap so that prepareCanvas
	 * and toBitmap can recognize it.
	 */
	public CanvasGraphics(BitmapImage bitmap) {
		state = new SaveState(new Canvas(bitmap.getBitmap()), bitmap);
		ownsCanvas = true;
		// The stroke style is set once here, and updatePaints never changes it.
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Wraps an existing canvas; onRelease runs at most once, when this graphics is disposed.
	 */
	public CanvasGraphics(Canvas canvas, Runnable onRelease) {
		state = new SaveState(canvas, null);
		state.onRelease = onRelease;
		ownsCanvas = true;
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Backs create: the copy shares canvas state but gets its own transform, clip and hint copies,
	 * so changes on one do not reach the other. Its paints are new and start dirty.
	 */
	private CanvasGraphics(CanvasGraphics other) {
		state = other.state;
		ownsCanvas = false;
		source = other.source;
		color = other.color;
		defaultColor = other.defaultColor;
		stroke = other.stroke;
		font = other.font;
		composite = other.composite;
		transform.setTransform(other.transform);
		clipRect = other.clipRect == null ? null : new RectF(other.clipRect);
		clipPath = other.clipPath == null ? null : new Path(other.clipPath);
		hints.putAll(other.hints);
		antiAlias = other.antiAlias;
		filterBitmap = other.filterBitmap;
		subpixelText = other.subpixelText;
		pureStroke = other.pureStroke;
		textAntialias = other.textAntialias;
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * OFF gives false, and any other explicit value such as ON gives true. DEFAULT follows
	 * antiAlias.
	 */
	private boolean isTextAntiAlias() {
		if (textAntialias == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
			return false;
		}
		return textAntialias != RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT
				|| antiAlias;
	}

	/**
	 * Copies the source and composite into a paint. A composite alpha below 1 scales the color's
	 * alpha, for example alpha 200 with a composite alpha of 0.5 gives 100.
	 */
	private void applyPaintSettings(Paint paint) {
		int argb = source.solidColor();
		float a = composite.getAlpha();
		paint.setShader(source.createShader());
		paint.setColor(argb);
		if (a < 1f) {
			paint.setAlpha(Math.round((argb >>> 24) * a));
		}
		// The composite's Xfermode decides how drawn pixels blend with the pixels already on the
		// canvas.
		paint.setXfermode(composite.getXfermode());
	}

	/**
	 * Rebuilds the fill, stroke and bitmap paints together; the get*Paint accessors call it only
	 * while paintsDirty is set.
	 */
	private void updatePaints() {
		applyPaintSettings(fillPaint);
		fillPaint.setAntiAlias(antiAlias);
		applyPaintSettings(strokePaint);
		strokePaint.setAntiAlias(antiAlias);
		// Only a DashedStroke maps onto Paint stroke settings; draw handles other strokes by
		// filling their outline.
		if (stroke instanceof DashedStroke) {
			((DashedStroke) stroke).applyTo(strokePaint);
		}
		bitmapPaint.setFilterBitmap(filterBitmap);
		// Bitmap alpha comes from the composite alone, for example 0.5 times 255 is 127.5, which
		// rounds to 128.
		bitmapPaint.setAlpha(Math.round(composite.getAlpha() * 255f));
		bitmapPaint.setXfermode(composite.getXfermode());
		paintsDirty = false;
	}

	/**
	 * Text also depends on the source and the composite, so both flags are raised.
	 */
	private void markPaintsDirty() {
		paintsDirty = true;
		textPaintDirty = true;
	}

	/**
	 * Maps a user-space shape into a device-space path, which is how clips are stored.
	 */
	private Path toTransformedPath(Shape shape) {
		Path path = new Path(shape.toPath());
		path.transform(transform.toAndroidMatrix(null));
		return path;
	}

	// Shifts strokes by half a device pixel unless pure stroke control is set.
	private boolean applyHairlineOffset(Canvas canvas) {
		// Returning false also tells the caller not to call restore.
		if (pureStroke) {
			return false;
		}
		// The length of each transformed unit vector is the device pixels per user unit on that
		// axis, so half a device pixel is 0.5 divided by it; a scale of 2 gives a shift of 0.25
		// user units.
		double scaleX = Math.hypot(transform.getScaleX(), transform.getShearY());
		double scaleY = Math.hypot(transform.getScaleY(), transform.getShearX());
		// A zero scale would divide by zero, so no offset is applied.
		if (scaleX == 0d || scaleY == 0d) {
			return false;
		}
		// The caller must restore this save, but only when true is returned.
		canvas.save();
		canvas.translate((float) (0.5d / scaleX), (float) (0.5d / scaleY));
		return true;
	}

	/**
	 * Wraps a rectangle in a path so that Path.op can combine it with a path clip.
	 */
	private static Path rectPath(RectF rect) {
		Path path = new Path();
		path.addRect(rect, Path.Direction.CW);
		return path;
	}

	/**
	 * Picks a dedicated Canvas primitive for known shape types and falls back to the shape's path.
	 * openStroke is true when stroking and false when filling. The canvas matrix supplies the
	 * transform, so coordinates stay in user space.
	 */
	private void drawShape(Canvas canvas, Shape shape, Paint paint, boolean openStroke) {
		if (shape instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) shape;
			canvas.drawRect((float) r.getX(), (float) r.getY(),
					(float) (r.getX() + r.getWidth()), (float) (r.getY() + r.getHeight()), paint);
		} else if (shape instanceof Ellipse) {
			Ellipse e = (Ellipse) shape;
			canvas.drawOval((float) e.getX(), (float) e.getY(),
					(float) (e.getX() + e.getWidth()), (float) (e.getY() + e.getHeight()), paint);
		} else if (shape instanceof RoundRect) {
			RoundRect r = (RoundRect) shape;
			canvas.drawRoundRect((float) r.getX(), (float) r.getY(),
					(float) (r.getX() + r.getWidth()), (float) (r.getY() + r.getHeight()),
					r.getArcWidth() / 2, r.getArcHeight() / 2, paint);
		} else if (shape instanceof Line) {
			Line line = (Line) shape;
			// A line has no area, so only a stroke draws it and a fill draws nothing.
			if (openStroke) {
				canvas.drawLine((float) line.getX1(), (float) line.getY1(),
						(float) line.getX2(), (float) line.getY2(), paint);
			}
		} else if (shape instanceof Arc && Math.abs(((Arc) shape).getAngleExtent()) < 360
				&& !(openStroke && ((Arc) shape).getArcType() == 1)) {
			// Stroked chords need the path; pie arcs are drawn through the center.
			Arc arc = (Arc) shape;
			// Angles are negated because Canvas measures them in the opposite direction to the
			// shape. Arc type 2 draws through the center. Extents of 360 or more take the path
			// branch below.
			canvas.drawArc((float) arc.getX(), (float) arc.getY(),
					(float) (arc.getX() + arc.getWidth()), (float) (arc.getY() + arc.getHeight()),
					(float) -arc.getAngleStart(), (float) -arc.getAngleExtent(),
					arc.getArcType() == 2, paint);
		} else {
			// This is the fallback for full-circle arcs, stroked chords, general paths and any
			// other shape.
			canvas.drawPath(shape.toPath(), paint);
		}
	}

	/**
	 * A flip is needed when the destination and source run in opposite directions on an axis, for
	 * example dst x 10 to 0 against src x 0 to 10. Both rectangles are normalized, and the mirror
	 * comes from scaling by -1 around the destination center.
	 */
	private boolean drawBitmapRegion(DrawableImage img, Bitmap bitmap, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2) {
		boolean flipX = (dstX2 < dstX1) != (srcX2 < srcX1);
		boolean flipY = (dstY2 < dstY1) != (srcY2 < srcY1);
		srcRect.set(Math.min(srcX1, srcX2), Math.min(srcY1, srcY2), Math.max(srcX1, srcX2), Math.max(srcY1, srcY2));
		dstRect.set(Math.min(dstX1, dstX2), Math.min(dstY1, dstY2), Math.max(dstX1, dstX2), Math.max(dstY1, dstY2));
		Canvas canvas = prepareCanvas();
		if (flipX || flipY) {
			canvas.save();
			canvas.scale(flipX ? -1f : 1f, flipY ? -1f : 1f, dstRect.centerX(), dstRect.centerY());
			canvas.drawBitmap(bitmap, srcRect, dstRect, getBitmapPaint());
			canvas.restore();
			return true;
		}
		canvas.drawBitmap(bitmap, srcRect, dstRect, getBitmapPaint());
		return true;
	}

	/**
	 * Resets the canvas whenever another copy drew last or the clip changed. The clip is applied
	 * under an identity matrix because it is stored in device coordinates, and only then is the
	 * user transform installed.
	 */
	private Canvas prepareCanvas() {
		if (state.bitmap != null) {
			// Touches the backing bitmap before drawing.
			state.bitmap.getBitmap();
		}
		SaveState saved = state;
		Canvas canvas = saved.canvas;
		if (saved.owner != this || clipDirty) {
			// Drops every save above the baseline, including those of other copies, and then makes
			// a fresh save to hold this object's clip.
			canvas.restoreToCount(saved.saveCount);
			canvas.save();
			if (clipRect != null) {
				canvas.setMatrix(null);
				canvas.clipRect(clipRect);
			} else if (clipPath != null) {
				canvas.setMatrix(null);
				canvas.clipPath(clipPath);
			}
			state.owner = this;
			clipDirty = false;
			// The restore also reset the canvas matrix, so it must be applied again.
			matrixDirty = true;
		}
		if (matrixDirty) {
			transform.toAndroidMatrixInto(matrix, matrixValues);
			canvas.setMatrix(matrix);
			matrixDirty = false;
		}
		return canvas;
	}

	/**
	 * Only BitmapImage is accepted, and any other image fails the cast. When the image is this
	 * graphics' own target, a copy is drawn so that the source is not the bitmap being written.
	 */
	private Bitmap toBitmap(DrawableImage image) {
		BitmapImage bitmapImage = (BitmapImage) image;
		Bitmap bitmap = bitmapImage.getBitmapView();
		return bitmapImage == state.bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
	}

	/**
	 * Rebuilt lazily; the fractional-metrics flag drives both subpixel and linear text.
	 */
	private Paint getTextPaint() {
		if (textPaintDirty) {
			applyPaintSettings(textPaint);
			textPaint.setAntiAlias(isTextAntiAlias());
			textPaint.setSubpixelText(subpixelText);
			textPaint.setLinearText(subpixelText);
			font.applyToPaint(textPaint);
			textPaintDirty = false;
		}
		return textPaint;
	}

	private Paint getBitmapPaint() {
		if (paintsDirty) {
			updatePaints();
		}
		return bitmapPaint;
	}

	private Paint getFillPaint() {
		if (paintsDirty) {
			updatePaints();
		}
		return fillPaint;
	}

	private Paint getStrokePaint() {
		if (paintsDirty) {
			updatePaints();
		}
		return strokePaint;
	}

	/**
	 * Uses the first nPoints entries of each array, which must hold at least that many. When
	 * nPoints is 0 the result is an empty path that is not closed.
	 */
	private static GeneralPath2 toPolygonPath(int[] xPoints, int[] yPoints, int nPoints, boolean closed) {
		GeneralPath2.FloatPathShape path = new GeneralPath2.FloatPathShape();
		for (int i = 0; i < nPoints; i++) {
			if (i == 0) {
				path.moveTo(xPoints[i], yPoints[i]);
			} else {
				path.lineTo(xPoints[i], yPoints[i]);
			}
		}
		if (closed && nPoints > 0) {
			path.closePath();
		}
		return path;
	}

	/**
	 * Uses only scale and translate, so it is valid only when callers have checked hasNoShear. Min
	 * and max absorb a negative scale: scaleX -1, translateX 100, x 10 and w 20 give 90 and 70,
	 * stored as 70 to 90.
	 */
	private RectF toDeviceRect(double x, double y, double w, double h) {
		double x1 = transform.getScaleX() * x + transform.getTranslateX();
		double x2 = transform.getScaleX() * (x + w) + transform.getTranslateX();
		double y1 = transform.getScaleY() * y + transform.getTranslateY();
		double y2 = transform.getScaleY() * (y + h) + transform.getTranslateY();
		return new RectF((float) Math.min(x1, x2), (float) Math.min(y1, y2), (float) Math.max(x1, x2),
				(float) Math.max(y1, y2));
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public void setClip(Shape clip) {
		// Replaces the existing clip instead of intersecting with it, and a null clip leaves no
		// clip.
		clipRect = null;
		clipPath = null;
		// An axis-aligned rectangle stays a RectF when there is no shear; anything else becomes a
		// device path.
		if (clip instanceof Rectangle2D && transform.hasNoShear()) {
			Rectangle2D r = (Rectangle2D) clip;
			clipRect = toDeviceRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		} else if (clip != null) {
			clipPath = toTransformedPath(clip);
		}
		clipDirty = true;
	}

	@Override
	public void setColor(Color color) {
		// A null color is ignored, and the current color stays.
		if (color == null) return;
		this.color = color;
		source = color;
		markPaintsDirty();
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
		matrixDirty = true;
	}

	@Override
	public void setFont(TextFont font) {
		// Setting the same instance again skips the text paint rebuild.
		if (font != null && font != this.font) {
			this.font = font;
			textPaintDirty = true;
		}
	}

	@Override
	public void translate(int x, int y) {
		transform.translate(x, y);
		matrixDirty = true;
	}

	/**
	 * Each key must be a RenderingKey or the cast fails. Entries go through setRenderingHint so
	 * that the cached flags follow them.
	 */
	public void setHints(Map<?, ?> hints) {
		for (Map.Entry<?, ?> entry : hints.entrySet()) {
			setRenderingHint((RenderingHints.RenderingKey) entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Intersects with the current clip. A null shape clears the clip, and with no current clip the
	 * shape becomes the clip.
	 */
	public void clip(Shape shape) {
		if (shape == null) {
			setClip(null);
			return;
		}
		if (clipRect == null && clipPath == null) {
			setClip(shape);
			return;
		}
		if (shape instanceof Rectangle2D && transform.hasNoShear()) {
			Rectangle2D r = (Rectangle2D) shape;
			RectF rect = toDeviceRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			if (clipRect != null) {
				// When the rectangles do not overlap, RectF.intersect leaves clipRect unchanged,
				// so it is emptied explicitly and nothing is drawn afterwards.
				if (!clipRect.intersect(rect)) {
					clipRect.setEmpty();
				}
			} else {
				clipPath.op(rectPath(rect), Path.Op.INTERSECT);
			}
		} else {
			// Any non-rectangle shape, or any shape under a shear, turns the result into a path
			// clip.
			Path path = toTransformedPath(shape);
			path.op(clipRect != null ? rectPath(clipRect) : clipPath, Path.Op.INTERSECT);
			clipRect = null;
			clipPath = path;
		}
		clipDirty = true;
	}

	/**
	 * A DashedStroke is drawn with the stroke paint and the hairline offset. Any other stroke
	 * produces an outline shape that is then filled.
	 */
	public void draw(Shape sh) {
		if (stroke instanceof DashedStroke) {
			Canvas canvas = prepareCanvas();
			boolean offset = applyHairlineOffset(canvas);
			drawShape(canvas, sh, getStrokePaint(), true);
			if (offset) {
				canvas.restore();
			}
		} else {
			fill(stroke.transform(sh));
		}
	}

	/**
	 * Draws the length characters that start at offset.
	 */
	public void drawChars(char[] data, int offset, int length, int x, int y) {
		drawString(new String(data, offset, length), x, y);
	}

	/**
	 * Starts from the run's own paint to keep its text settings, then overrides shader, color,
	 * alpha and blending; the cached text paint is not used.
	 */
	public void drawTextRun(TextRun run, float x, float y) {
		Paint paint = new Paint(run.getPaint());
		applyPaintSettings(paint);
		prepareCanvas().drawText(run.getText(), x, y, paint);
	}

	/**
	 * With no filter the image is drawn unchanged.
	 */
	public void drawFilteredImage(BitmapImage image, ImageFilter filter, int x, int y) {
		drawImage(filter == null ? image : filter.filter(image, null), x, y, null);
	}

	/**
	 * The extra transform is applied on top of the current one to a bitmap drawn at the origin.
	 * The save and restore keep it from affecting later draws.
	 */
	public boolean drawImage(DrawableImage image, AffineTransform transform, RenderHint hint) {
		if (image == null) return true;
		Bitmap bitmap = toBitmap(image);
		Canvas canvas = prepareCanvas();
		canvas.save();
		if (transform != null) {
			canvas.concat(transform.toAndroidMatrix(null));
		}
		canvas.drawBitmap(bitmap, 0, 0, getBitmapPaint());
		canvas.restore();
		return true;
	}

	public void drawSized(Sized image, AffineTransform transform) {
		drawImage((DrawableImage) image, transform, null);
	}

	/**
	 * A null string throws, and an empty string draws nothing.
	 */
	public void drawString(String text, float x, float y) {
		if (text == null) throw new NullPointerException("String is null");
		if (text.isEmpty()) return;
		prepareCanvas().drawText(text, x, y, getTextPaint());
	}

	public void fill(Shape sh) {
		drawShape(prepareCanvas(), sh, getFillPaint(), false);
	}

	public Color getDefaultColor() {
		return defaultColor;
	}

	public Marker getComposite() {
		return composite;
	}

	public ToolkitProvider getDeviceConfiguration() {
		return ToolkitProvider.INSTANCE;
	}

	/**
	 * Built from the current text antialias and fractional-metrics state.
	 */
	public ShapeState getFontRenderContext() {
		return new ShapeState(null, isTextAntiAlias(), subpixelText);
	}

	/**
	 * Fills with defaultColor under SRC so that existing pixels, including alpha, are replaced.
	 * The saved fields are then put back directly, and markPaintsDirty rebuilds the paints from
	 * them.
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		ShaderSource savedSource = source;
		Color savedColor = color;
		AlphaComposite savedComposite = composite;
		setComposite(AlphaComposite.SRC);
		setColor(defaultColor);
		fillRect(x, y, width, height);
		source = savedSource;
		color = savedColor;
		composite = savedComposite;
		markPaintsDirty();
	}

	public ShaderSource getPaint() {
		return source;
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	/**
	 * Unset keys report the defaults that match the initial flags, so ANTIALIASING reports OFF
	 * because antiAlias starts false.
	 */
	public Object getRenderingHint(RenderingHints.RenderingKey key) {
		Object value = hints.get(key);
		if (value != null) return value;
		if (key == RenderingHints.KEY_ANTIALIASING) return RenderingHints.VALUE_ANTIALIAS_OFF;
		if (key == RenderingHints.KEY_TEXT_ANTIALIASING) return RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
		if (key == RenderingHints.KEY_INTERPOLATION) return RenderingHints.VALUE_INTERPOLATION_NEAREST;
		if (key == RenderingHints.KEY_FRACTIONALMETRICS) return RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
		if (key == RenderingHints.KEY_STROKE_CONTROL) return RenderingHints.VALUE_STROKE_DEFAULT;
		if (key == RenderingHints.KEY_RENDERING) return RenderingHints.VALUE_RENDER_DEFAULT;
		return null;
	}

	@Override
	public CanvasGraphics create() {
		return new CanvasGraphics(this);
	}

	/**
	 * Returns a copy so that edits by the caller cannot bypass setRenderingHint.
	 */
	public RenderingHints getRenderingHints() {
		RenderingHints copy = new RenderingHints(null);
		copy.putAll(hints);
		return copy;
	}

	@Override
	public void dispose() {
		// A copy's dispose only marks it disposed; the canvas and the callback are left alone.
		if (disposed) return;
		disposed = true;
		if (ownsCanvas) {
			try {
				// Exceptions from the restore are swallowed so that the release callback still
				// runs.
				state.canvas.restoreToCount(state.saveCount);
			} catch (RuntimeException e) {
				// Ignored.
			}
			state.owner = null;
			Runnable onRelease = state.onRelease;
			if (onRelease != null) {
				// Cleared before running, so the callback runs at most once.
				state.onRelease = null;
				onRelease.run();
			}
		}
	}

	public ShapeTransform getStroke() {
		return stroke;
	}

	public AffineTransform getTransform() {
		// A copy, so changes by the caller do not reach this graphics.
		return new AffineTransform(transform);
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int angleSpan) {
		// Arc type 0 is the open arc.
		draw(new Arc.FloatArc(x, y, width, height, startAngle, angleSpan, 0));
	}

	@Override
	public boolean drawImage(DrawableImage image, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2, RenderHint hint) {
		// A zero-size source or destination draws nothing but still reports true.
		if (image == null || dstX1 == dstX2 || dstY1 == dstY2 || srcX1 == srcX2 || srcY1 == srcY2) return true;
		return drawBitmapRegion(image, toBitmap(image), dstX1, dstY1, dstX2, dstY2, srcX1, srcY1, srcX2, srcY2);
	}

	public boolean hitClip(int x, int y, int width, int height) {
		Shape clip = getClip();
		// No clip counts as a hit everywhere.
		return clip == null || clip.intersects(x, y, width, height);
	}

	@Override
	public boolean drawImage(DrawableImage image, int x, int y, int width, int height, RenderHint hint) {
		if (image == null || width == 0 || height == 0) return true;
		Bitmap bitmap = toBitmap(image);
		// The whole bitmap is scaled to width by height. A negative width or height runs the
		// destination backwards, so drawBitmapRegion mirrors it.
		return drawBitmapRegion(image, bitmap, x, y, x + width, y + height, 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Canvas getCanvas() {
		// The returned canvas already holds this graphics' clip and matrix.
		return prepareCanvas();
	}

	@Override
	public boolean drawImage(DrawableImage image, int x, int y, RenderHint hint) {
		if (image == null) return true;
		Bitmap bitmap = toBitmap(image);
		// Draws at natural size, with the bitmap paint's alpha, filtering and blending.
		prepareCanvas().drawBitmap(bitmap, x, y, getBitmapPaint());
		return true;
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line.FloatLine(x1, y1, x2, y2));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse.FloatEllipse(x, y, width, height));
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(toPolygonPath(xPoints, yPoints, nPoints, true));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		draw(toPolygonPath(xPoints, yPoints, nPoints, false));
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		// A negative width or height draws nothing.
		if (width >= 0 && height >= 0) draw(new Rectangle2D.Rectangle2DFloat(x, y, width, height));
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRect.RoundRectFloat(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawString(String text, int x, int y) {
		drawString(text, (float) x, (float) y);
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int angleSpan) {
		// Arc type 2 fills a pie through the center.
		fill(new Arc.FloatArc(x, y, width, height, startAngle, angleSpan, 2));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		// Draws the oval directly, without going through drawShape.
		prepareCanvas().drawOval(x, y, x + width, y + height, getFillPaint());
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		GeneralPath2 path = toPolygonPath(xPoints, yPoints, nPoints, true);
		path.setWindingRule(0);
		fill(path);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
		matrixDirty = true;
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		// A zero or negative width or height draws nothing.
		if (width <= 0 || height <= 0) {
			return;
		}
		prepareCanvas().drawRect(x, y, x + width, y + height, getFillPaint());
	}

	public void setDefaultColor(Color color) {
		this.defaultColor = color;
	}

	public void rotate(double theta) {
		transform.rotate(theta);
		matrixDirty = true;
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRect.RoundRectFloat(x, y, width, height, arcWidth, arcHeight));
	}

	public void rotate(double theta, double x, double y) {
		transform.rotateAbout(theta, x, y);
		matrixDirty = true;
	}

	@Override
	public Shape getClip() {
		// Returns the clip in user space. The rectangle path inverts scale and translate directly:
		// clip 70 to 90, scaleX -1 and translateX 100 give x1 30 and x2 10, hence x 10 and width
		// 20.
		if (clipRect == null && clipPath == null) {
			return null;
		}
		if (clipRect != null && transform.hasNoShear() && transform.getScaleX() != 0d && transform.getScaleY() != 0d) {
			double x1 = (clipRect.left - transform.getTranslateX()) / transform.getScaleX();
			double x2 = (clipRect.right - transform.getTranslateX()) / transform.getScaleX();
			double y1 = (clipRect.top - transform.getTranslateY()) / transform.getScaleY();
			double y2 = (clipRect.bottom - transform.getTranslateY()) / transform.getScaleY();
			return new Rectangle2D.DoubleRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		}
		Path path = clipRect != null ? rectPath(clipRect) : new Path(clipPath);
		try {
			// Maps the device path back through the inverse of the current transform.
			path.transform(transform.createInverse().toAndroidMatrix(null));
		} catch (NoninvertibleTransformException e) {
			// When the transform cannot be inverted, an empty rectangle is returned.
			return new Rectangle2D.DoubleRectangle();
		}
		return GeneralPath2.fromPath(path);
	}

	@Override
	public Rectangle getClipBounds() {
		Shape clip = getClip();
		return clip == null ? null : clip.getBounds();
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public TextFont getFont() {
		return font;
	}

	public void setPaint(ShaderSource source) {
		// A null source is ignored.
		if (source == null) return;
		this.source = source;
		// color only follows solid sources, so getColor keeps the last Color set while a
		// non-Color source is in use.
		if (source instanceof Color) {
			this.color = (Color) source;
		}
		markPaintsDirty();
	}

	public void setRenderingHint(RenderingHints.RenderingKey key, Object value) {
		// A null value removes the hint and resets the matching flag, for example antiAlias
		// becomes false because null is not ON.
		if (value == null) {
			hints.remove(key);
		} else {
			hints.put(key, value);
		}
		if (key == RenderingHints.KEY_ANTIALIASING) {
			antiAlias = value == RenderingHints.VALUE_ANTIALIAS_ON;
			markPaintsDirty();
		} else if (key == RenderingHints.KEY_TEXT_ANTIALIASING) {
			textAntialias = value == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : value;
			textPaintDirty = true;
		} else if (key == RenderingHints.KEY_INTERPOLATION) {
			// Bilinear and bicubic both turn on bitmap filtering; nearest, or no value, turns it
			// off.
			filterBitmap = value == RenderingHints.VALUE_INTERPOLATION_BILINEAR || value == RenderingHints.VALUE_INTERPOLATION_BICUBIC;
			paintsDirty = true;
		} else if (key == RenderingHints.KEY_FRACTIONALMETRICS) {
			subpixelText = value == RenderingHints.VALUE_FRACTIONALMETRICS_ON;
			textPaintDirty = true;
		} else if (key == RenderingHints.KEY_STROKE_CONTROL) {
			// Stroke control changes no paint, only the draw-time offset, so no dirty flag is
			// raised.
			pureStroke = value == RenderingHints.VALUE_STROKE_PURE;
		}
	}

	@Override
	public TextMetrics getFontMetrics(TextFont font) {
		return new TextMetrics(font, isTextAntiAlias(), subpixelText);
	}

	public void setRenderingHints(Map<?, ?> hints) {
		// The key set is copied first because setRenderingHint removes entries from the map being walked.
		// Clearing through setRenderingHint also resets the cached flags to their defaults.
		for (Object key : new ArrayList<Object>(this.hints.keySet())) {
			setRenderingHint((RenderingHints.RenderingKey) key, null);
		}
		setHints(hints);
	}

	public void setStroke(ShapeTransform stroke) {
		// A null stroke is rejected.
		if (stroke == null) throw new IllegalArgumentException("null Stroke");
		this.stroke = stroke;
		// Only strokePaint depends on the stroke, but the flag rebuilds all three paints.
		paintsDirty = true;
	}

	public void setTransform(AffineTransform transform) {
		if (transform == null) {
			// A null transform resets to identity.
			this.transform.setToIdentity();
		} else {
			this.transform.setTransform(transform);
		}
		matrixDirty = true;
	}

	public void shear(double x, double y) {
		transform.shear(x, y);
		matrixDirty = true;
	}

	public void setComposite(Marker marker) {
		// Only AlphaComposite is supported, and any other Marker throws.
		if (!(marker instanceof AlphaComposite)) {
			throw new IllegalArgumentException("solo se sabe mezclar con AlphaComposite");
		}
		composite = (AlphaComposite) marker;
		markPaintsDirty();
	}

	public void concatenate(AffineTransform transform) {
		// Applies the given transform before the current one, as with translate and the other
		// transform changes.
		this.transform.concatenate(transform);
		matrixDirty = true;
	}

	/**
	 * Shared by a graphics and all its copies. saveCount is the depth taken at construction, which
	 * every clip reset and the final dispose unwind to. owner is the copy whose clip and matrix the
	 * canvas currently holds.
	 */
	private static final class SaveState {
		final Canvas canvas;
		final BitmapImage bitmap;
		final int saveCount;
		CanvasGraphics owner;
		Runnable onRelease;

		SaveState(Canvas canvas, BitmapImage bitmap) {
			this.canvas = canvas;
			this.bitmap = bitmap;
			// This save marks the baseline; saves above it belong to the graphics objects and are
			// discarded on clip changes and on dispose.
			this.saveCount = canvas.save();
		}
	}
}
