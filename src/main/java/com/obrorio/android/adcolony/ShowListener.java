/*
 * Relays show events from ShowHandler to the ShowTask: a start is logged, and a finished attempt
 * runs the fallback.
 */
package com.obrorio.android.adcolony;

class ShowListener {
    final ShowTask showTask;

    ShowListener(ShowTask task) {
        showTask = task;
    }

    public void onAdStarted() {
        showTask.manager.logger.trace("onAdColonyAdStarted");
    }

    public void onAttemptFinished() {
        showTask.fallback.run();
    }
}
