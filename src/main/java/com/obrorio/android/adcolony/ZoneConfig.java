/*
 * Zone settings backed by a ConfigNode: zone_id, empty when absent, and an is_available flag that
 * is stored only while true.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

public final class ZoneConfig extends ConfigBase {

    public ZoneConfig(ConfigNode node) {
        super(node);
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    public final void setAvailable(boolean val) {
        if (val) {
            node.setBoolean("is_available", true);
        } else {
            // Removing the key instead of writing false leaves readers on their default, which is
            // false in showZone.
            node.remove("is_available");
        }
    }

    public final String getZoneId() {
        return node.getString("zone_id", "");
    }

}
