package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.util.TaskRunner;

/**
 * Saves the SDK scope immediately, outside the flush schedule.
 */
final class ForceFlushTask implements Runnable {
    private ConfigManager.Saver saver;

    ForceFlushTask(ConfigManager.Saver saver) {
        super();
        this.saver = saver;
    }

    public final void run() {
        TaskRunner.getInstance().assertThread();
        saver.logger.debug("forceFlush");
        // Adds to the dirty set, so other scopes marked dirty are saved by this flush too.
        saver.dirtyScopes.add(Scope.SDK_CONFIG);
        saver.flushTask.run();
    }
}
