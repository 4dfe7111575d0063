/*
 * Posts a FallbackActivityTask to the adapter's main-looper handler, whatever thread runs this
 * task.
 */
package com.obrorio.android.adcolony;

final class FallbackTask implements Runnable {
    final AdColonyAdapter manager;

    FallbackTask(AdColonyAdapter target) {
        manager = target;
    }

    @Override
    public final void run() {
        manager.handler.post(new FallbackActivityTask(this));
    }

}
