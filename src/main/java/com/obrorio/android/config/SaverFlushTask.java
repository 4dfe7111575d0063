/*
 * Writes each dirty scope's current JSON through the Saver's ConfigStore and records the flush
 * time, from which the next scheduleFlush measures its 30-second delay. It runs delayed from
 * scheduleFlush, or at once from ForceFlushTask.
 */
package com.obrorio.android.config;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.util.TaskRunner;

final class SaverFlushTask implements Runnable {
    private ConfigManager.Saver saver;

    SaverFlushTask(ConfigManager.Saver saver) {
        super();
        this.saver = saver;
    }

    public final void run() {
        TaskRunner.getInstance().assertThread();
        saver.logger.debug("flush!");
        // Dirty scopes are never cleared here, so each flush rewrites every scope marked since
        // startup.
        Iterator iterator = saver.dirtyScopes.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Scope scope = (Scope) iterator.next();
            try {
                saver.logger.log("scope", scope);
                saver.store.save(scope, saver.provider.getScope(scope));
            } catch (IOException ioexception) {
                // A failed save is logged, and the loop goes on with the remaining scopes.
                saver.logger.logError(ioexception);
            }
        } while (true);
        saver.lastFlushTime = Long.valueOf((new Date()).getTime());
    }
}
