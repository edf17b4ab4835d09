package app.clipboard;

/**
 * Se lanza cuando el portapapeles no tiene texto.
 */
public class NoTextException extends Exception {

    /**
     * The token is not kept, and the message is always the same text.
     */
    public NoTextException(ReadToken token) {
        super("el portapapeles no tiene texto");
    }

}
