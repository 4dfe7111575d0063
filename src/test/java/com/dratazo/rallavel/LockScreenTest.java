package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratazo.model.Offer;
import com.dratazo.rallavel.screenlock.LockScreenActivity;
import com.dratazo.rallavel.screenlock.LockScreenPager;
import com.dratazo.rallavel.screenlock.ScreenAdsStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallavel.control.GuideStore;
import com.rallavel.fun.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Helpers here are shared with LockGuideTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /** A user who has started the app, with the lock-screen guide already taken if guideDone. */
    static JsonObject started(boolean guideDone) throws Exception {
        // a frame must take less app time than NineOldAndroids' 10 ms frame, else its endless guide
        // animations leave the looper no idle moment (Robolectric's default frame is 15 ms)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        JsonObject account = OfferTaskTest.newUser();
        // Steps 1 to 3 count as done, so no guide shows.
        if (guideDone) {
            account.add("guide_steps", JsonParser.parseString("[1, 2, 3]"));
        }
        Start.launch(new Intent(Start.app(), LoadingActivity.class));
        // screenOff needs both the ads and the guide status loaded by startup. Without them the
        // lock screen could open empty or with the wrong guide.
        OfferTaskTest.await(() -> ScreenAdsStore.getScreenAds(Start.app()) != null
                && GuideStore.getInstance().getScreenGuideStatus(Start.app()) != null);
        return account;
    }

    /** The screen turns off; returns the lock screen if one opened. */
    static Activity screenOff() throws Exception {
        // Goes through the app's broadcast receiver, as a real screen-off would.
        Start.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Start.run(300);
        // Null when no lock screen opened, as when the user has turned it off.
        return Start.find(LockScreenActivity.class);
    }

    /** A finger moved across the screen by dx, dy from its middle. */
    static void swipe(Activity activity, float dx, float dy) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The finger starts at the centre of the decor view.
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 100 ms apart, each a quarter of the way. For example, dx = -180 from x = 180
        // passes 135, 90, 45 and ends at 0.
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Leaves 500 ms for the page or guide animation that the swipe sets off.
        Start.run(500);
    }

    @Test
    public void screenOffOpensTheLockScreenWithTheBackendsAdsOnlyWhileAllowed() throws Exception {
        started(false);
        Activity lock = screenOff();
        assertNotNull(lock);
        LockScreenPager pager = (LockScreenPager) lock.findViewById(R.id.lock_pager);
        // Both backend ads become pages. The page shown first is child 1, Puzzle Quest.
        assertEquals(2, pager.getChildCount());
        assertEquals("Puzzle Quest", ((Offer) pager.getChildAt(1).getTag()).creative.title);
        assertEquals("Daily News", ((Offer) pager.getChildAt(0).getTag()).creative.title);
        ImageView ad = (ImageView) ((ViewGroup) pager.getCurrentPage()).getChildAt(0);
        // The current page's image carries the same offer as child 1, so Puzzle Quest is the one
        // shown.
        assertEquals(pager.getChildAt(1).getTag(), ad.getTag());

        // the user turns "allow lock screen" off in the settings
        lock.finish();
        Activity settings = Start.launch(new Intent(Start.app(), SettingActivity.class));
        settings.findViewById(R.id.allow_lock_screen_view).performClick();
        // With the setting off, screen-off opens nothing.
        assertNull(screenOff());
    }
}
