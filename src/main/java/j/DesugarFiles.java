/*
 * Converts a whole file to a String and a CharSequence to a file by decoding or encoding around
 * Files.readAllBytes and Files.write, using UTF-8 unless a charset is passed for reading.
 */
package j$.nio.file;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Objects;

/** readString and writeString helpers built on Files. */
public final class DesugarFiles {
    public static String readString(Path path) throws IOException {
        return readString(path, StandardCharsets.UTF_8);
    }

    public static String readString(Path path, Charset cs) throws IOException {
        Objects.requireNonNull(path);
        Objects.requireNonNull(cs);
        byte[] bytes = Files.readAllBytes(path);
        // new String swaps malformed or unmappable bytes for the charset's replacement characters
        // instead of throwing.
        return new String(bytes, cs);
    }

    public static Path writeString(Path path, CharSequence csq, OpenOption... options) throws IOException {
        Charset cs = StandardCharsets.UTF_8;
        Objects.requireNonNull(path);
        Objects.requireNonNull(csq);
        Objects.requireNonNull(cs);
        // With no options, Files.write creates the file or truncates an existing one before
        // writing.
        Files.write(path, String.valueOf(csq).getBytes(cs), options);
        return path;
    }


}
