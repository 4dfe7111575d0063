/*
 * Shows over the keyguard and builds one empty FrameLayout page per stored Offer, tagged with that
 * offer, for LockScreenPager to fill with images. dispatchTouchEvent measures each gesture from
 * down to up and treats a wide, mostly horizontal one as a slide. While the guide is active,
 * slides and page settles only move it on at set steps. Otherwise a right slide reports the bonus
 * in the background if any are left, and closes the screen.
 */
package com.dratazo.rallavel.screenlock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dratazo.api.RallaVelApi;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.common.util.TypeReference;
import com.dratazo.model.Offer;
import com.rallavel.control.GuideController;
import com.rallavel.control.SettingsStore;
import com.rallavel.fun.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen: the stored screen ads as LockScreenPager pages, with the lock-screen guide over
 * them until it is done. A slide right unlocks and, while ScreenLockRules has some left today, earns
 * the slide-right bonus; during the guide the slides and page changes move the guide on instead.
 */
public class LockScreenActivity extends Activity implements LockScreenPager.OnSettleListener {
    private LockScreenPager pager;
    private GuideController guide;
    private float downX;
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // FLAG_SHOW_WHEN_LOCKED is always set; the keyguard is also dismissed only when the
        // system-lock setting says so.
        if (SettingsStore.isSystemLockDisabled(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        setContentView(R.layout.activity_lock_screen);
        pager = (LockScreenPager) findViewById(R.id.lock_pager);
        pager.setOnSettleListener(this);

        // the first ad is the top page
        Object ads = JsonUtil.fromJson(new TypeReference<ArrayList<Offer>>() {
        }.getType(), ScreenAdsStore.getScreenAds(this));
        // A null parse result leaves the pager with no pages.
        if (ads != null) {
            for (Offer offer : (List<Offer>) ads) {
                FrameLayout page = new FrameLayout(this);
                page.setTag(offer);
                // Inserting each page at index 0 reverses the list: for ads A, B, C the children
                // are C, B, A, so A sits at the last index, which is the top page.
                pager.addView(page, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // With no ads this passes -1.
        pager.updatePageImages(pager.getChildCount() - 1);

        guide = new GuideController();
        guide.show(this, (FrameLayout) findViewById(R.id.lock_frame));
        guide.applyStep();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // Example: on a 1080 px wide pager the threshold is 360 (integer division). dx 400
            // with dy 100 counts as a slide; dx 400 with dy 500 does not.
            if (Math.abs(dx) > pager.getWidth() / 3 && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                onSlide(dx > 0);
            }
        }
        // The event still goes on to the views, so the pager scrolls normally whether or not a
        // slide was detected.
        return super.dispatchTouchEvent(event);
    }

    private void onSlide(boolean right) {
        if (guide.isActive()) {
            // A right slide moves the guide on only at step 1 and a left slide only at step 3; any
            // other slide during the guide does nothing.
            if (guide.getStep() == (right ? 1 : 3)) {
                guide.advance();
            }
        } else if (right) {
            final Context context = getApplicationContext();
            // The count is decremented here on the UI thread, while the network report runs in the
            // background with the application context, because the activity finishes right after.
            if (ScreenLockRules.getInstance().hasRemaining(context)) {
                ScreenLockRules.getInstance().decrementCount(context);
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        RallaVelApi.slideRightTask(context);
                    }
                });
            }
            // Any right slide outside the guide closes the screen, even when no bonus is left.
            finish();
        }
    }

    @Override
    public void onSettled() {
        // Step 5 waits for a page change to settle, not for a slide.
        if (guide.isActive() && guide.getStep() == 5) {
            guide.advance();
        }
    }
}
