package com.obrorio.android.rewards;

/**
 * Queued by IssuedRewardsTask while no completion state exists; updateConfig replays it, handing
 * the parsed rewards to handleIssued.
 */
final class DeferredIssueTask implements Runnable {
    private IssuedRewardsTask parent;
    private Reward[] rewards;

    DeferredIssueTask(IssuedRewardsTask parent, Reward[] rewards) {
        this.parent = parent;
        this.rewards = rewards;
    }

    @Override
    public void run() {
        parent.parent.manager.handleIssued(rewards);
    }
}
