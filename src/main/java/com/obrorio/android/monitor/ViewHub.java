package com.obrorio.android.monitor;

import android.app.Activity;

import com.obrorio.android.net.UrlLoader;

import org.json.JSONObject;

/**
 * The SDK's view hub: it tells its registered callbacks when a flow activity starts
 * (activityStarted) and when one has closed (activityDestroyed), and hands JSON reported by the views
 * (issued rewards) to the request listener.
 */
public interface ViewHub {
    interface ActivityCallbacks {
        /**
         * Gets only the class of the started activity, not the instance.
         */
        void onActivityStarted(Class activityClass);

        /**
         * Gets the closed activity instance itself.
         */
        void onActivityDestroyed(Activity activity);
    }

    interface ViewRequest {
        void onIssued(JSONObject data);
    }

    interface ViewCallbacks {
        void showMessage(String data);

        /**
         * Same as showMessage, plus the payload that came with the view message.
         */
        void showPayloadMessage(String data, UrlLoader.EventPayload payload);

        void showPair(String key, String value, boolean persistent);

        void hideMessage(String data);

        void clearMessage(String data);
    }

    ViewCallbacks getCallbacks();

    void activityDestroyed(Activity activity);

    void addCallbacks(ActivityCallbacks callbacks);

    void removeCallbacks(ActivityCallbacks callbacks);

    void dispatchRequest(ViewRequest request);

    void activityStarted(Class activityClass);

    void handleJson(JSONObject json);
}
