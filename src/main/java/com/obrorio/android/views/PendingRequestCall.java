package com.obrorio.android.views;

import com.obrorio.android.monitor.ActivityMonitor2;

final class PendingRequestCall implements Runnable {

    private PendingViewManager pvManager;
    private ActivityMonitor2.ViewRequest request;

    PendingRequestCall(PendingViewManager manager, ActivityMonitor2.ViewRequest request) {
        this.pvManager=manager;
        this.request=request;
    }

    @Override
    public final void run() {
        pvManager.delegate.dispatchRequest(request);
    }
}
