package com.obrorio.android.params;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection as the fetcher sees it.
 */
public final class ConnectionInfo {
    private final ConnectivityManager connectivity;

    public ConnectionInfo(Activity activity) {
        this.connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The type of the active network ("WIFI", "MOBILE", ...), or "NONE" when offline. */
    public String connectionKey() {
        // A missing service or no active network gives "NONE". So does a network that exists but
        // is not connected.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }
}
