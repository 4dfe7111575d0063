/*
 * A queued replay of activityStarted: when run, it passes the stored class to the manager's
 * current delegate.
 */
package com.obrorio.android.views;

final class PendingClassCall implements Runnable {

    private PendingViewManager pvManager;
    private Class activityClass;

    PendingClassCall(PendingViewManager manager, Class activityClass) {
        this.pvManager=manager;
        this.activityClass=activityClass;
    }

    @Override
    public final void run() {
        pvManager.delegate.activityStarted(activityClass);
    }
}
