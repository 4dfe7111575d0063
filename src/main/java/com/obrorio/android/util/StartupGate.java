package com.obrorio.android.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Holds the rest of startup until the caller's UI thread is free again: whenReady runs the task
 * on the main thread after the current work there (the init call) has returned.
 */
public final class StartupGate {
    private final Handler handler;

    public StartupGate(Activity activity) {
        this.handler = new Handler(activity.getMainLooper());
    }

    public void whenReady(Runnable task) {
        // The post goes to the back of the main queue, so the task runs only after the current
        // message returns, even when called on the main thread.
        handler.post(task);
    }
}
