package com.obrorio.android.ads;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "assets" config: sections of named slots ({"default": {"name": {slot}}}). The slots set
 * here (the config documents) are kept beside the node and belong to the "default" section.
 */
public final class AdConfig extends ConfigBase {
    /**
     * Slots set here, in the order first set; getSection adds them to "default" only, after the
     * node's own slots.
     */
    private final Map<String, AdSlot> slots = new LinkedHashMap<String, AdSlot>();

    public AdConfig(ConfigNode node) {
        super(node);
    }

    public AdSlot getSlot(String name) {
        return slots.get(name);
    }

    public void setSlot(String name, AdSlot slot) {
        slots.put(name, slot);
    }

    /** The section's slots by name: those the node lists, then (for "default") those set here. */
    public Map<String, AdSlot> getSection(String name) {
        // A new map on each call, so callers may change it without touching this config.
        Map<String, AdSlot> section = new LinkedHashMap<String, AdSlot>();
        if (node.isObject(name)) {
            ConfigNode sectionNode = node.getObject(name, null);
            for (Object key : sectionNode.keys()) {
                // Only object-valued keys become slots; any other value in the section is skipped.
                if (sectionNode.isObject((String) key)) {
                    section.put((String) key, new AdSlot(sectionNode.getObject((String) key, null)));
                }
            }
        }
        if ("default".equals(name)) {
            // A name set here replaces the node's slot of that name, and keeps the node's position
            // in the map.
            section.putAll(slots);
        }
        return section;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
