package com.obrorio.android.rewards;

/**
 * Delivers one reward to the manager's listener on the main looper. It locks the manager, the same
 * lock setListener takes, so the listener is read and called without a concurrent swap; with no
 * listener the reward is logged and dropped.
 */
final class RewardDeliveryTask implements Runnable {
    private RewardsManager manager;
    private Reward reward;

    RewardDeliveryTask(RewardsManager manager, Reward reward) {
        this.manager = manager;
        this.reward = reward;
    }

    @Override
    public void run() {
        synchronized (manager) {
            if (manager.listener == null) {
                manager.log.warn("reward is received, but no listener was provided, so it is lost! " + reward.getRewardId() + ":" + reward.getAmount());
            } else {
                manager.log.debug("deliver onReward to " + manager.listener + " " + reward.getRewardId() + ", " + reward.getAmount());
                manager.listener.onReward(reward.getRewardId(), reward.getAmount());
            }
        }
    }
}
