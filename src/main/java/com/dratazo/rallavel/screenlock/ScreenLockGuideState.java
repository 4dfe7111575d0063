package com.dratazo.rallavel.screenlock;

/**
 * State of the lock-screen guide that GuideController keeps: whether the guide is finished and
 * whether a reward tip is on screen.
 */
public class ScreenLockGuideState {
    /**
     * One process-wide instance, created eagerly; its fields carry no synchronization.
     */
    private static final ScreenLockGuideState instance = new ScreenLockGuideState();

    private boolean guideFinished;
    private boolean rewardTipShown;

    public static ScreenLockGuideState getInstance() {
        return instance;
    }

    public void setGuideFinished(boolean finished) {
        guideFinished = finished;
    }

    /**
     * Paired with onRewardTipHidden; the flag holds only the last of the two calls.
     */
    public void onRewardTipShown() {
        rewardTipShown = true;
    }

    public void onRewardTipHidden() {
        rewardTipShown = false;
    }
}
