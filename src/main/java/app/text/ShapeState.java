package app.text;

import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.geom.AffineTransform;

/**
 * Estado de dibujo del texto: una transformación y dos indicadores tomados de los hints de
 * renderizado.
 */
public class ShapeState {

    /** Copia de la transformación, o {@code null} si no se dio ninguna */
    private final AffineTransform outline;

    /** {@code false} solo si el hint es {@code VALUE_TEXT_ANTIALIAS_OFF} */
    private final boolean closed;

    /** {@code true} si el hint es {@code VALUE_FRACTIONALMETRICS_ON} */
    private final boolean flipped;

    public ShapeState(AffineTransform outline, boolean closed, boolean flipped) {
        // The transform is copied so later changes to the caller's object do not reach this state.
        this.outline = outline == null ? null : new AffineTransform(outline);
        this.closed = closed;
        this.flipped = flipped;
    }

    public ShapeState(AffineTransform outline, Object antialias, Object colorMode) {
        // Hints are compared by identity. Any antialias value except OFF, null included, gives
        // closed true. Only FRACTIONALMETRICS_ON gives flipped true.
        this(outline, antialias != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
                colorMode == RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Copia independiente de la transformación; sin transformación, una nueva por defecto */
    public AffineTransform copyOutline() {
        if (outline == null) return new AffineTransform();
        // Each call returns a new copy, so callers cannot alter the stored transform.
        return new AffineTransform(outline);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /** Solo compara los dos indicadores, no la transformación */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ShapeState) {
            ShapeState other = (ShapeState) o;
            return other.closed == closed && other.flipped == flipped;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This yields a value from 0 to 3, one per flag pair. Like equals, it ignores the
        // transform.
        return (closed ? 1 : 0) + (flipped ? 2 : 0);
    }

}
