package com.fenmenia.awt;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.fenmenia.awt.geom.GeneralPath2;

import java.util.Arrays;

/**
 * Trazo con grosor, extremo ({@link #CAP_BUTT}, {@link #CAP_ROUND} o {@link #CAP_SQUARE}),
 * unión ({@link #JOIN_MITER}, {@link #JOIN_ROUND} o {@link #JOIN_BEVEL}), límite de inglete y
 * un patrón de guiones opcional.
 */
public class DashedStroke implements ShapeTransform {

    /** Extremo plano. */
    public static final int CAP_BUTT = 0;

    /** Extremo redondeado. */
    public static final int CAP_ROUND = 1;

    /** Extremo cuadrado. */
    public static final int CAP_SQUARE = 2;

    /** Unión en inglete. */
    public static final int JOIN_MITER = 0;

    /** Unión redondeada. */
    public static final int JOIN_ROUND = 1;

    /** Unión biselada. */
    public static final int JOIN_BEVEL = 2;

    /** Estilo de extremo. */
    private final int cap;

    /** Estilo de unión. */
    private final int join;

    /** Límite de inglete. */
    private final float miterLimit;

    /** Desplazamiento inicial del patrón de guiones. */
    private final float dashPhase;

    /** Patrón de guiones, o {@code null} para un trazo continuo. */
    private final float[] dashes;

    /** Grosor del trazo. */
    private final float width;

    /**
     * Efecto de guiones creado la primera vez que se aplica el trazo.
     */
    private PathEffect dashEffect;

    /**
     * Trazo de grosor 1, extremo cuadrado, unión en inglete, límite 10 y sin guiones.
     */
    public DashedStroke() {
        this(1, CAP_SQUARE, JOIN_MITER, 10, null, 0);
    }

    /**
     * Trazo del grosor dado, extremo cuadrado, unión en inglete, límite 10 y sin guiones.
     *
     * @param width grosor del trazo
     */
    public DashedStroke(float width) {
        this(width, CAP_SQUARE, JOIN_MITER, 10, null, 0);
    }

    /** Trazo con límite de inglete 10 y sin guiones. */
    public DashedStroke(float width, int cap, int join) {
        this(width, cap, join, 10, null, 0);
    }

    /** Trazo sin guiones. */
    public DashedStroke(float width, int cap, int join, float miterLimit) {
        this(width, cap, join, miterLimit, null, 0);
    }

    /**
     * @throws IllegalArgumentException si {@code width} es negativo
     */
    public DashedStroke(float width, int cap, int join, float miterLimit,
                        float[] dashes, float dashPhase) {
        // A width of zero is allowed, and only negative widths fail.
        if (width < 0) {
            throw new IllegalArgumentException("negative width");
        }
        this.width = width;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
        this.dashPhase = dashPhase;
        // The pattern is copied so later changes to the caller's array cannot change it or the
        // cached effect.
        this.dashes = dashes == null ? null : dashes.clone();
    }

    /** Contorno relleno que resulta de trazar la forma. */
    @Override
    public Shape transform(Shape s) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        applyTo(p);
        Path dst = new Path();
        // The fill path is the outline of the stroked shape, so the result is meant to be filled,
        // not stroked.
        p.getFillPath(s.toPath(), dst);
        return GeneralPath2.fromPath(dst);
    }

    /**
     * Copia del patrón de guiones, o {@code null}.
     */
    public float[] getDashes() {
        return dashes == null ? null : dashes.clone();
    }

    /**
     * @return desplazamiento inicial del patrón de guiones
     */
    public float getDashPhase() {
        return dashPhase;
    }

    /**
     * @return estilo de extremo
     */
    public int getCap() {
        return cap;
    }

    /**
     * @return estilo de unión
     */
    public int getJoin() {
        return join;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DashedStroke)) return false;
        DashedStroke s = (DashedStroke) o;
        return width == s.width
                && cap == s.cap
                && join == s.join
                && miterLimit == s.miterLimit
                && dashPhase == s.dashPhase
                && Arrays.equals(dashes, s.dashes);
    }

    @Override
    public int hashCode() {
        // Only width, cap and join are used. equals compares all three, so equal strokes still get
        // equal hashes.
        return Float.floatToIntBits(width) * 31 + cap * 7 + join;
    }

    /**
     * @return grosor del trazo
     */
    public float getWidth() { return width; }

    /**
     * @return límite de inglete
     */
    public float getMiterLimit() { return miterLimit; }

    /** Configura el {@link Paint} con este trazo. */
    public void applyTo(Paint p) {
        p.setStrokeWidth(width);
        // Any cap other than ROUND or SQUARE becomes BUTT, and any join other than ROUND or BEVEL
        // becomes MITER.
        p.setStrokeCap(cap == CAP_ROUND ? Paint.Cap.ROUND : (cap == CAP_SQUARE ? Paint.Cap.SQUARE : Paint.Cap.BUTT));
        p.setStrokeJoin(join == JOIN_ROUND ? Paint.Join.ROUND : (join == JOIN_BEVEL ? Paint.Join.BEVEL : Paint.Join.MITER));
        // El límite de inglete nunca baja de 1.
        p.setStrokeMiter(Math.max(1f, miterLimit));

        // The effect is built at most once per stroke and reused for every later Paint.
        if (dashes != null && dashEffect == null) {
            float[] shortenedDashes;
            // DashPathEffect needs an even number of intervals.
            if (dashes.length % 2 == 0) {
                shortenedDashes = dashes;
            } else {
                // Con longitud impar se repite el patrón para obtener una longitud par.
                shortenedDashes = new float[dashes.length * 2];
            }
            if (shortenedDashes != dashes) {
                // Example: {4, 2, 1} becomes {4, 2, 1, 4, 2, 1}.
                for (int i = 0; i < shortenedDashes.length; i++) shortenedDashes[i] = dashes[i % dashes.length];
            }

            boolean nonZero = false;
            for (float f : shortenedDashes) {
                if (f > 0) {
                    nonZero = true;
                    break;
                }
            }

            // An empty, all-zero or all-negative pattern creates no effect, so the line is drawn
            // solid.
            if (nonZero) {
                // dashPhase shifts where the pattern starts along the path.
                dashEffect = new DashPathEffect(shortenedDashes, dashPhase);
            }
        }
        // Without an effect this passes null, which clears any path effect already on the Paint.
        p.setPathEffect(dashEffect);
    }

}
