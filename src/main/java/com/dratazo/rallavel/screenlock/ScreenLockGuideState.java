package com.dratazo.rallavel.screenlock;

/**
 * State of the lock-screen guide that the lock screen reads: whether the guide is finished and
 * whether a reward tip is on screen.
 */
public class ScreenLockGuideState {
    private static final ScreenLockGuideState instance = new ScreenLockGuideState();

    private boolean guideFinished;
    private boolean rewardTipShown;

    public static ScreenLockGuideState getInstance() {
        return instance;
    }

    public void setGuideFinished(boolean finished) {
        guideFinished = finished;
    }

    public boolean isGuideFinished() {
        return guideFinished;
    }

    public void onRewardTipShown() {
        rewardTipShown = true;
    }

    public void onRewardTipHidden() {
        rewardTipShown = false;
    }

    public boolean isRewardTipShown() {
        return rewardTipShown;
    }
}
