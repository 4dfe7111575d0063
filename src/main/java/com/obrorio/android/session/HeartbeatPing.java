/*
 * Task posted by the heartbeat loop that refreshes the last-activity timestamp, but only while a
 * session is open.
 */
package com.obrorio.android.session;

final class HeartbeatPing implements Runnable {
    private HeartbeatLoop loop;

    HeartbeatPing(HeartbeatLoop heartbeatLoop) {
        loop = heartbeatLoop;
    }

    @Override
    public final void run() {
        if (loop.session.startTime != null) {
            loop.session.touchHeartbeat();
        }
    }
}
