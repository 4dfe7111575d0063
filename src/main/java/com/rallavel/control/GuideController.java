/*
 * Drives a screen-lock tutorial laid over a host FrameLayout. show restores the saved position
 * from GuideStore and builds three stacked views. applyStep makes the right view visible for the
 * current step, and advance moves one step on and persists it. Steps 2, 4 and 6 show a reward tip:
 * the reward view's button calls onClick to advance, and each of those steps asks GuideStore to
 * load a reward that returns through onStep. Advance and applyStep do nothing while the overlay is
 * null, so show must run first.
 */
package com.rallavel.control;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.screenlock.ScreenLockGuideState;
import com.rallavel.view.GuideRewardView;
import com.rallavel.view.GuideSlideLeftRightView;
import com.rallavel.view.GuideSlideUpDownView;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.TaskRewards;

public class GuideController implements View.OnClickListener, GuideStore.StepCallback {
    /**
     * Maps a stored index (0..5) to the step number used by applyStep's switch. An index outside
     * the array maps to 0, which ends the guide.
     */
    public static final int steps[] = new int[] {
            1, 2, 3, 4, 5, 6};
    
    private FrameLayout overlay;
    private GuideSlideLeftRightView slideLeftRightView;
    private GuideSlideUpDownView slideUpDownView;
    private GuideRewardView rewardView;
    
    private TaskRewards config;

    private Context context;
    /**
     * An index into steps, not the step number itself; getStep converts it.
     */
    private int step;
    /**
     * True while a guide step is on screen; only the default case of applyStep clears it.
     */
    private boolean active;

    /**
     * Any overlay from an earlier call is removed first. Views are built only when the stored
     * status exists and is unfinished and the saved index is still inside steps; the caller then
     * needs applyStep to show that step. A saved index past the end instead requests any
     * screen-lock step records that are still zero.
     */
    public void show(Context context, FrameLayout frame) {
        this.context = context;
        step = GuideStore.getInstance().getScreenLockSlide(context);
        removeViews();
        config = GuideStore.getInstance().getScreenGuideStatus(context);
        if (config != null && !config.finished) {
            if (step < steps.length) {
                addViews(context, frame);
            } else {
                initDefaults(context);
            }
        }
    }
    
    /**
     * Types 1, 2 and 3 are each loaded, with no callback, only when the matching field of the
     * stored record is 0. A missing record counts as all zeros, so all three are requested.
     */
    private void initDefaults(Context context) {
        GuideStore.ScreenLockStep stepCfg = GuideStore.getInstance().getScreenLockStep(context);
        if (stepCfg == null) {
            stepCfg = new GuideStore.ScreenLockStep();
        }
        if (stepCfg.stepRight == 0) {
            GuideStore.getInstance().loadScreenLockStep(context, 1, null);
        }
        if (stepCfg.stepLeft == 0) {
            GuideStore.getInstance().loadScreenLockStep(context, 2, null);
        }
        if (stepCfg.stepUpdown == 0) {
            GuideStore.getInstance().loadScreenLockStep(context, 3, null);
        }
    }
    
    private void addViews(Context context, FrameLayout frame) {
        overlay = new FrameLayout(context);
        slideLeftRightView = new GuideSlideLeftRightView(context);
        slideUpDownView = new GuideSlideUpDownView(context);
        rewardView = new GuideRewardView(context);
        rewardView.setGuideButtonListener(this);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        
        // The first child added is the bottom layer, so slideUpDownView is drawn above rewardView
        // and slideLeftRightView.
        ThreadUtil.setBackground(overlay, context.getResources().getDrawable(R.color.guide_bg_color));
        overlay.addView(slideLeftRightView, params);
        overlay.addView(rewardView, params);
        overlay.addView(slideUpDownView, params);
        frame.addView(overlay, params);
    }
    
    /**
     * Moves the index one forward and applies it. For example, from index 5 (step 6) the index
     * becomes 6, getStep maps it to 0, the default case removes the views, and
     * setGuideFinished(true) is recorded.
     */
    public boolean advance() {
        boolean hasMore = false;
        if (overlay != null) {
            int nextStep = this.step + 1;
            if ((nextStep >= 0 && nextStep < steps.length) || overlay != null){
                this.step = nextStep;
                hasMore = applyStep();

                ScreenLockGuideState.getInstance().setGuideFinished(!hasMore);
            }
        }
        return hasMore;
    }

