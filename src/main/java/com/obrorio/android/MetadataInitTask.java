/*
 * Second startup step, run by AppIdProvider after loading. Builds the AppInitializer from the
 * activity, the loaded app id, the startup gate and the SDK version, then runs the chain's
 * onReady.
 */
package com.obrorio.android;

import com.obrorio.android.util.AppInitializer;

final class MetadataInitTask implements Runnable {
    private ConfigLoadTask task;

    MetadataInitTask(ConfigLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.sdk.initializer = new AppInitializer(task.sdk.activity, task.appIdProvider.getAppId(), task.startupGate, SdkCore.getVersion());
        task.onReady.run();
    }
}
