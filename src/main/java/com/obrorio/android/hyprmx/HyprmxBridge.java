package com.obrorio.android.hyprmx;

import android.app.Activity;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridge to the HyprMX SDK, which the app does not ship: isAvailable() looks the SDK up and says
 * whether it is there; the SDK init skips HyprMX when it is not.
 */
public final class HyprmxBridge {
    private static final String SDK_CLASS = "com.hyprmx.android.sdk.HyprMXHelper";

    private final Logger logger = Logger.getInstance().forOwner(this);
    private AdColonyAdapter.RewardListener listener;
    private Map configs = new HashMap();

    public HyprmxBridge(Activity activity) {
    }

    public boolean isAvailable() {
        try {
            // When found, Class.forName loads and initializes the SDK class, running its static
            // initializers on this check. A ClassNotFoundException means the SDK is absent.
            Class.forName(SDK_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public synchronized void setListener(AdColonyAdapter.RewardListener listener) {
        this.listener = listener;
    }

    public synchronized void setConfig(Map configs) {
        this.configs = configs;
    }

    public void show(String vic) {
        logger.warn("HyprMX SDK missing, cannot show " + vic);
    }
}
