/*
 * Holds the session id and application id in a config node, and its getters return an empty string
 * when a value is unset. The static defaults object names the two keys, is returned by toJson, and
 * is passed to node.copy when forStorage builds a new store.
 */
package com.obrorio.android.session;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdStore extends ConfigBase {
    private static JSONObject defaults = new JSONObject();

    static {
        try {
            defaults.put("sid", new JSONObject());
            defaults.put("app_id", new JSONObject());
        } catch (JSONException e) {
            // Turns the checked JSON exception into an unchecked one, so class initialisation
            // fails at once.
            throw new RuntimeException(e);
        }
    }

    public IdStore(ConfigNode configNode) {
        super(configNode);
    }

    /**
     * True if either object holds either id key; for example, a={} and b holding only "sid" gives
     * true.
     */
    public static boolean hasIds(JSONObject a, JSONObject b) {
        return a.has("sid") || a.has("app_id") || b.has("sid") || b.has("app_id");
    }

    @Override
    public final JSONObject toJson() {
        return defaults;
    }

    public final synchronized void setAppId(String appId) {
        node.setString("app_id", appId);
    }

    public final synchronized String getAppId() {
        return node.getString("app_id", "");
    }

    public final synchronized void setSid(String sid) {
        node.setString("sid", sid);
    }

    public final synchronized String getSid() {
        return node.getString("sid", "");
    }

    public final IdStore forStorage() {
        return new IdStore(node.copy(defaults));
    }
}
