package app.span;

import java.util.Collections;
import java.util.List;

/**
 * Utilidades para listas de {@link Span}.
 */
public final class Spans {

    private Spans() {
    }

    @SuppressWarnings("unchecked")
    public static List<Span> empty() {
        // This is a shared immutable list, so adding to it throws UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

}
