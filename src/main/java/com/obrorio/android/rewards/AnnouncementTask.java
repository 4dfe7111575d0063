package com.obrorio.android.rewards;

import java.util.HashMap;

/**
 * Handles one completion announcement on the runner. Until RewardsManager has a completion state,
 * the completions are wrapped in a DeferredAnnouncementTask and queued in deferredTasks, which
 * updateConfig replays once a state arrives; otherwise they go straight to handleAnnouncement.
 */
final class AnnouncementTask implements Runnable {
    final CompletedRewardEvent.Announcer announcer;
    private CompletedRewardEvent event;

    AnnouncementTask(CompletedRewardEvent.Announcer announcer, CompletedRewardEvent event) {
        this.announcer = announcer;
        this.event = event;
    }

    @Override
    public void run() {
        // getCompletions returns a copy, so the queued map is not shared with the event.
        HashMap completions = event.getCompletions();
        announcer.manager.log.debug("reward is available");
        announcer.manager.log.log("msg", event);

        if (announcer.manager.completionState == null) {
            announcer.manager.log.verbose("deferred");
            announcer.manager.deferredTasks.add(new DeferredAnnouncementTask(this, completions));
        } else {
            announcer.manager.handleAnnouncement(completions);
        }
    }
}
