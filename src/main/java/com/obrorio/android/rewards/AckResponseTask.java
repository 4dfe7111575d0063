package com.obrorio.android.rewards;

/**
 * Applies the ack reply on the runner: only the exact text "1" re-enables rewards and recomputes
 * availability, notifying events only if it changes; any other reply is logged and rewardsEnabled
 * is left unchanged.
 */
final class AckResponseTask implements Runnable {
    private AckCallback callback;
    private String response;

    AckResponseTask(AckCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.manager.log.debug("on ack reply");
        callback.manager.log.log("response", response);
        if (response.equals("1")) {
            callback.manager.rewardsEnabled = true;
            callback.manager.syncAvailability(false);
        } else {
            callback.manager.log.warn("unexpected response from the server, leave rewards disabled: " + response);
        }
    }
}
