/*
 * Small file helpers that create missing files and parent directories, save a bitmap as PNG, and
 * read or write a whole file as UTF-8 text. Every method prints I/O errors instead of throwing
 * them, so failures show up only as a null result or a file that was not written.
 */
package com.dratazo.common.util;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

    /**
     * Does nothing when the file is null or already exists; a directory that cannot be created
     * shows up as a printed createNewFile error.
     */
    public static void ensureFile(File file) {
        if (file != null && !file.exists()) {
            ensureDirectory(file.getParentFile());
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void ensureDirectory(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates the file and its parents first, then writes a PNG; quality 100 has no effect on PNG
     * output.
     */
    public static void saveBitmap(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            ensureFile(file);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseUtil.closeQuietly(out);
        }
    }

    /**
     * readLine strips line terminators and they are not added back, so a file holding "a\nb"
     * returns "ab". The result is null when the file cannot be opened or read.
     */
    public static String readText(File file) {
        FileInputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String ret = null;
        try {
            in = new FileInputStream(file);
            isr = new InputStreamReader(in, "UTF-8");
            br = new BufferedReader(isr);
            StringBuilder buffer = new StringBuilder();
            String line;
            while((line = br.readLine()) != null) {
                buffer.append(line);
            }
            ret = buffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CloseUtil.closeQuietly(in);
            CloseUtil.closeQuietly(isr);
            CloseUtil.closeQuietly(br);
        }
        return ret;
    }

    /**
     * Replaces any existing content; unlike saveBitmap it does not create missing parent
     * directories, so a missing directory ends in a printed FileNotFoundException.
     */
    public static void writeText(File file, String data) {
        FileOutputStream out = null;
        Writer writer = null;
        BufferedWriter bw = null;
        try {
            out = new FileOutputStream(file);
            writer = new OutputStreamWriter(out, "UTF-8");
            bw = new BufferedWriter(writer);
            bw.write(data);
            bw.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The buffer is flushed in the try block, so closing the raw stream first does not
            // lose the written data.
            CloseUtil.closeQuietly(out);
            CloseUtil.closeQuietly(writer);
            CloseUtil.closeQuietly(bw);
        }
    }
}
