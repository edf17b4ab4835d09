package com.fenmenia.motor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

// Keeps downloaded bodies (images, goal sounds) on disk, one file per URL under
// ~/.fenmenia/motor/cache/, so the same URL is not downloaded again on a later run.
final class ResponseCache {

    private ResponseCache() {
    }

    // The body stored for the URL, or null when there is none.
    static byte[] getBody(String url) {
        File file = fileFor(url);
        if (!file.isFile()) return null;
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    // Stores the body. It is written under a temporary name and then renamed, so a reader never
    // finds half a body. A failed write only loses the cache entry.
    static void putBody(String url, byte[] body) {
        File file = fileFor(url);
        File temporary = new File(file.getPath() + ".bajando");
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(body);
            }
            if (!temporary.renameTo(file)) temporary.delete();
        } catch (IOException e) {
            temporary.delete();
        }
    }

    // The file name is the SHA-256 of the URL in hex, so any URL gives a valid name.
    private static File fileFor(String url) {
        File dir = new File(new File(new File(System.getProperty("user.home"), ".fenmenia"), "motor"), "cache");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return new File(dir, hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
