/*
 * Thin wrappers over android.util.Log at the info, debug, warning and error levels.
 */
package com.dratazo.common.util;

import android.util.Log;

/**
 * The app's log: one tag and message per line in logcat.
 */
public class Logger {

    public static void log(String tag, String msg) {
        // String.valueOf writes a null message as the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String format, Object[] args) {
        Log.d(tag, String.format(format, args));
    }

    public static void error(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Exception e) {
        Log.w(tag, msg, e);
    }
}
