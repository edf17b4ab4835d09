package app.text;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenmenia.awt.Shape;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.geom.Rectangle2D;

/**
 * Texto junto al {@link Paint} con el que se mide y se convierte en contorno.
 */
public class TextRun {

    private final Paint paint;

    private final String text;

    public TextRun(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }

    /** Rectángulo de la línea de texto según las métricas de la fuente */
    public Rectangle2D measure() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Android ascent is negative, so the box starts above the baseline. Example: ascent -20,
        // descent 5 and leading 2 give y -20 and height 27.
        return new Rectangle2D.Rectangle2DFloat(0, fm.ascent,
                paint.measureText(text),
                -fm.ascent + fm.descent + fm.leading);
    }

    /** Número de code points del texto */
    public int length() {
        // A surrogate pair counts once, so this can be smaller than text.length().
        return text.codePointCount(0, text.length());
    }

    public Shape toPath() {
        return toPathAt(0, 0);
    }

    /**
     * Contorno del texto dibujado con el origen en ({@code x}, {@code y}).
     */
    public Shape toPathAt(float x, float y) {
        Path p = new Path();
        // x and y give the baseline origin of the text.
        paint.getTextPath(text, 0, text.length(), x, y, p);
        return GeneralPath2.fromPath(p);
    }

    /**
     * Límites exactos del contorno del texto dibujado en el origen.
     */
    public Rectangle2D getBounds() {
        Path p = new Path();
        paint.getTextPath(text, 0, text.length(), 0, 0, p);
        RectF bounds = new RectF();
        // These bounds follow the glyph outlines, so they usually differ from measure(), which
        // uses font metrics and advance width.
        p.computeBounds(bounds, true);
        return new Rectangle2D.Rectangle2DFloat(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    public Paint getPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

}
