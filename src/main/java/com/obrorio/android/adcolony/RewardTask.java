/*
 * Delivers one reward to the adapter's RewardListener unless the zone shown last sets
 * is_notify_rewards_delegate to false.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.util.IoUtils;

final class RewardTask implements Runnable {

    private RewardCallback listener;
    private String name;
    private int amount;

    RewardTask(RewardCallback source, String currencyName, int delta) {
        listener = source;
        name = currencyName;
        amount = delta;
    }

    @Override
    public final void run() {
        listener.task.manager.logger.trace("onReward name " + name + " amount " + amount);
        // Defaults to true, so a zone without the key notifies; currentZone is set by ShowTask
        // before the show.
        boolean notify = IoUtils.getBoolean(listener.task.manager.currentZone.node, "is_notify_rewards_delegate", true);
        if (notify) {
            listener.task.manager.rewardListener.onReward(name, amount);
        }
    }

}
