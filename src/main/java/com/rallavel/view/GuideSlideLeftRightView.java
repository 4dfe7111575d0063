/*
 * Shows a looping swipe hint in which a hand image slides toward a left or right label and then
 * fades out. onLayout captures each hand's start x and target x. showLeftGuide and showRightGuide
 * swap the message image, show only one side's text, arrow and hand, and start that side's
 * animator while cancelling the other one. Each animator is created on first use and reused after
 * that, and it repeats until stopAnimations cancels it. The targets come from layout, so the slide
 * distance is meaningful only after a layout pass.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.rallavel.fun.free.R;
import com.dratazo.common.util.Logger;

public class GuideSlideLeftRightView extends RelativeLayout {

    private ImageView messageImage;
    private ImageView scrollButton;

    private TextView leftText;

    private TextView rightText;

    private ImageView leftArrow;

    private ImageView leftHand;

    private ImageView rightArrow;

    private ImageView rightHand;

    /**
     * Each listener reads the start and end fields on every frame, so a later layout pass changes
     * the path of an animation that is already running.
     */
    private ValueAnimator rightHandAnimator;

    private ValueAnimator leftHandAnimator;

    /**
     * Start and end x values in the parent's pixel coordinates, refreshed on every layout pass.
     */
    private int rightHandStartX;

    private int rightHandEndX;

    private int leftHandStartX;

    private int leftHandEndX;

    public GuideSlideLeftRightView(Context context) {
        this(context, null);
    }

    public GuideSlideLeftRightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideSlideLeftRightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.view_guide_slide_left_right, this);
        messageImage = (ImageView) findViewById(R.id.guide_message);
        scrollButton = (ImageView) findViewById(R.id.guide_scroll_btn);

        leftText = (TextView) findViewById(R.id.guide_left);
        rightText = (TextView) findViewById(R.id.guide_right);

        leftArrow = (ImageView) findViewById(R.id.guide_arrow_left);
        rightArrow = (ImageView) findViewById(R.id.guide_arrow_right);

        leftHand = (ImageView) findViewById(R.id.guide_hand_left);
        rightHand = (ImageView) findViewById(R.id.guide_hand_right);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Each hand slides from its laid-out position towards the middle of its label.
        leftHandStartX = leftHand.getLeft();
        // Subtracts a hand width so that the hand's right edge, rather than its left edge, reaches
        // the label centre when both hands are the same width, e.g. a label spanning 100 to 300
        // with 40 px hands gives 160.
        leftHandEndX = (leftText.getLeft() + leftText.getRight()) / 2 - rightHand.getWidth();

        rightHandStartX = rightHand.getLeft();
        // The right hand's left edge stops at the label centre, e.g. 250 for a label spanning 200
        // to 300.
        rightHandEndX = (rightText.getLeft() + rightText.getRight()) / 2;
        Logger.log("onlayout", String.format(" lsx = %s, lex = %s, rsx = %s, rex = %s ", leftHandStartX, leftHandEndX,
                rightHandStartX, rightHandEndX));

    }

    public void showRightGuide() {
        messageImage.setImageDrawable(getResources().getDrawable(R.mipmap.lock_guide_text_r));
        // INVISIBLE rather than GONE keeps the hidden side in the layout, so the positions
        // captured in onLayout do not shift.
        setGuideVisibility(INVISIBLE, VISIBLE);
        startRightHandAnimation();
    }

    public void showLeftGuide() {
        messageImage.setImageDrawable(getResources().getDrawable(R.mipmap.lock_guide_text_l));
        setGuideVisibility(VISIBLE, INVISIBLE);
        startLeftHandAnimation();
    }

    /**
     * Cancelling leaves the hand at its current offset and alpha; the next start resets the
     * offset.
     */
    public void stopAnimations() {
        if (leftHandAnimator != null) {
            leftHandAnimator.cancel();
        }
        if (rightHandAnimator != null) {
            rightHandAnimator.cancel();
        }
    }

    private void setGuideVisibility(int leftVisibility, int rightVisibility) {
        leftText.setVisibility(leftVisibility);
        leftArrow.setVisibility(leftVisibility);
        leftHand.setVisibility(leftVisibility);

        rightText.setVisibility(rightVisibility);
        rightArrow.setVisibility(rightVisibility);
        rightHand.setVisibility(rightVisibility);
    }

    private void startLeftHandAnimation() {
        // Only one side animates at a time.
        if (rightHandAnimator != null) {
            rightHandAnimator.cancel();
        }
        if (leftHandAnimator != null) {
            leftHandAnimator.cancel();
            // Returns the hand to its laid-out spot; alpha is not reset here, but the first frame
            // (value 0) sets it to 1.
            leftHand.setTranslationX(0);
        } else {
            leftHandAnimator = ValueAnimator.ofFloat(0f, 1f);
            leftHandAnimator.setDuration(1500L);
            leftHandAnimator.setRepeatMode(ValueAnimator.RESTART);
            // Each cycle lasts 1.5 s and repeats practically without end until cancelled.
            leftHandAnimator.setRepeatCount(Integer.MAX_VALUE);

            // First half slides the hand, second half fades it out.
            leftHandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value <= 0.5f) {
                        // With start 20 and end 160, value 0.25 gives 140 * 0.25 * 2 = 70 px, and
                        // value 0.5 gives the full 140 px.
                        float x = (leftHandEndX - leftHandStartX) * value * 2;
                        leftHand.setTranslationX(x);
                        leftHand.setAlpha(1f);
                    } else {
                        // The fade runs from 1 at value 0.5 through 0.5 at value 0.75 down to 0 at
                        // value 1, so the hand is invisible just before the cycle restarts.
                        leftHand.setAlpha((1 - value) * 2);
                    }
                    Logger.log("leftHand", "value = " + value);
                }
            });
        }
        leftHandAnimator.start();
    }

    private void startRightHandAnimation() {
        if (leftHandAnimator != null) {
            leftHandAnimator.cancel();
        }
        if (rightHandAnimator != null) {
            rightHandAnimator.cancel();
            // Same reset as the left side before the existing animator is restarted.
            rightHand.setTranslationX(0);
        } else {
            rightHandAnimator = ValueAnimator.ofFloat(0f, 1f);
            rightHandAnimator.setDuration(1500L);
            rightHandAnimator.setRepeatMode(ValueAnimator.RESTART);
            rightHandAnimator.setRepeatCount(Integer.MAX_VALUE);

            // First half slides the hand, second half fades it out.
            rightHandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value <= 0.5f) {
                        // A target left of the start gives a negative offset, e.g. start 300 and
                        // end 250 moves the hand 50 px to the left by value 0.5.
                        float x = (rightHandEndX - rightHandStartX) * value * 2;
                        rightHand.setTranslationX(x);
                        rightHand.setAlpha(1f);
                    } else {
                        rightHand.setAlpha((1 - value) * 2);
                    }
                    Logger.log("leftHand", "value = " + value);
                }
            });

        }
        rightHandAnimator.start();
    }
}
