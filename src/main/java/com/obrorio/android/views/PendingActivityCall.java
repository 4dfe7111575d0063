package com.obrorio.android.views;

import android.app.Activity;

final class PendingActivityCall implements Runnable {

    private PendingViewManager pvManager;
    private Activity a;

    PendingActivityCall(PendingViewManager manager, Activity a) {
        this.pvManager=manager;
        this.a=a;
    }

    @Override
    public final void run() {
        pvManager.delegate.activityDestroyed(a);
    }
}
