/*
 * Loads a scope's asset bytes and merges them into the configuration on the task runner thread.
 * AssetUpdateListener creates one of these for each update notice, sharing its owner, store and
 * scope. A null or empty asset is skipped, and JSON that fails to parse is logged, leaving the
 * scope unchanged.
 */
package com.obrorio.android.config;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetLoadTask implements Runnable {
    private AssetUpdateListener listener;
    private String assetName;

    AssetLoadTask(AssetUpdateListener listener, String name) {
        super();
        this.listener = listener;
        assetName = name;
    }

    public final void run() {
        // Reads by the scope key, not by the name passed in, which is only logged.
        byte data[] = listener.store.read(listener.scope.toString());
        String s = data == null ? null : new String(data);
        listener.owner.logger.debug("asset is updated " + assetName + " " + listener.scope + " " + this);
        listener.owner.logger.log("data", s);
        if (data != null && data.length != 0) {
            try {
                JSONObject jsonobject = new JSONObject(s);
                listener.owner.mergeScope(listener.scope, jsonobject);
            } catch (JSONException jsonexception) {
                listener.owner.logger.logError(jsonexception);
            }
            return;
        } else {
            return;
        }
    }
}
