/*
 * A queued replay of an activityDestroyed call: when run, it passes the stored activity to
 * whatever delegate the manager holds at that moment.
 */
package com.obrorio.android.views;

import android.app.Activity;

final class PendingActivityCall implements Runnable {

    private PendingViewManager pvManager;
    private Activity activity;

    PendingActivityCall(PendingViewManager manager, Activity activity) {
        this.pvManager=manager;
        this.activity=activity;
    }

    @Override
    public final void run() {
        pvManager.delegate.activityDestroyed(activity);
    }
}
