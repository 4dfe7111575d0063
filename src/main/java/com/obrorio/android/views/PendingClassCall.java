package com.obrorio.android.views;

final class PendingClassCall implements Runnable {

    private PendingViewManager pvManager;
    private Class c;

    PendingClassCall(PendingViewManager manager, Class c) {
        this.pvManager=manager;
        this.c=c;
    }

    @Override
    public final void run() {
        pvManager.delegate.activityStarted(c);
    }
}
