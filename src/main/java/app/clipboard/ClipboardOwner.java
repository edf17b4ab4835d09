package app.clipboard;

/**
 * Marca a quien pone un valor en el portapapeles.
 */
public interface ClipboardOwner {
}
