package com.obrorio.android.views;

import com.obrorio.android.monitor.ActivityMonitor2;

final class PendingHideEventCall implements Runnable {

    private PendingViewManager pvManager;
    private ActivityMonitor2.ActivityCallbacks event;

    PendingHideEventCall(PendingViewManager manager, ActivityMonitor2.ActivityCallbacks event) {
        this.pvManager=manager;
        this.event=event;
    }

    @Override
    public final void run() {
        pvManager.delegate.hideEvent(event);
    }
}
