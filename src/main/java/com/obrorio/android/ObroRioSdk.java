/*
 * Static public entry point over one lazily created SdkCore. Every method delegates to that core
 * after light validation or wrapping.
 */
package com.obrorio.android;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ObroRioSdk {
    /**
     * Initializing this field calls getCore, so the core exists as soon as the class loads. The
     * later core declaration has no initializer and so does not reset it.
     */
    public static final String version = getCore().getVersion();

    private static SdkCore core;

    public static UserProfile profile = new UserProfile(getCore());

    /**
     * Validates info before delegating. A null value, or a value that is not a String, Integer,
     * Double, Boolean, Float or Long, throws IllegalArgumentException naming the key. For example,
     * {"level": 3} passes, while a List value throws. A null map becomes an empty map, so SdkCore
     * always receives a non-null map.
     */
    public static SdkEvent createEvent(String eventName, Map info) {
        Map checkedInfo = new HashMap();
        if(info != null) {
            Set entries = info.entrySet();
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();
                if (e.getValue() == null) {
                    throw new IllegalArgumentException((String) e.getKey() + " references to NULL");
                }

                if (!(e.getValue() instanceof String) && !(e.getValue() instanceof Integer)
                        && !(e.getValue() instanceof Double) && !(e.getValue() instanceof Boolean)
                        && !(e.getValue() instanceof Float) && !(e.getValue() instanceof Long)) {
                    throw new IllegalArgumentException((String) e.getKey() + " references to an instance of " + e.getValue().getClass().getName() + " class which is not supported. Supported classes are: String, Double, Float, Integer, Long, and Boolean.");
                }

                checkedInfo.put(e.getKey(), e.getValue());
            }
        }

        return getCore().createEvent(eventName, checkedInfo);
    }

    public static void close() {
        getCore().close();
    }

    public static void attachActivity(Activity activity) {
        getCore().resume(activity);
    }

    public static void init(Activity activity, String appId) {
        getCore().initAppWithId(activity, appId);
        // Building an SdkEvent around the rewards flow makes the wrapper that event's owner and
        // clears the event's status listener.
        new SdkEvent(core.rewards.getRewardsFlow());
    }

    public static void setRewardsListener(RewardsListener listener) {
        Log.d("Obrorio", "setRewardsListener to " + listener);
        // Wraps the public listener so it fits the internal RewardsManager interface. SdkCore
        // drops it with a warning if init has not run yet.
        getCore().setRewardsListener(new RewardsListenerAdapter(listener));
    }

    public static void setUserId(String userId) {
        getCore().setUserId(userId);
    }

    private static SdkCore getCore() {
        // Creates the core on first use; every public entry point goes through here.
        if(core == null) {
            core = new SdkCore();
        }

        return core;
    }

    public interface RewardsListener {
        void onRewardsChanged();

        void onReward(String amount, int quantity);
    }
}
