package com.obrorio.android.params;

import org.json.JSONObject;

/**
 * Receives the bus messages it subscribed to by name.
 */
public interface MessageListener {
    /**
     * Messages from the combus channel always carry a JSON object here, never null; a missing
     * "json" arrives as an empty object.
     */
    void onMessage(String action, JSONObject json);
}
