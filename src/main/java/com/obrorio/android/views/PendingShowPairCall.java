package com.obrorio.android.views;

final class PendingShowPairCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String key;
    private String value;

    PendingShowPairCall(PendingViewManager.ForwardingCallbacks manager, String key, String value) {
        this.manager=manager;
        this.key=key;
        this.value=value;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().showPair(key, value, false);
    }
}
