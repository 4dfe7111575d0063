// Stand-in for the Tapjoy SDK's entry class (com.tapjoy.Tapjoy), which no Maven Central registry
// serves. Connecting succeeds at once on the main thread; no currency is ever granted here.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean connected;

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
        // This stand-in writes no log of its own.
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (listener != null) {
                    listener.onConnectSuccess();
                }
            }
        });
    }

    /** Answers with the balance this stand-in holds, which stays 0 as it grants nothing. */
    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onGetCurrencyBalanceResponse("points", 0);
                } else {
                    listener.onGetCurrencyBalanceResponseFailure("not connected");
                }
            }
        });
    }

    public static void onActivityStart(Activity activity) {
        // No session is tracked by this stand-in, so there is nothing to open.
    }

    public static void onActivityStop(Activity activity) {
        // No session is tracked by this stand-in, so there is nothing to close.
    }
}
