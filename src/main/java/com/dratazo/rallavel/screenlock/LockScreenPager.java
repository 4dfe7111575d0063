/*
 * A vertically stacked pager for lock screen pages, where the highest-index child lies on top and
 * a page is revealed by sliding the children above it up to a translationY of minus the view
 * height. Touches are claimed in onInterceptTouchEvent once a vertical move passes the touch slop,
 * then fed to onTouchEvent, which drags pages through dragBy while the finger moves. On release,
 * the fling velocity picks showPreviousPage, showNextPage or snapToNearest, and each of these runs
 * animateTranslation. updatePageImages keeps offer images loaded only near the current page, and
 * the settle listener runs after an animation ends.
 */
package com.dratazo.rallavel.screenlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.Offer;

/**
 * 锁屏页面容器，上下滑动切换页面
 */
public class LockScreenPager extends FrameLayout {

    /**
     * Notified from animateTranslation when a slide ends normally; a cancelled slide does not
     * notify it.
     */
    private OnSettleListener settleListener;

    /**
     * Non-zero once an intercepted move has passed the touch slop, and reset to 0 on up or cancel.
     */
    private int dragging = 0;
    /**
     * Shared by onInterceptTouchEvent and onTouchEvent, so the first drag step after interception
     * also covers the distance moved before it.
     */
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    private com.nineoldandroids.animation.ValueAnimator animator;
    private int touchSlop;

