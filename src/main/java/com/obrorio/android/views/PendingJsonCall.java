/*
 * Deferred call that hands its JSON object to the manager's delegate handleJson, reading the
 * delegate only when run.
 */
package com.obrorio.android.views;

import org.json.JSONObject;

final class PendingJsonCall implements Runnable {

    private PendingViewManager pvManager;
    private JSONObject json;

    PendingJsonCall(PendingViewManager manager, JSONObject json) {
        this.pvManager=manager;
        this.json=json;
    }

    @Override
    public final void run() {
        pvManager.delegate.handleJson(json);
    }
}
