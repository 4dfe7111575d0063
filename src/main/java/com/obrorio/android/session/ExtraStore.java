/*
 * Read-only view over a config node that looks up string values by name, with null when a name is
 * absent, and exposes the node's key set.
 */
package com.obrorio.android.session;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import java.util.Set;

import org.json.JSONObject;

public final class ExtraStore extends ConfigBase {

    public ExtraStore(ConfigNode configNode) {
        super(configNode);
    }

    public final synchronized String getString(String name) {
        return node.getString(name, null);
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    public final Set getKeys() {
        return node.keys();
    }
}
