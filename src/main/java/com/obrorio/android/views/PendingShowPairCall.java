/*
 * Deferred call that passes its key, value and persistent flag to showPair on the callbacks of the
 * manager's outer delegate, which is looked up only when the call runs.
 */
package com.obrorio.android.views;

final class PendingShowPairCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String key;
    private String value;
    private boolean persistent;

    PendingShowPairCall(PendingViewManager.ForwardingCallbacks manager, String key, String value, boolean persistent) {
        this.manager=manager;
        this.key=key;
        this.value=value;
        this.persistent=persistent;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().showPair(key, value, persistent);
    }
}
