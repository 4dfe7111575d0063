package com.obrorio.android.rewards;

/**
 * Completion callback of subordinate reward events: when such a flow completes, rewards are
 * disabled until an ack succeeds.
 */
final class SubordinateDisableTask implements Runnable {
    private RewardsManager manager;

    SubordinateDisableTask(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.disableRewards();
    }
}
