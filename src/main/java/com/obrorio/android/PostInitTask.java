package com.obrorio.android;

import com.obrorio.android.views.PendingViewManager;

/**
 * Last startup step. Hands the finished AppInitializer to device info and the offer repository,
 * sets the hub as the pending-view delegate, then flushes the task runner's queue.
 */
final class PostInitTask implements Runnable {
    private SdkCore sdk;

    PostInitTask(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        this.sdk.deviceInfo.setInitializer(this.sdk.initializer);
        this.sdk.offerRepository.setInitializer(this.sdk.initializer);
        PendingViewManager.getInstance().setDelegate(this.sdk.hub);
        SdkCore.getExecutor().flush();
    }
}
