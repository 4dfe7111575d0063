/*
 * Queued command that appends one visit's start time and length to the profile. The profile trims
 * each of those histories to its last five entries.
 */
package com.obrorio.android.session;

import com.obrorio.android.util.TaskRunner;

final class RecordVisitCommand implements Runnable {
    private SessionTracker session;
    private int duration;
    private long startTime;

    RecordVisitCommand(SessionTracker sessionTracker, long stime, int dur) {
        session = sessionTracker;
        startTime = stime;
        duration = dur;
    }

    @Override
    public final void run() {
        TaskRunner.getInstance().checkThread();
        session.profile.addVisitTimestamp(startTime);
        session.profile.addVisitLength(duration);
    }
}
