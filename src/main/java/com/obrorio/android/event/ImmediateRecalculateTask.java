/*
 * Posted by setStatusChangeListener when no status is known yet, so offers are calculated on the
 * scheduler thread.
 */
package com.obrorio.android.event;

final class ImmediateRecalculateTask implements Runnable {

    private Event event;

    ImmediateRecalculateTask(Event event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.updateIfNeeded();
    }

}
