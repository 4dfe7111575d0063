package com.obrorio.android;

/**
 * Runs on the task runner after initApp has assigned hyprmx.
 */
final class HyprStartTask  implements Runnable {
    private SdkCore sdk;

    HyprStartTask(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        if(this.sdk.flowFactory != null) {
            this.sdk.flowFactory.setHyprmxListener(this.sdk.hyprmx);
        }

        // Uses the config holder that is current when the task runs, which may already be
        // refreshed.
        this.sdk.hyprmx.setConfig(this.sdk.configHolder.getHyprMxConfigs(this.sdk.flowFactory));
    }
}
