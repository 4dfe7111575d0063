/*
 * Wraps a config node as an offer's video trailer whose one value is the "url" string, empty when
 * absent. Equality and hash code use that url alone, so trailers with the same url are equal.
 */
package com.obrorio.android.video;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

/**
 * A video trailer of an offer ("video_trailer_data"): where to fetch it from ("url").
 */
public final class VideoTrailerData extends ConfigBase {
    public VideoTrailerData(ConfigNode node) {
        super(node);
    }

    public String getUrl() {
        return node.getString("url", "");
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VideoTrailerData && getUrl().equals(((VideoTrailerData) obj).getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
