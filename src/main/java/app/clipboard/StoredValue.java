package app.clipboard;

/**
 * Valor de texto fijo que puede leerse como {@link ValueSource}.
 */
public class StoredValue implements ValueSource, ClipboardOwner {

    private final String value;

    public StoredValue(String value) {
        this.value = value;
    }

    /**
     * The token is ignored and nothing is thrown. The string given to the constructor is returned,
     * possibly null.
     */
    @Override
    public Object read(ReadToken token) {
        return value;
    }

}
