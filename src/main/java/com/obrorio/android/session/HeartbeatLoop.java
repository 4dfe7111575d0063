/*
 * Background loop that wakes at least every five seconds while the tracker is not terminated and
 * posts a heartbeat ping to the task runner.
 */
package com.obrorio.android.session;

import com.obrorio.android.util.TaskRunner;

final class HeartbeatLoop implements Runnable {
    final SessionTracker session;

    HeartbeatLoop(SessionTracker sessionTracker) {
        session = sessionTracker;
    }

    @Override
    public final void run() {
        synchronized (session) {
            while (!session.terminated) {
                try {
                    // wait releases the tracker's monitor while sleeping, and a notify on the
                    // tracker wakes it early.
                    session.wait(5000);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop for good.
                    return;
                }
                TaskRunner.getInstance().post(new HeartbeatPing(this));
            }
        }
    }
}
