package com.obrorio.android.event;

/**
 * Forces a full recalculation after a fire, whatever the ttl.
 */
final class RecalculateAfterFireTask implements Runnable {

    RecalculateAfterFireTask(FireTask task) {
        this.event  = task;
    }

    @Override
    public final void run() {
        event.event.updateFlow("recalculate after fire");
    }

    private FireTask event;
}
