/*
 * A queued replay of addCallbacks, registering the stored callbacks object with the manager's
 * delegate when the queue is drained.
 */
package com.obrorio.android.views;

import com.obrorio.android.monitor.ViewHub;

final class PendingShowEventCall implements Runnable {

    private PendingViewManager pvManager;
    private ViewHub.ActivityCallbacks event;

    PendingShowEventCall(PendingViewManager manager, ViewHub.ActivityCallbacks event) {
        this.pvManager=manager;
        this.event=event;
    }

    @Override
    public final void run() {
        pvManager.delegate.addCallbacks(event);
    }
}
