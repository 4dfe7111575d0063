/*
 * Runs once on the main-looper handler after the first non-empty setConfig. It sets the custom id
 * if there is one, then configures the SDK with the default zone's settings and all distinct zone
 * ids. After that it registers the availability and reward listeners.
 */
package com.obrorio.android.adcolony;

final class ConfigureTask implements Runnable {

    final AdColonyAdapter manager;

    private String[] zoneIds;

    ConfigureTask(AdColonyAdapter target, String[] ids) {
        manager = target;
        zoneIds = ids;
    }

    @Override
    public final void run() {
        if (manager.customId != null) {
            manager.bridge.setCustomId(manager.customId);
        }
        // defaultZone is set before this task is posted because zoneConfigs was non-empty, so the
        // null check is not needed here.
        manager.bridge.configure(manager.activity,
                manager.defaultZone.node.getString("client_options", "version:2.1,store:google"),
                manager.defaultZone.node.getString("app_id", ""),
                zoneIds);
        // Both listeners keep this task, which gives their tasks a path to the adapter through
        // task.manager.
        manager.bridge.addAvailabilityListener(new AvailabilityListener(this));
        manager.bridge.addV4vcListener(new RewardCallback(this));
    }

}
