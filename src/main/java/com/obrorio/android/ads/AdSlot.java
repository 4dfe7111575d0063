package com.obrorio.android.ads;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.config.UrlConfig;
import com.obrorio.android.download.DownloadConfig;

import org.json.JSONObject;

/**
 * One asset to fetch: where from ("url"), how often ("ttl", seconds) and with which retry
 * settings ("download"). Settings given through the setters win over the node's.
 */
public final class AdSlot extends ConfigBase {
    private UrlConfig urlConfig;
    private Integer ttl;
    private DownloadConfig downloadConfig;

    public AdSlot(ConfigNode node) {
        super(node);
    }

    public void setUrlConfig(UrlConfig urlConfig) {
        this.urlConfig = urlConfig;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public void setDownloadConfig(DownloadConfig downloadConfig) {
        this.downloadConfig = downloadConfig;
    }

    public UrlConfig getUrlConfig() {
        // Without a set UrlConfig, a new one is built from the node's "url" object on every call,
        // falling back to "{}".
        return urlConfig != null ? urlConfig : new UrlConfig(node.getObject("url", "{}"));
    }

    /** Seconds between fetches; 0 fetches once. */
    public int getTtl() {
        // A set ttl, even 0, wins over the node's. Missing from both gives 0.
        Integer value = ttl != null ? ttl : node.getInteger("ttl", null);
        return value == null ? 0 : value.intValue();
    }

    /** The slot's own retry settings, or null to use the caller's. */
    public DownloadConfig getDownloadConfig() {
        // A set config always wins. A node "download" that is not an object counts as absent and
        // gives null.
        if (downloadConfig == null && node.isObject("download")) {
            return new DownloadConfig(node.getObject("download", null));
        }
        return downloadConfig;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
