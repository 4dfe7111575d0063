/*
 * Bridges activity-monitor callbacks to the tracker by posting tasks to the task runner: coming to
 * the foreground posts a session start, and going to the background posts a session end.
 */
package com.obrorio.android.session;

import com.obrorio.android.util.ActivityMonitor;
import com.obrorio.android.util.TaskRunner;

final class LifecycleListener implements ActivityMonitor.Listener {
    final SessionTracker session;

    LifecycleListener(SessionTracker sessionTracker) {
        session = sessionTracker;
    }

    @Override
    public final void onForeground() {
        TaskRunner.getInstance().post(new StartSessionTask(this));
    }

    @Override
    public final void onBackground() {
        TaskRunner.getInstance().post(new PauseSessionTask(this));
    }
}
