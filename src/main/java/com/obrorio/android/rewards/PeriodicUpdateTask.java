package com.obrorio.android.rewards;

/**
 * The 5-second recheck of whether rewards are available.
 */
final class PeriodicUpdateTask implements Runnable {
    private final RewardsManager manager;

    PeriodicUpdateTask(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // This performs a single recheck and schedules nothing by itself.
        manager.updateHasRewards();
    }
}
