/*
 * Receives a granted SDK reward and posts a RewardTask to TaskRunner with the currency name and
 * amount.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.util.TaskRunner;

class RewardCallback {
    final ConfigureTask task;

    RewardCallback(ConfigureTask task) {
        this.task = task;
    }

    public void notifyReward(final String name, final int amount) {
        TaskRunner.getInstance().post(new RewardTask(this, name, amount));
    }
}
