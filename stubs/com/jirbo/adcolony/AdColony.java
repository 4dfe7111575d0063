// Stand-in for the AdColony 2.x SDK's entry class (com.jirbo.adcolony.AdColony), which no Maven
// Central registry serves. The SDK's own bridge (com.obrorio.android.adcolony) reaches it by these
// names; the app calls it through the shortened names in f. Configured zones are active at once and
// each availability listener hears of them on the main thread. It grants no rewards.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdColony {

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners =
            new CopyOnWriteArrayList<AdColonyAdAvailabilityListener>();
    private static final List<String> zones = new CopyOnWriteArrayList<String>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        final List<String> added = new ArrayList<String>(Arrays.asList(zoneIds));
        added.removeAll(zones);
        zones.addAll(added);
        // Posted so listeners added right after configure hear of the zones too.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (String zone : added) {
                    for (AdColonyAdAvailabilityListener listener : availabilityListeners) {
                        listener.onAdColonyAdAvailabilityChange(true, zone);
                    }
                }
            }
        });
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        // This stand-in grants no rewards, so reward listeners are never called.
    }

    public static void setCustomID(String customId) {
        // Only rewards carry the custom id, and this stand-in grants none.
    }

    /** "active" for a configured zone, "invalid" for any other. */
    public static String statusForZone(String zoneId) {
        return zones.contains(zoneId) ? "active" : "invalid";
    }

    public static void resume(Activity activity) {
        // No ad activity is held by this stand-in, so there is nothing to resume or pause.
    }

    public static void pause() {
    }

    /** The zone an ad made without one plays in: the first configured. */
    static String defaultZone() {
        return zones.isEmpty() ? null : zones.get(0);
    }
}
