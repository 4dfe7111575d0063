/*
 * Wraps the config node of a flow's HyprMX settings; it adds no accessors of its own and its
 * toJson returns null.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

/**
 * A flow's HyprMX settings ("third_party_sdks.hyprmx").
 */
public final class HyprmxConfig extends ConfigBase {
    public HyprmxConfig(ConfigNode node) {
        super(node);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
