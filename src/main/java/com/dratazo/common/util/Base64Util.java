package com.dratazo.common.util;

import android.util.Base64;

/** Plain Base64 on one line (it travels in an HTTP header). */
public class Base64Util {

    public static String encode(byte[] data) {
        // NO_WRAP drops the line breaks the default flags insert every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
