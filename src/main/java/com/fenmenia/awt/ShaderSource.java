package com.fenmenia.awt;

import android.graphics.Shader;

/**
 * Fuente de un {@link Shader} de Android para pintar.
 *
 * @see LinearShader
 * @see RadialShader
 */
public interface ShaderSource extends LayoutConstants {

    /**
     * Construye el {@link Shader} correspondiente.
     *
     * @return el shader; puede ser {@code null}
     */
    Shader createShader();

    /**
     * Valor de transparencia; por defecto 3.
     */
    @Override
    default int getAlignment() {
        // GradientShader overrides this and returns 1 when all of its colors are opaque.
        return 3;
    }

    /** Color ARGB si el relleno es de un solo color; {@code -1} en otro caso. */
    default int solidColor() {
        // RadialShader keeps this default, while LinearShader overrides it.
        return -1;
    }

}
