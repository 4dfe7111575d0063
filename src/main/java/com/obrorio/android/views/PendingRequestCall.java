/*
 * A queued replay of dispatchRequest, handing the stored request to the manager's delegate when
 * setDelegate drains the queue.
 */
package com.obrorio.android.views;

import com.obrorio.android.monitor.ViewHub;

final class PendingRequestCall implements Runnable {

    private PendingViewManager pvManager;
    private ViewHub.ViewRequest request;

    PendingRequestCall(PendingViewManager manager, ViewHub.ViewRequest request) {
        this.pvManager=manager;
        this.request=request;
    }

    @Override
    public final void run() {
        pvManager.delegate.dispatchRequest(request);
    }
}
