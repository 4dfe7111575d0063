/*
 * Wraps the localization config node; it adds no accessors of its own, and its toJson returns null
 * rather than a JSON object.
 */
package com.obrorio.android.localization;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

/**
 * The "localization" config: texts by key.
 */
public final class LocalizationConfig extends ConfigBase {
    public LocalizationConfig(ConfigNode node) {
        super(node);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
