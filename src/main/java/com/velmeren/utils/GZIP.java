/*
 * Gzip-compresses a string's UTF-8 bytes entirely in memory.
 */
package com.velmeren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class GZIP {
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The array is read only after try-with-resources has closed the gzip stream, which writes
        // the gzip trailer; reading earlier would give incomplete data.
        return out.toByteArray();
    }
}
