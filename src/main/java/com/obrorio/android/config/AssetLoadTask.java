package com.obrorio.android.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the scope's asset and merges it into the manager.
 */
final class AssetLoadTask implements Runnable {
    private AssetUpdateListener listener;
    private String assetName;

    AssetLoadTask(AssetUpdateListener listener1, String s) {
        super();
        listener = listener1;
        assetName = s;
    }

    public final void run() {
        // The asset is read by scope name; assetName is only logged.
        byte abyte0[] = listener.store.read(listener.scope.toString());
        String s = abyte0 == null ? null : new String(abyte0);
        listener.owner.logger.debug("asset is updated " + assetName + " " + listener.scope + " " + this);
        listener.owner.logger.log("data", s);
        // Empty or missing data leaves the scope unchanged.
        if (abyte0 != null && abyte0.length != 0) {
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
