package app.text;

import java.text.AttributedCharacterIterator;

/**
 * Claves y valores de atributos tipográficos del texto.
 */
public final class FontAttribute extends AttributedCharacterIterator.Attribute {

    /** Clave de la familia de la fuente. */
    public static final FontAttribute FAMILY = new FontAttribute("family");

    /** Clave del tamaño. */
    public static final FontAttribute SIZE = new FontAttribute("size");

    /**
     * Size scales are boxed Float objects, declared in the order 1, 1.5, 1.25, 2, 2.5.
     */
    public static final Float SIZE_SCALE_1 = 1f;

    public static final Float SIZE_SCALE_1_5 = 1.5f;

    public static final Float SIZE_SCALE_1_25 = 1.25f;

    public static final Float SIZE_SCALE_2 = 2f;

    public static final Float SIZE_SCALE_2_5 = 2.5f;

    /** Clave del grosor. */
    public static final FontAttribute WEIGHT = new FontAttribute("weight");

    /** Clave de la inclinación. */
    public static final FontAttribute POSTURE = new FontAttribute("posture");

    /**
     * Upright is 0 and italic is 0.2.
     */
    public static final Float POSTURE_UPRIGHT = 0f;

    public static final Float POSTURE_ITALIC = 0.2f;

    /** Clave del espaciado entre caracteres. */
    public static final FontAttribute TRACKING = new FontAttribute("tracking");

    /**
     * Tight and loose tracking are symmetric: -0.04 and 0.04.
     */
    public static final Float TRACKING_TIGHT = -0.04f;

    public static final Float TRACKING_LOOSE = 0.04f;

    /** Clave del kerning. */
    public static final FontAttribute KERNING = new FontAttribute("kerning");

    public static final Integer KERNING_ON = 1;

    /** Clave de las ligaduras. */
    public static final FontAttribute LIGATURES = new FontAttribute("ligatures");

    /**
     * This is the same Integer object as KERNING_ON, so an identity check cannot tell the two
     * apart.
     */
    public static final Integer LIGATURES_ON = KERNING_ON;

    /** Clave del subrayado. */
    public static final FontAttribute UNDERLINE = new FontAttribute("underline");

    /**
     * Zero is the only underline value defined here.
     */
    public static final Integer UNDERLINE_OFF = 0;

    /**
     * @param name nombre del atributo
     */
    private FontAttribute(String name) {
        // The constructor is private, so these constants are the only keys. Attribute compares
        // keys by identity, so the name only labels them.
        super(name);
    }

}
