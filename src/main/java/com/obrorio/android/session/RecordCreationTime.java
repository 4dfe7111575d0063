/*
 * Queued command that stamps the profile's creation time with the current time in milliseconds,
 * but only when none is stored, so later session starts keep the first value.
 */
package com.obrorio.android.session;

import com.obrorio.android.util.TaskRunner;

import java.util.Date;

final class RecordCreationTime implements Runnable {
    private SessionTracker session;

    RecordCreationTime(SessionTracker sessionTracker) {
        session = sessionTracker;
    }

    @Override
    public final void run() {
        TaskRunner.getInstance().checkThread();
        if (session.profile.getCreationTime() == null) {
            session.profile.setCreationTime(new Date().getTime());
        }
    }
}
