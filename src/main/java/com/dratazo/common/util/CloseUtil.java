/*
 * Closes streams and cursors and accepts null for either. Any exception thrown while closing a
 * Closeable is swallowed, and a cursor is closed only while it is still open.
 */
package com.dratazo.common.util;

import android.database.Cursor;

import java.io.Closeable;

public class CloseUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing left to do with it
            }
        }
    }

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
