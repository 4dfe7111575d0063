package com.obrorio.android.rewards;

import com.obrorio.android.util.TaskRunner;

/**
 * Flow callback that runs the event's completion callback, if one was set, after TaskRunner's
 * thread check; the field is read at run time, so a later setCompletionCallback takes effect.
 */
final class CompletionCallback implements Runnable {
    private RewardEvent event;

    CompletionCallback(RewardEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        if (event.completionCallback != null) {
            TaskRunner.instance().checkThread();
            event.completionCallback.run();
        }
    }

}
