// Stand-in for the Facebook Android SDK's FacebookSdk (the code calls members of the SDK under
// shortened names, so the Maven Central build can't serve it).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Nothing to set up: login and share of this stand-in answer on the device.
    }
}
