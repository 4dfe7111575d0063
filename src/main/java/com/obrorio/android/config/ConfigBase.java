/*
 * Base for typed config wrappers that keep their values in a ConfigNode, which is an empty
 * JsonDataStore when none is given; subclasses supply toJson.
 */
package com.obrorio.android.config;

import com.obrorio.android.logging.Logger;

import org.json.JSONObject;

public abstract class ConfigBase {
    public ConfigNode node;
    private Logger logger;
    public ConfigBase(ConfigNode store) {
        logger = Logger.getInstance().forOwner(this);
        node = store;
        if (node == null) {
            node = new JsonDataStore();
        }
    }

    public abstract JSONObject toJson();

    public boolean equals(Object obj) {
        boolean flag = false;
        if (obj != null && getClass() == obj.getClass()) {
            ConfigBase other = (ConfigBase) obj;
            if (node.getClass() == other.node.getClass()) {
                // Nodes are compared only when both are of one class, and this object's toJson()
                // is passed as the default values for the match.
                flag = other.node.matches(node, toJson());
            }
        }
        return flag;
    }

    /** Equal objects are of the same class, so the class alone gives a hash that equals keeps. */
    public int hashCode() {
        return getClass().hashCode();
    }

    public String getPath() {
        // Gives the node's JSON text, which PopulateDefaultTask splices straight into the default
        // scope.
        return node.toJsonText();
    }

    public String toString() {
        return node.toString();
    }

}
