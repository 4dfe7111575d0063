/*
 * Deferred call that passes its message to clearMessage on the callbacks of the manager's outer
 * delegate, looked up only when run.
 */
package com.obrorio.android.views;

final class PendingClearMessageCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String message;

    PendingClearMessageCall(PendingViewManager.ForwardingCallbacks manager, String message) {
        this.manager=manager;
        this.message=message;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().clearMessage(message);
    }
}