    public LockScreenPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    public LockScreenPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockScreenPager(Context context) {
        this(context, null);
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Any running slide is cancelled first, and the new slide starts from the current offset, so
     * at most one page animates at a time. The animated fraction goes from 0 to 1 over 250 ms and
     * is scaled by distance, so distance is relative to startY.
     */
    private void animateTranslation(final View view, final float distance) {
        cancelAnimator();

        final float startY = view.getTranslationY();
        animator = com.nineoldandroids.animation.ValueAnimator.ofFloat(new float[]{0, 1});
        animator.setDuration(250);
        animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                view.setTranslationY(startY + v * distance);
            }
        });

        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                animator = null;
                if (settleListener != null) {
                    settleListener.onSettled();
                }
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                // Clearing the field here lets cancelAnimator tell that no slide is pending, and
                // the listener is skipped because the page did not settle.
                animator = null;
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Pages more than half hidden finish sliding up, and pages less than half hidden slide back
     * down. With a height of 1000, a page at -600 moves by -400 to -1000, and a page at -300 moves
     * by +300 to 0. Upward pages are checked first, from the top of the stack; child 0 is never
     * moved up.
     */
    public void snapToNearest() {
        // from top to bottom
        for (int i = getChildCount() - 1; i > 0; --i) {
            View view = getChildAt(i);
            if (view.getTranslationY() > -getHeight() && view.getTranslationY() < -getHeight() / 2) {
                updatePageImages(i);
                float destY = -getHeight() - view.getTranslationY();
                animateTranslation(view, destY);
                return;
            }
        }
        // from bottom to top
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view.getTranslationY() < 0 && view.getTranslationY() >= -getHeight() / 2) {
                updatePageImages(i);
                float destY = -view.getTranslationY();
                animateTranslation(view, destY);
                return;
            }
        }
    }

    /**
     * Slides the topmost child that is not fully hidden, skipping child 0, all the way up. If
     * every upper child is already hidden, nothing happens.
     */
    public void showNextPage() {
        for (int i = getChildCount() - 1; i > 0; --i) {
            View view = getChildAt(i);
            if (view.getTranslationY() > -getHeight()) {
                updatePageImages(i);
                float destY = -getHeight() - view.getTranslationY();
                animateTranslation(view, destY);
                break;
            }
        }
    }

    /**
     * Brings back the lowest-index child that is still shifted up, which is the page most recently
     * slid away.
     */
    public void showPreviousPage() {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view.getTranslationY() < 0) {
                updatePageImages(i);
                float destY = -view.getTranslationY();
                animateTranslation(view, destY);
                break;
            }
        }
    }

    /**
     * A positive delta moves the finger down and returns hidden pages, with the lowest index
     * first; a negative delta pushes pages up, with the top of the stack first. Movement that
     * would pass 0 or -height clamps that child and carries the rest to the next one, so one fast
     * move can cross several pages.
     */
    public void dragBy(float delta) {
        if (delta > 0) {
            // from bottom to top
            for (int i = 0; i < getChildCount(); ++i) {
                View view = getChildAt(i);
                if (view.getTranslationY() + delta <= 0) {
                    view.setTranslationY(view.getTranslationY() + delta);
                    updatePageImages(i);
                    return;
                } else {
                    // Read before the reset to 0, so only the excess carries on to the next child.
                    delta += view.getTranslationY();
                    view.setTranslationY(0);
                }
            }
        } else {
            // from top to bottom
            for (int i = getChildCount() - 1; i > 0; --i) {
                View view = getChildAt(i);
                // Stopping 5 px short of -height sends near-complete moves to the clamp branch.
                // With a height of 1000, a page at -100 and a delta of -950 reach -1050, so the
                // page is set to -1000 and the remaining -50 carries on.
                if (view.getTranslationY() + delta >= -getHeight() + 5) {
                    view.setTranslationY(view.getTranslationY() + delta);
                    updatePageImages(i);
                    break;
                } else {
                    delta += view.getTranslationY() + getHeight();
                    view.setTranslationY(-getHeight());
                }
            }
        }
    }

    /**
     * Images are kept only within two indices of currentIndex, which bounds how many bitmaps are
     * held. A nearby FrameLayout that has no children gets a fresh full-size ImageView, loaded
     * from the Offer stored in its tag; children without an Offer tag stay empty.
     */
    public void updatePageImages(int currentIndex) {
        final int childCount = getChildCount();
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < childCount; ++i) {
            // do remove and recycle image
            View view = getChildAt(i);
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                int distance = Math.abs(currentIndex - i);
                // With currentIndex 5, children 3 to 7 keep or load their image, and all others
                // are emptied.
                if (distance > 2) {
                    frameLayout.removeAllViews();
                } else {
                    if (frameLayout.getChildCount() == 0) {
                        Object obj = frameLayout.getTag();
                        if (obj instanceof Offer) {
                            Context context = getContext();
                            Offer offer = (Offer) obj;
                            ImageView imageView = new ImageView(context);
                            ImageLoader.load(context, offer.creative.imageUrl)
                                    .placeholder(R.mipmap.default_lock)
                                    .into(imageView);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setTag(offer);
                            frameLayout.addView(imageView, layoutParams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every event is consumed. The velocity tracker is created on the first event and released on
     * up or cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(motionEvent);
        final int action = motionEvent.getAction();
        final float posY = motionEvent.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                cancelAnimator();
                lastTouchY = posY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The fractional part of each step is dropped, and lastTouchY still advances to
                // the exact position.
                int deltaY = (int)(posY - lastTouchY);
                lastTouchY = posY;
                dragBy(deltaY);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Units of 1000 give pixels per second, so 600 is the fling threshold in px/s;
                // positive values mean the finger moved down.
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int)velocityTracker.getYVelocity();
                if (initialVelocity > 600) {
                    // fling to bottom
                    showPreviousPage();
                } else if (initialVelocity < -600) {
                    // fling to top
                    showNextPage();
                } else {
                    snapToNearest();
                }
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                dragging = 0;
                break;
            }
        }
        return true;
    }

    /**
     * Move events are taken from child views only after the finger has travelled more than the
     * touch slop from the down position. From then on, onTouchEvent handles the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_MOVE && dragging != 0) {
            return true;
        }
        final float posY = motionEvent.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = posY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int delta = (int) Math.abs(lastTouchY - posY);
                if (delta > touchSlop) {
                    dragging = 1;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = 0;
                break;
            }
        }
        return dragging != 0;
    }

    /**
     * Scans from the top of the stack and returns the first child that is not fully slid away, or
     * null when none qualifies.
     */
    public View getCurrentPage() {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);
            if (view != null && view.getTranslationY() > -getHeight()) {
                return view;
            }
        }
        return null;
    }

    public void setOnSettleListener(OnSettleListener settleListener) {
        this.settleListener = settleListener;
    }

    public static interface OnSettleListener {
        public void onSettled();
    }
}
