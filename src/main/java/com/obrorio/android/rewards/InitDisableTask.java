package com.obrorio.android.rewards;

/**
 * Completion callback of the main rewards event: when its flow completes, rewards are disabled
 * until an ack succeeds.
 */
final class InitDisableTask implements Runnable {
    private RewardsManager manager;

    InitDisableTask(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.disableRewards();
    }
}
