/*
 * A queued replay of showPayloadMessage. When run, it goes from the forwarding callbacks to their
 * outer manager's delegate, then calls that delegate's own ViewCallbacks with the stored message
 * and payload.
 */
package com.obrorio.android.views;

import com.obrorio.android.net.UrlLoader;

final class PendingMessageCall implements Runnable {

    private PendingViewManager.ForwardingCallbacks manager;
    private String message;
    private UrlLoader.EventPayload payload;

    PendingMessageCall(PendingViewManager.ForwardingCallbacks manager, String message, UrlLoader.EventPayload payload) {
        this.manager=manager;
        this.message=message;
        this.payload=payload;
    }

    @Override
    public final void run() {
        manager.outer.delegate.getCallbacks().showPayloadMessage(message, payload);
    }
}
