package com.obrorio.android.adcolony;

import com.obrorio.android.views.PendingViewManager;

/**
 * Reports a placeholder AdActivity as destroyed, so the flow moves on, when the ad path did not
 * complete.
 */
final class FallbackActivityTask implements Runnable {

    private FallbackTask target;

    FallbackActivityTask(FallbackTask task) {
        target = task;
    }

    @Override
    public final void run() {
        PendingViewManager.getInstance().activityDestroyed(new AdActivity(target.manager));
    }

}
