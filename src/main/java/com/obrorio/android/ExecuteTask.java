/*
 * Runnable that calls hub.execute with the stored name when it runs, not when it is constructed.
 */
package com.obrorio.android;

final class ExecuteTask implements Runnable {
    private String name;
    private Hub.Ref ref;

    ExecuteTask(Hub.Ref ref, String name) {
        this.ref = ref;
        this.name = name;
    }

    @Override
    public final void run() {
        this.ref.hub.execute(this.name);
    }
}
