/*
 * Converts dp values to pixels with the system display density, which is read once when the class
 * loads, and reports the screen height in dp.
 */
package com.dratazo.common.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public final static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    public final static float density = Resources.getSystem().getDisplayMetrics().density;

    public static int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: for example, density 1.5 and 3
        // dp give 4.5 + 0.5 = 5.
        return (int) (dp * density + 0.5f);
    }

    public static int dpToPx(double dp) {
        return (int) (dp * density + 0.5);
    }

    public static int screenHeight() {
        // Dividing the pixel height by density gives dp, so 1920 px at density 3 returns 640.
        return (int) (metrics.heightPixels / density);
    }
}
