package com.obrorio.android.rewards;

/**
 * Tells the app's listener, on the main thread, that rewards became available.
 */
final class RewardsChangedTask implements Runnable {
    private final RewardsManager manager;

    RewardsChangedTask(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The null check and the call both happen under the manager's lock, so they see the same
        // listener as long as writers hold that lock too.
        synchronized (manager) {
            if (manager.listener != null) {
                manager.listener.onRewardsChanged();
            }
        }
    }
}
