package com.obrorio.android.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * Loads the device's id for the app (Settings.Secure.ANDROID_ID) off the UI thread and then runs
 * the given task on that worker thread.
 */
public final class AppIdProvider {
    private final Context context;
    /**
     * Volatile so the worker's write is visible to other threads. Stays null until the worker
     * thread has run.
     */
    private volatile String appId;

    public AppIdProvider(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void load(final Runnable onLoaded) {
        new WorkerThread(new Runnable() {
            @Override
            public void run() {
                appId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Runs on the worker thread, after appId is set.
                onLoaded.run();
            }
        }).start();
    }

    public String getAppId() {
        return appId;
    }
}
