/*
 * Holds a File as an AutoCloseable whose close does nothing.
 */
package app.file;

import java.io.File;

public class FileHandle implements AutoCloseable {
    public final File file;

    public FileHandle(File file) {
        this.file = file;
    }

    @Override
    public void close() {
    }
}
