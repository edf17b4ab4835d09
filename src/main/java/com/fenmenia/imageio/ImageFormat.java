/*
 * Names one image format and, after setSource has been given a FileHandle, decodes that file
 * through ImageFiles.
 */
package com.fenmenia.imageio;

import app.file.FileHandle;
import com.fenmenia.awt.image.BitmapImage;

import java.io.IOException;

public class ImageFormat {
    private final String name;
    private FileHandle source;

    ImageFormat(String name) {
        this.name = name;
    }

    public void release() {
    }

    public String getName() {
        return name;
    }

    public BitmapImage readBitmap(int index) throws IOException {
        // If setSource has not been called first, source is null and this line throws.
        BitmapImage decoded = ImageFiles.readImageFromFile(source.file);
        // A null decode result becomes an IOException, so callers never receive null.
        if (decoded == null)
            throw new IOException("no es una imagen que Android sepa leer");
        return decoded;
    }

    public void setSource(Object input) {
        this.source = (FileHandle)input;
    }
}
