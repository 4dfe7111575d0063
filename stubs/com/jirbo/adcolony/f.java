// Stand-in for the AdColony 2.x SDK's entry class under the shortened name `f` the app calls (not
// on Maven Central); each member passes on to AdColony.
package com.jirbo.adcolony;

import android.app.Activity;

public class f {
    /** Configures the SDK. */
    public static void a(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.configure(activity, clientOptions, appId, zoneIds);
    }

    /** Adds a zone availability listener. */
    public static void a(h listener) {
        AdColony.addAdAvailabilityListener(listener);
    }

    /** Adds a reward listener. */
    public static void a(q listener) {
        AdColony.addV4VCListener(listener);
    }

    /** Sets the custom id. */
    public static void a(String customId) {
        AdColony.setCustomID(customId);
    }

    /** The zone's status. */
    public static String d(String zoneId) {
        return AdColony.statusForZone(zoneId);
    }

    /** Resumes. */
    public static void a(Activity activity) {
        AdColony.resume(activity);
    }

    /** Pauses. */
    public static void c() {
        AdColony.pause();
    }
}
