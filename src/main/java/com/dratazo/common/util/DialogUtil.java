package com.dratazo.common.util;

import android.app.Activity;
import android.app.Dialog;

public class DialogUtil {

    /** Shows the dialog unless its activity is already going away. */
    public static void showDialog(Dialog dialog, Activity activity) {
        // Showing on a finishing activity can throw BadTokenException.
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void dismiss(Dialog dialog) {
        // Null or hidden dialogs are skipped.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
        }
    }
}
