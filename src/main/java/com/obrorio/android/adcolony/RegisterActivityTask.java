package com.obrorio.android.adcolony;

import com.obrorio.android.views.PendingViewManager;

/**
 * Reports AdActivity as started through the pending view manager before each show attempt.
 */
final class RegisterActivityTask implements Runnable {

    RegisterActivityTask(AdColonyAdapter manager) {
    }

    @Override
    public final void run() {
        PendingViewManager.getInstance().activityStarted(AdActivity.class);
    }

}
