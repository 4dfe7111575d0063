package com.obrorio.android.config;

import java.util.ArrayList;
import java.util.HashMap;

import com.obrorio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UrlConfig is a container for URL configuration data:
 * a url and a list of url info fields.
 */
public final class UrlConfig extends ConfigBase {
    private UrlInfo[] urlInfos;

    public UrlConfig(ConfigNode node) {
        super(node);
    }

    /**
     * Builds a default configuration object, but returns null
     *
     * @return null
     */
    private static JSONObject defaultJson() {
        // The object built here is discarded; both this method and toJson always return null.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("url", new JSONObject());
            jsonObj.put("url_info", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    @Override
    public JSONObject toJson() {
        return UrlConfig.defaultJson();
    }

    /*set & get*/

    /**
     * Add urlInfo to the url info list
     *
     * @param urlInfo new url info
     */
    public void setUrlInfo(UrlInfo urlInfo) {
        // Clears the cached array so the next getUrlInfos call rereads the list from the node.
        urlInfos = null;
        node.appendToArray("url_info", urlInfo.key);
    }

    /**
     * Copy all configuration data from other
     *
     * @param other source of data
     */
    public void copyFrom(UrlConfig other) {
        setUrl(other.getUrl());

        // An absent list copies as an empty array, so the target's own list is replaced, not kept.
        String[] array_data = (String[]) other.node.getArray("url_info", new String[0], String.class);
        node.setArray("url_info", array_data);
        // The cache is reset after the copy so the new list is reread on next access.
        urlInfos = null;
    }

    /**
     * Sets the url
     *
     * @param url new url
     */
    public void setUrl(String url) {
        node.setString("url", url);
    }

    /**
     * Returns the url
     *
     * @return the url; empty if not set
     */
    public String getUrl() {
        return node.getString("url", "");
    }

    public UrlInfo[] getUrlInfos() {

        if (urlInfos == null) {
            ArrayList obtained = new ArrayList();

            // Without a url_info entry the result is an empty array, which is cached like any
            // other result.
            if (node.has("url_info")) {

                String[] url_info_array = (String[]) node.getArray("url_info", new String[0], String.class);

                for (String aUrl_info_array : url_info_array) {

                    UrlInfo ui = UrlInfo.fromKey(aUrl_info_array);
                    // Unknown keys are logged by fromKey and left out, so the array can be shorter
                    // than the stored list.
                    if (ui != null) {
                        obtained.add(ui);
                    }

                }
            }

            urlInfos = new UrlInfo[obtained.size()];
            obtained.toArray(urlInfos);
        }

        return urlInfos;
    }

    /**
     * Fields that can be inserted in URLs
     */
    public enum UrlInfo {
        App("app"),
        Base("base"),
        Completions("completions"),
        CustomParams("custom_params"),
        DeviceIds("device_ids"),
        Display("display"),
        ExtendedApi("extended_api"),
        System("system"),
        Localization("localization"),
        Timestamp("timestamp"),
        User("user"),
        Video("video"),
        SdkVersion("sdkver"),
        UserAgent("ua"),
        Os("os"),
        OsVersion("os_version"),
        AppVersion("appver"),
        AppId("app_id"),
        Sid("sid");

        private static HashMap lookup;
        String key;

        UrlInfo(String k) {
            key = k;
        }

        /**
         * Resolve key to associated enum
         *
         * @param key name of the key
         * @return enum if found; null otherwise
         */
        public static synchronized UrlInfo fromKey(String key) {
            // The lookup is built on first use; synchronization keeps concurrent first calls from
            // reading a half-filled map.
            if (lookup == null) {
                lookup = new HashMap();
                for (UrlInfo next : UrlInfo.values()) {
                    lookup.put(next.key, next);
                }
            }

            UrlInfo info = (UrlInfo) lookup.get(key);

            if (info == null) {
                // A null key gives a null result here and is logged like any other unresolved key.
                Logger.getInstance().forOwner(UrlInfo.App).error("Unable to resolve " + key + " to UrlInfo");
            }

            return info;
        }


    }
}
