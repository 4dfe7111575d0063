/*
 * Starts a session when the app returns to the foreground, and the null check skips it when one is
 * already open.
 */
package com.obrorio.android.session;

final class StartSessionTask implements Runnable {
    private LifecycleListener listener;

    StartSessionTask(LifecycleListener lifecycleListener) {
        listener = lifecycleListener;
    }

    @Override
    public final void run() {
        if (listener.session.startTime == null) {
            listener.session.startSession();
        }
    }
}
