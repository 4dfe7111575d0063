package com.obrorio.android.combus;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

/**
 * Settings of the message channel ("combus_config"): its "url" (polled with the sid and app_id) and the seconds between polls
 * ("poll_interval", 30 by default).
 */
public final class CombusConfig extends ConfigBase {
    public CombusConfig(ConfigNode node) {
        super(node);
    }

    public String getUrl() {
        // Gives "" rather than null when "url" is missing.
        return node.getString("url", "");
    }

    public int getPollInterval() {
        // In seconds; 30 when "poll_interval" is missing.
        return node.getInteger("poll_interval", 30);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
