package com.obrorio.android.dynamic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merged config text the offer repository decides from.
 */
public final class DynamicConfig {
    private final String text;

    public DynamicConfig(String text) {
        this.text = text;
    }

    public JSONObject toJson() throws JSONException {
        // Parses the text again on every call; malformed text throws JSONException.
        return new JSONObject(text);
    }
}
