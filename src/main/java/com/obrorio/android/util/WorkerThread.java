package com.obrorio.android.util;

/**
 * A daemon thread for the SDK's blocking work (downloads, the heartbeat), so it never keeps the
 * process alive.
 */
public class WorkerThread extends Thread {
    public WorkerThread(Runnable task) {
        super(task, "obrorio-worker");
        // Daemon status must be set before start(), hence in the constructor.
        setDaemon(true);
    }
}
