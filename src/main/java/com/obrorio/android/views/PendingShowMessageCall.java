/*
 * Deferred call that passes its message to showMessage on the callbacks of the manager's outer
 * delegate, looked up only when run.
 */
package com.obrorio.android.views;

final class PendingShowMessageCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String message;

    PendingShowMessageCall(PendingViewManager.ForwardingCallbacks manager, String message) {
        this.manager=manager;
        this.message=message;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().showMessage(message);
    }
}
