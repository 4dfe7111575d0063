/*
 * Applies queued edits of the merged view to the SDK scope on the task runner thread, then tells
 * ConfigManager listeners about the resulting change. It takes pendingChanges under the owner's
 * lock and clears it, so edits queued meanwhile wait for the next run.
 */
package com.obrorio.android.config;

import java.util.Iterator;

import com.obrorio.android.config.ConfigManager.Scope;

import org.json.JSONException;
import org.json.JSONObject;

final class PartialUpdateTask implements Runnable {
    private ConfigManager owner;

    PartialUpdateTask(ConfigManager configuration) {
        super();
        owner = configuration;
    }

    public final void run() {
        ConfigManager.getHandler().assertThread();
        // initialization still pending: run it first, then retry this update
        if (owner.initTask != null) {
            // Cancelling stops the posted init task from running a second time.
            ConfigManager.getHandler().cancel(owner.initTask);
            owner.initTask.run();
            owner.initTask = null;
            // Requeues itself, so the edits are applied on a later run after init has filled the
            // scopes.
            ConfigManager.getHandler().cancel(owner.partialTask);
            ConfigManager.getHandler().execute(owner.partialTask);
        } else {
            JSONObject theChange = null;
            JSONObject jsonobject = null;
            owner.logger.info("partial update");
            synchronized (owner) {
                jsonobject = owner.pendingChanges;
                owner.pendingChanges = null;
            }
            if (jsonobject != null) {
                owner.logger.log("syncPartialChanges", jsonobject);
                try {
                    // Ensures the SDK slot is non-null before mergeDelta, which is given the
                    // merged JSON, all scopes and the SDK index.
                    if (owner.scopes[Scope.SDK_CONFIG.getPriority()] == null) {
                        owner.scopes[Scope.SDK_CONFIG.getPriority()] = new JSONObject();
                    }
                    theChange = JsonDataStore.mergeDelta(owner.merged, owner.scopes, Scope.SDK_CONFIG.getPriority(), jsonobject, owner.logger);
                    owner.saver.scheduleFlush(Scope.SDK_CONFIG);
                } catch (JSONException jsonexception) {
                    owner.logger.logError(jsonexception);
                    // After a failed delta there is no view rebuild or notice, and the taken edits
                    // are not requeued.
                    return;
                }
                owner.logger.log("theChange", theChange);
            } else {
                owner.logger.info("nothing to do");
            }
            // A null change, as when nothing was pending, leaves the view as it is.
            if (theChange != null) {
                owner.refreshView();
                for (Iterator iterator = owner.listeners.iterator(); iterator.hasNext(); ) {
                    ConfigManager.ConfigListener configurationlistener = (ConfigManager.ConfigListener) iterator.next();
                    configurationlistener.onConfigChanged(owner.mergedConfig, theChange, jsonobject);
                }

            }
        }
    }
}