    /**
     * Each case sets the visibility of all three views and updates the reward-tip state. The index
     * is saved after the switch, so even the final out-of-range index is persisted, and a later
     * show then skips building views.
     */
    public boolean applyStep() {
        boolean hasMore = false;
        if (overlay != null) {
            int s;
            if (step >= 0 && step < steps.length) {
                s = steps[step];
            } else {
                s = 0;
            }

            // Set before the switch so each shown step reports true; only the default case resets
            // it.
            active = true;
            switch (s) {
                case 1:
                    slideLeftRightView.setVisibility(View.VISIBLE);
                    slideLeftRightView.showRightGuide();

                    rewardView.setVisibility(View.GONE);
                    slideUpDownView.setVisibility(View.GONE);

                    ScreenLockGuideState.getInstance().onRewardTipHidden();
                    break;

                case 2:
                    // slide left
                    slideLeftRightView.stopAnimations();
                    slideLeftRightView.setVisibility(View.GONE);

                    rewardView.setVisibility(View.VISIBLE);
                    // Step 2 shows the reward for type 1 and loads it with this as callback, so
                    // onStep can fill in the amount.
                    rewardView.showSlideLeftTip(config.getRewardForStep(1));

                    slideUpDownView.setVisibility(View.GONE);

                    ScreenLockGuideState.getInstance().onRewardTipShown();

                    GuideStore.getInstance().loadScreenLockStep(context, 1, this);
                    break;

                case 3:
                    // slide left right intro
                    slideLeftRightView.setVisibility(View.VISIBLE);
                    slideLeftRightView.showLeftGuide();

                    rewardView.setVisibility(View.GONE);
                    slideUpDownView.setVisibility(View.GONE);

                    ScreenLockGuideState.getInstance().onRewardTipHidden();
                    break;

                case 4:
                    // slide up down
                    slideLeftRightView.stopAnimations();
                    slideLeftRightView.setVisibility(View.GONE);

                    rewardView.setVisibility(View.VISIBLE);
                    // Step 4 shows and loads the reward for type 2, which matches the type onStep
                    // expects for this step.
                    rewardView.showSlideUpDownTip(config.getRewardForStep(2));

                    slideUpDownView.setVisibility(View.GONE);

                    ScreenLockGuideState.getInstance().onRewardTipShown();

                    GuideStore.getInstance().loadScreenLockStep(context, 2, this);
                    break;

                case 5:
                    slideLeftRightView.stopAnimations();
                    slideLeftRightView.setVisibility(View.GONE);

                    rewardView.setVisibility(View.GONE);

                    slideUpDownView.setVisibility(View.VISIBLE);
                    slideUpDownView.startAnimation();

                    ScreenLockGuideState.getInstance().onRewardTipHidden();
                    break;

                case 6:
                    slideLeftRightView.stopAnimations();
                    slideLeftRightView.setVisibility(View.GONE);

                    rewardView.setVisibility(View.VISIBLE);
                    // Step 6 reuses the type-1 reward, the same as step 2.
                    rewardView.showTryItNowTip(config.getRewardForStep(1));

                    slideUpDownView.setVisibility(View.GONE);
                    slideUpDownView.stopAnimation();

                    ScreenLockGuideState.getInstance().onRewardTipShown();

                    GuideStore.getInstance().loadScreenLockStep(context, 1, this);
                    break;

                default:
                    removeViews();
                    active = false;

                    ScreenLockGuideState.getInstance().onRewardTipHidden();
                    break;
            }

            GuideStore.getInstance().saveScreenLockSlide(context, step);
            hasMore = active;
        }
        return hasMore;
    }

    /**
     * The views are nulled along with the overlay, and onStep checks rewardView, so a reward that
     * arrives after teardown is dropped. The overlay is hidden and emptied but stays attached to
     * the host frame.
     */
    private void removeViews() {
        if (overlay != null) {
            slideLeftRightView.stopAnimations();
            slideUpDownView.stopAnimation();

            rewardView = null;
            slideLeftRightView = null;
            slideUpDownView = null;

            overlay.setVisibility(View.GONE);
            overlay.removeAllViews();
            overlay = null;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the step number (1..6) for the current index, or 0 when the index is out of range.
     */
    public int getStep() {
        return step >= 0 && step < steps.length ? steps[step] : 0;
    }

    @Override
    public void onClick(View v) {
        // Only the reward-tip steps 2, 4 and 6 advance on a button click; clicks during other
        // steps are ignored.
        if (getStep() == 2) {
            advance();
        } else if (getStep() == 4) {
            advance();
        } else if (getStep() == 6) {
            advance();
        }
    }

    @Override
    public void onStep(int type, int gold) {
        // The loaded type is compared with the type the current step loads (1 for steps 2 and 6,
        // 2 for step 4), so a result for a different step, or one arriving after teardown, is
        // ignored.
        if (type == (getStep() == 4 ? 2 : getStep() == 2 || getStep() == 6 ? 1 : 0) && rewardView != null) {
            rewardView.showReward(gold);
        }
    }
}
