package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;

/**
 * Common lifecycle for every third-party offer: initialize once, then show on demand.
 */
public interface Offer {
    void initialize(Activity activity, String customId);
    void show();
}
