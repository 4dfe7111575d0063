package com.obrorio.android.util;

import com.obrorio.android.config.ConfigNode;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the SDK: hashing, quiet closing and typed config reads.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Lowercase hex SHA-1 of the text's UTF-8 bytes. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes negative bytes print as two hex digits, so the 20-byte SHA-1 gives
                // 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException; UTF-8 is always supported.
            throw new RuntimeException(e);
        }
    }

    /** A file name for a URL: its hash, so it holds no dots or separators. */
    public static String toFileName(String url) {
        // The same url always maps to the same 40-character name.
        return hash(url);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and a failure while closing is swallowed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean getBoolean(ConfigNode node, String key, boolean defaultValue) {
        return node.getBoolean(key, defaultValue);
    }
}
