/*
 * Deferred call that passes its message to hideMessage on the callbacks of the manager's outer
 * delegate, looked up only when run.
 */
package com.obrorio.android.views;

final class PendingHideMessageCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String message;

    PendingHideMessageCall(PendingViewManager.ForwardingCallbacks manager, String message) {
        this.manager=manager;
        this.message=message;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().hideMessage(message);
    }
}
