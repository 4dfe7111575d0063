/*
 * Runs an external command with / as its working directory and returns its combined stdout and
 * stderr as one trimmed string. Any failure to start or read the process is printed and whatever
 * output was collected so far is returned, which may be an empty string.
 */
package com.dratazo.common.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ShellUtil {
    public static String exec(String[] command) {
        return execInDirectory(command, "/");
    }

    private static String execInDirectory(String[] cmd, String directory) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream is = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            if (directory != null) {
                builder.directory(new File(directory));
            }
            // Merging stderr into stdout lets a single stream capture error messages such as "No
            // such device".
            builder.redirectErrorStream(true);
            Process process = builder.start();
            is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int readBytes;
            while ((readBytes = is.read(buffer)) != -1) {
                String msg = new String(buffer, 0, readBytes);
                stringBuilder.append(msg);
                // Reading stops early at a chunk containing "device not found"; a message split
                // across two chunks is not caught and reading continues to the end.
                if (!TextUtils.isEmpty(msg) && msg.contains("device not found")) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        // Trimming removes the trailing newline, so a command with no output gives an empty
        // string, not null.
        return stringBuilder.toString().trim();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
