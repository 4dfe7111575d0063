package com.obrorio.android.rewards;

import java.util.HashMap;

/**
 * Queued by AnnouncementTask while no completion state exists; when updateConfig replays it, it
 * passes the saved completions to handleAnnouncement.
 */
final class DeferredAnnouncementTask implements Runnable {
    private AnnouncementTask parent;
    private HashMap completions;

    DeferredAnnouncementTask(AnnouncementTask parent, HashMap completions) {
        this.parent = parent;
        this.completions = completions;
    }

    @Override
    public void run() {
        parent.announcer.manager.handleAnnouncement(completions);
    }
}
