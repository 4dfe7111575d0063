/*
 * Ends the tracker's session when the app goes to the background, and the null check skips it when
 * no session is open.
 */
package com.obrorio.android.session;

final class PauseSessionTask implements Runnable {
    private LifecycleListener listener;

    PauseSessionTask(LifecycleListener lifecycleListener) {
        listener = lifecycleListener;
    }

    @Override
    public final void run() {
        if (listener.session.startTime != null) {
            listener.session.endSession();
        }
    }
}
