/*
 * Detects an image format from a file's first twelve bytes or from a name, and decodes files, URLs
 * and streams into mutable ARGB_8888 bitmaps wrapped in BitmapImage. It also encodes a BitmapImage
 * as PNG or JPEG. Every reader goes through decodeStream and every writer through
 * writeImageToStream. The format lookups return iterators over at most one ImageFormat, and the
 * iterator is empty when nothing matches.
 */
package com.fenmenia.imageio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.file.FileHandle;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.Sized;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ImageFiles {
    private ImageFiles() {
    }

    /**
     * Returns null instead of throwing when the file can't be read, so callers must check before
     * passing the handle to detectFormats or setSource.
     */
    public static FileHandle fromFile(File file) {
        return file.canRead() ? new FileHandle(file) : null;
    }

    /**
     * The source must be a FileHandle, because any other object fails the cast.
     */
    public static Iterator<ImageFormat> detectFormats(Object source) {
        List<ImageFormat> formats = new ArrayList<ImageFormat>();

        byte[] data = new byte[12];
        try (InputStream in = new FileInputStream(((FileHandle)source).file)) {
            // A single read shorter than twelve bytes yields an empty iterator rather than an
            // error, and so does any IOException.
            if (in.read(data) < 12)
                return formats.iterator();
        } catch (IOException e) {
            return formats.iterator();
        }

        // The header is checked against fixed signatures in turn, so at most one format is added.
        if ((data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) {
            formats.add(new ImageFormat("png"));
        } else if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            formats.add(new ImageFormat("JPEG"));
        } else if (data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46 &&
                data[8] == 0x57 && data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50) {
            formats.add(new ImageFormat("webp"));
        } else if (data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46) {
            formats.add(new ImageFormat("gif"));
        }

        return formats.iterator();
    }

    public static Iterator<ImageFormat> formatsForName(String name) {
        // Locale.ROOT keeps lowercasing independent of the device locale, and null becomes an
        // empty string that matches nothing. For example, "JPG" yields one format named "jpg",
        // while null yields none.
        String s2 = (name == null) ? "" : name.toLowerCase(Locale.ROOT);
        List<ImageFormat> formats = new ArrayList<ImageFormat>();

        if (s2.equals("png") || s2.equals("jpg") || s2.equals("jpeg") || s2.equals("webp") ||
                s2.equals("gif") || s2.equals("bmp")) {
            formats.add(new ImageFormat(s2));
        }

        return formats.iterator();
    }

    public static BitmapImage readImageFromFile(File source) throws IOException {
        // An unreadable file fails with an IOException before any stream is opened.
        if (!source.canRead()) throw new IOException("Can't read input file!");
        try (InputStream stream = new FileInputStream(source)) {
            return decodeStream(stream);
        }
    }

    public static BitmapImage decodeStream(InputStream input) throws IOException {
        // A null stream throws the unchecked IllegalArgumentException, not IOException.
        if (input == null) throw new IllegalArgumentException("input == null!");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // Android suele escalar bitmaps según la densidad de pantalla;
        // así se conservan las dimensiones reales del archivo.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        // Undecodable data gives null rather than an exception, and readImageFromFile and
        // readImageFromUrl pass that null on to their callers.
        if (bitmap == null) return null;

        // Garantiza un bitmap ARGB_8888 mutable.
        Bitmap safe = bitmap;
        if (safe.getConfig() != Bitmap.Config.ARGB_8888 || !safe.isMutable()) {
            // BitmapFactory treats inPreferredConfig only as a preference, so the bitmap is copied
            // whenever it comes back in another config or immutable.
            safe = safe.copy(Bitmap.Config.ARGB_8888, true);
        }
        // 2: con alfa, 1: sin alfa
        int type = safe.hasAlpha() ? 2 : 1;
        return new BitmapImage(safe, type);
    }

    public static BitmapImage readImageFromUrl(URL url) throws IOException {
        try (InputStream stream = url.openStream()) {
            return decodeStream(stream);
        }
    }

    public static boolean writeImageToFile(Sized image, String name, File file) throws IOException {
        // Opening the stream creates or truncates the file before the format is checked, so a
        // false result can still leave an empty file.
        try (OutputStream stream = new FileOutputStream(file)) {
            return writeImageToStream(image, name, stream);
        }
    }

    public static boolean writeImageToStream(Sized image, String name, OutputStream output) throws IOException {
        if (!(image instanceof BitmapImage)) return false;

        String s = (name == null) ? "" : name.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = null;
        if (s.equals("png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (s.equals("jpg") || s.equals("jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        }
        // Names that formatsForName accepts, such as webp, gif or bmp, have no encoder here and
        // also return false.
        if (format == null) return false;

        // When compress reports failure it becomes an IOException, so a false result from this
        // method only means an unsupported image or format name.
        if (!((BitmapImage)image).getBitmapView().compress(format, 92, output)) {
            throw new IOException("no se pudo guardar la imagen");
        }
        return true;
    }
}
