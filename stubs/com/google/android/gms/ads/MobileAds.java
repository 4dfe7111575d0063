// Stand-in for Google Mobile Ads' MobileAds (Play services ads, served only by Google's own
// repository, not Maven Central).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        // Nothing to set up: ads of this stand-in load without any server.
    }
}
