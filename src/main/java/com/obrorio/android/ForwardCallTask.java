/*
 * Runnable that defers a hub.forwardCall with the captured event name, payload and persistence
 * flag. The hub is read through the Ref when the task runs, not when it is built.
 */
package com.obrorio.android;

final class ForwardCallTask implements Runnable {
    private String eventName;
    private boolean persistent;
    private String payload;
    private Hub.Ref ref;

    ForwardCallTask(Hub.Ref ref, String eventName, String payload, boolean persistent) {
        this.ref = ref;
        this.eventName = eventName;
        this.payload = payload;
        this.persistent = persistent;
    }

    @Override
    public final void run() {
        this.ref.hub.forwardCall(this.eventName, this.payload, this.persistent);
    }
}
