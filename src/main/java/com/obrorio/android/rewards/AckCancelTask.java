package com.obrorio.android.rewards;

/**
 * Clears the manager's pending ack request, detaching its handler first when an ack callback was
 * set, so doFireAck can start a new one.
 */
final class AckCancelTask implements Runnable {
    private RewardsManager manager;

    AckCancelTask(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.ackRequest != null) {
            if (manager.ackCallback != null) {
                manager.ackRequest.clearHandler();
            }
            manager.ackRequest = null;
        }
    }
}
