/*
 * Posted by FireTask after the auto-update delay; it calls updateFlow directly, skipping the ttl
 * check in updateIfNeeded.
 */
package com.obrorio.android.event;

final class RecalculateAfterFireTask implements Runnable {

    RecalculateAfterFireTask(FireTask task) {
        this.fireTask = task;
    }

    @Override
    public final void run() {
        fireTask.event.updateFlow("recalculate after fire");
    }

    private FireTask fireTask;
}
