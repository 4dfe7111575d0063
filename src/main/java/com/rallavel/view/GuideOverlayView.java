/*
 * Overlays a guide layout that highlights a target rectangle supplied by an external refresher,
 * and forwards taps on the target or elsewhere on the overlay to a click listener.
 * setContentLayout must be called first to inflate the layout and bind the target view. After
 * that, every layout pass asks the refresher for a rectangle: a changed valid one shows the
 * overlay and moves the highlight, and an empty one hides the overlay. The refresher is held
 * weakly, so once it is collected, updates simply stop.
 */
package com.rallavel.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.rallavel.fun.free.R;
import com.rallavel.control.GuideManager.GuideClickListener;
import com.rallavel.control.GuideManager.RectRefresher;
import com.dratazo.common.view.GuideTargetView;

import java.lang.ref.WeakReference;

public class GuideOverlayView extends RelativeLayout {

    /**
     * Found by id in the inflated content; null until setContentLayout runs.
     */
    protected GuideTargetView guideTargetView;
    /**
     * The last rectangle handed to the target view; null means no target is currently shown.
     */
    protected Rect targetRect;
    protected GuideClickListener guideClickListener;
    protected WeakReference<RectRefresher> rectRefresher;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-checking after every layout lets the highlight follow the target when it moves or
        // resizes.
        updateGuideRect();
    }

    public void setGuideClickListener(GuideClickListener guideClickListener) {
        this.guideClickListener = guideClickListener;
    }

    public void setContentLayout(int layoutId) {
        inflate(getContext(), layoutId, this);
        bindViews();
    }

    private void bindViews() {
        guideTargetView = (GuideTargetView) findViewById(R.id.guide_target);
        guideTargetView.setOnTargetClickListener(new GuideTargetView.OnTargetClickListener() {
            @Override
            public void onTargetClick() {
                if (guideClickListener != null) {
                    guideClickListener.onGuideClick();
                }
            }
        });
        // A tap anywhere outside the target reports onGuideShown, while a tap on the target itself
        // reports onGuideClick.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideClickListener != null) {
                    guideClickListener.onGuideShown();
                }
            }
        });
    }

    public void updateGuideRect() {
        if (rectRefresher != null) {
            RectRefresher refresher = rectRefresher.get();
            if (refresher != null) {
                Rect rect = refresher.getRect();
                // An empty or null rect hides the overlay and forgets the target, so the next
                // valid rect shows it again; a valid but unchanged one leaves everything as is.
                if (isValidRect(rect)) {
                    if (isRectChanged(rect, targetRect)) {
                        targetRect = rect;
                        setVisibility(VISIBLE);
                        // Posting defers setTarget until after the current layout pass; the task
                        // reads the field when it runs, so a newer rect stored in the meantime
                        // wins.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                guideTargetView.setTarget(null, targetRect);
                            }
                        });
                    }
                } else {
                    targetRect = null;
                    setVisibility(GONE);
                }
            }
        }

    }

    public boolean isValidRect(Rect rect) {
        // For example, a rect from (10,10) to (10,50) has width 0 and is treated as invalid.
        if (rect != null && rect.width() > 0 && rect.height() > 0) {
            return true;
        }
        return false;
    }

    private boolean isRectChanged(Rect newRect, Rect oldRect) {
        // A null on either side counts as changed, so the first valid rect after startup or after
        // hiding is always applied.
        if (newRect == null || oldRect == null || newRect.left != oldRect.left || newRect.right != oldRect.right || newRect.top != oldRect.top || newRect.bottom != oldRect.bottom) {
            return true;
        }
        return false;
    }


    public void setRectRefresher(WeakReference<RectRefresher> refresher) {
        rectRefresher = refresher;
    }

}
