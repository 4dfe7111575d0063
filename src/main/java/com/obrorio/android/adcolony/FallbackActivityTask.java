package com.obrorio.android.adcolony;

import com.obrorio.android.views.PendingViewManager;

/**
 * Shows a new placeholder AdActivity as the pending event when the ad path did not complete.
 */
final class FallbackActivityTask implements Runnable {

    private FallbackTask target;

    FallbackActivityTask(FallbackTask task) {
        target = task;
    }

    @Override
    public final void run() {
        PendingViewManager.getInstance().attachActivity(new AdActivity(target.manager));
    }

}
