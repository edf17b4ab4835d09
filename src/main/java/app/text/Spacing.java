package app.text;

/**
 * Tres medidas de espaciado de un texto.
 */
public class Spacing {

    private final float start;

    private final float middle;

    private final float end;

    /**
     * @param start  primera medida
     * @param middle segunda medida
     * @param end    tercera medida
     */
    public Spacing(float start, float middle, float end) {
        // Values are stored as given, and negative values are accepted.
        this.start = start;
        this.middle = middle;
        this.end = end;
    }

    public float getStart() {
        return start;
    }

    public float getMiddle() {
        return middle;
    }

    /**
     * @return suma de {@code start}, {@code middle} y {@code end}
     */
    public float total() {
        // Example: 2, 3 and 4 give 9.
        return start + middle + end;
    }

    public float getEnd() {
        return end;
    }

    /** Un tercio de {@code start} con el signo cambiado */
    public float negativeStartThird() {
        // Example: a start of 3 gives -1.
        return -start / 3f;
    }

    /** Un tercio de {@code middle} */
    public float middleThird() {
        // Example: a middle of 6 gives 2.
        return middle / 3f;
    }

}
