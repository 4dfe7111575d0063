/*
 * Loops a hint in which a hand image slides up past an arrow, disappears, slides down past it, and
 * disappears again. onLayout records the hand's top and the bounds above and below the arrow.
 * startAnimation builds the 3 s animator on its first call and, on later calls, resets the hand
 * and restarts the same animator. stopAnimation cancels it.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.rallavel.fun.free.R;

public class GuideSlideUpDownView extends RelativeLayout {

    private ImageView arrowImage;
    private ImageView handImage;

    private int upperBound;

    private int lowerBound;

    private int handStartY;

    private ValueAnimator animator;

    public GuideSlideUpDownView(Context context) {
        this(context, null);
    }

    public GuideSlideUpDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideSlideUpDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.view_guide_slide_up_down, this);
        arrowImage = (ImageView) findViewById(R.id.guide_up_down);
        handImage = (ImageView) findViewById(R.id.guide_hand);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        handStartY = handImage.getTop();
        // Each bound lies one hand height beyond the arrow, e.g. an arrow from 200 to 400 with an
        // 80 px hand gives an upper bound of 120 and a lower bound of 480.
        lowerBound = arrowImage.getBottom() + handImage.getHeight();
        upperBound = arrowImage.getTop() - handImage.getHeight();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void startAnimation() {

        if (animator != null) {
            animator.cancel();
            // A cancel can leave the hand hidden or moved partway through a cycle, so both alpha
            // and offset are restored before restarting.
            handImage.setAlpha(1);
            handImage.setTranslationY(0);
        } else {

            // The range -1 to 1 splits into four 750 ms quarters: slide up, hidden, slide down,
            // hidden.
            animator = ValueAnimator.ofFloat(-1f, 1f);
            animator.setDuration(3000L);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(Integer.MAX_VALUE);

            // The hand slides up, hides, slides down, then hides again.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value <= -0.5f) {
                        // With handStartY 300 and upperBound 120, value -0.75 gives 0.25 * -180 *
                        // 2 = -90, and -0.5 gives -180, placing the hand's top at 120.
                        float y = (value + 1) * (upperBound - handStartY) * 2;
                        handImage.setTranslationY(y);
                        handImage.setAlpha(1f);
                    } else if (value <= 0) {
                        handImage.setAlpha(0);
                    } else if (value < 0.5) {
                        // With lowerBound 480, value 0.25 gives 0.25 * 180 * 2 = 90; the strict
                        // comparison hides the hand at exactly 0.5.
                        float y = value * (lowerBound - handStartY) * 2;
                        handImage.setTranslationY(y);
                        handImage.setAlpha(1f);
                    } else {
                        handImage.setAlpha(0);
                    }
                }
            });
        }
        animator.start();
    }
}
