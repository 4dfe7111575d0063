/*
 * Colors the status bar on API 21 and later, scaling each RGB channel of the color toward black by
 * alpha. Older versions are left unchanged.
 */
package com.dratazo.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /** Tints the status bar with color, darkened by alpha (0 = as is, 255 = black). */
    public static void setColor(Activity activity, int color, int alpha) {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            return;
        }
        // keep is the share of each channel that stays: alpha 51 gives 0.8, so red 200 becomes
        // 160. The resulting color is always fully opaque.
        float keep = 1 - alpha / 255f;
        int tinted = Color.argb(255, (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(tinted);
    }

    public static void setStatusBarColor(Activity activity, int color, int alpha) {
        setColor(activity, color, alpha);
    }
}
