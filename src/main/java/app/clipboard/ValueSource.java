package app.clipboard;

import java.io.IOException;

/**
 * Fuente de un valor que se lee con un {@link ReadToken}.
 */
public interface ValueSource {

    /**
     * ClipboardValue.write turns any exception thrown here into a silent return.
     */
    Object read(ReadToken token) throws NoTextException, IOException;

}
