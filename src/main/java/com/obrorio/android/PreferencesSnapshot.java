package com.obrorio.android;

import com.obrorio.android.config.ConfigNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps a ConfigNode and exposes it as a map of string values. The copy constructor takes its node
 * from calling copy(null) on the source's node.
 */
public class PreferencesSnapshot {
    private ConfigNode node;

    public PreferencesSnapshot(PreferencesSnapshot source) {
        this.node = source.node.copy(null);
    }

    public PreferencesSnapshot(ConfigNode node) {
        this.node = node;
    }

    public Map asMap() {
        Map map = new HashMap();
        Iterator iterator = this.node.keys().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Each value becomes a String by concatenation, with "" passed as the default. A key
            // whose value is 5 maps to "5".
            map.put(key, "" + this.node.getValue(key, ""));
        }

        return map;
    }
}
