package app.span;

/**
 * Un intervalo con inicio y fin.
 */
public interface Span {

    /**
     * Nothing here requires start to be at most end.
     */
    long start();

    long end();

}
