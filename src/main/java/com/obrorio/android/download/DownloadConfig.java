/*
 * Stores a download's retry and timeout settings in a ConfigNode under five keys, which Downloader
 * reads. Downloader spaces retries as initial delay times coefficient raised to the retry number,
 * capped by getMaxDelay(). copy() and copyFrom() duplicate those settings.
 */
package com.obrorio.android.download;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import org.json.JSONObject;

public final class DownloadConfig extends ConfigBase {
    private boolean empty = false;

    public DownloadConfig(ConfigNode config) {
        super(config);
        // Emptiness is decided only here, from the node's keys at construction. Later setters do
        // not change it, so a config built from a node with no keys keeps reporting empty.
        this.empty = (node.keys().size() == 0);
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    //-- initial delay
    //-----------------
    public final void setInitialDelay(double delaySeconds) {
        node.setDouble("retry_initial_delay", Double.valueOf(delaySeconds));
    }

    //-- max delay
    //-------------
    public final void setMaxDelay(int seconds) {
        node.setInteger("retry_max_delay", seconds);
    }

    public final void copyFrom(DownloadConfig from) {
        this.empty = from.empty;
        // Each key is read with a null default, so a key missing from the source is passed on as
        // null instead of a number.
        node.setDouble("retry_initial_delay", from.node.getDouble("retry_initial_delay", null));
        node.setInteger("retry_max_delay", from.node.getInteger("retry_max_delay", null));
        node.setInteger("retry_max_count", from.node.getInteger("retry_max_count", null));
        node.setDouble("retry_coefficient", from.node.getDouble("retry_coefficient", null));
        node.setInteger("timeout", from.node.getInteger("timeout", null));
    }

    //-- geo multiplier
    //------------------
    public final void setCoefficient(Double coefficient) {
        node.setDouble("retry_coefficient", coefficient);
    }

    //-- max count
    //-------------
    public final void setMaxCount(int maxCount) {
        node.setInteger("retry_max_count", maxCount);
    }

    public final boolean isEmpty() {
        return empty;
    }

    public final int getMaxDelay() {
        int val = node.getInteger("retry_max_delay", -1);
        // -1 marks an unset value, which becomes Integer.MAX_VALUE so the cap never lowers a retry
        // delay. For example, initial delay 2, coefficient 3 and retry 2 give 18 seconds, which a
        // max delay of 10 cuts to 10.
        return val == -1 ? Integer.MAX_VALUE : val;
    }

    public final void setTimeout(int seconds) {
        node.setInteger("timeout", seconds);
    }

    //-- copy & merge
    //----------------
    public final DownloadConfig copy() {
        return new DownloadConfig(this.node.copy(null));
    }
}
