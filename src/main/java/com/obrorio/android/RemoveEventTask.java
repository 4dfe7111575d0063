package com.obrorio.android;

/**
 * Runnable that defers hub.removeEvent for one event name until the task runner executes it.
 */
final class RemoveEventTask implements Runnable {
    private String eventName;
    private Hub.Ref ref;

    RemoveEventTask(Hub.Ref ref, String eventName) {
        this.ref = ref;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        this.ref.hub.removeEvent(this.eventName);
    }
}
