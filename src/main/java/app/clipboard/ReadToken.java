package app.clipboard;

/**
 * Token que se pasa al leer un {@link ValueSource}.
 */
public class ReadToken
{

    /**
     * This token carries no state, and write passes this shared one when reading a source.
     */
    public static final ReadToken INSTANCE = new ReadToken();

}
