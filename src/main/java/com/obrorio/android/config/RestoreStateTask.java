/*
 * Restores each scope at startup from the Saver's ConfigStore into its priority slot, using an
 * empty object when the store has none. It then rebuilds the merged view.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.Scope;

import org.json.JSONObject;

final class RestoreStateTask implements Runnable {
    private ConfigManager owner;

    RestoreStateTask(ConfigManager configuration) {
        super();
        owner = configuration;
    }

    public final void run() {
        owner.initTask = null;
        ConfigManager.getHandler().assertThread();
        owner.logger.debug("restore state");
        boolean flag = false;
        Scope ascope[] = Scope.values();
        int i = ascope.length;
        for (int j = 0; j < i; j++) {
            Scope scope = ascope[j];
            int k = scope.getPriority();
            // A load that throws leaves this slot null.
            owner.scopes[k] = null;
            try {
                owner.scopes[k] = owner.saver.getStore().load(scope);
            } catch (Exception exception) {
                owner.logger.logError(exception);
                flag = true;
            }
            // The first failing load stops the loop; later scopes keep their previous objects.
            if (flag) {
                break;
            }
            if (owner.scopes[k] == null) {
                owner.scopes[k] = new JSONObject();
            }
        }

        // fall back to the default config when the saved state cannot be loaded
        if (flag) {
            owner.populateTask.run();
        } else {
            owner.regenerateConfig();
        }
    }
}
