// Stand-in for Google Mobile Ads' AdRequest (Play services ads, not on Maven Central).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /** The error code a load reports when no ad unit id was set. */
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
