package com.rallavel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratazo.common.util.CommandUtil;
import com.dratazo.model.NotifyMessage;
import com.dratazo.model.TaskRewards;
import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.MessageActivity;
import com.dratazo.rallavel.OfferListActivity;
import com.dratazo.rallavel.screenlock.ScreenLockRules;
import com.rallavel.fun.free.R;
import com.rallavel.offers.RateManager;
import com.rallavel.view.GuideOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

/** Rules of the control layer that need no server: command dispatch, dialog ranks, prompt timing, daily limits. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The dialog type of the next DialogActivity started, or -1 when none was started. */
    private int nextDialogType() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // A missing extra reads as 0, so 0 means an activity started without a dialog type. -1
        // appears only when nothing was started.
        return next == null ? -1 : next.getIntExtra("DialogActivity.KEY_DIALOG_TYPE", 0);
    }

    @Test
    public void commandsForTheInboxAndTheOfferListAndCommandsMissingTheirArgument() {
        // ApiRulesTest covers commands 2, 4, 9, 11 and 14 with their arguments
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ActivityTracker.getInstance().onActivityCreated(main, null); // the main screen is alive
        // Unregistered in finally so that a failed assert doesn't leave the main screen registered
        // for later tests.
        try {
            CommandUtil.handleCommand(context, "1");
            assertEquals(MessageActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
            CommandUtil.handleCommand(context, "5");
            Intent offers = shadowOf(context).getNextStartedActivity();
            assertEquals(OfferListActivity.class.getName(), offers.getComponent().getClassName());
            assertFalse(offers.hasExtra("extra_offer_type")); // every platform's offers
            // 11 without its argument, 6, and an empty command each start nothing.
            for (String command : new String[] {"11", "6", ""}) {
                CommandUtil.handleCommand(context, command);
                assertNull(command, shadowOf(context).getNextStartedActivity());
            }
        } finally {
            ActivityTracker.getInstance().onActivityDestroyed(main);
        }
    }

    @Test
    public void aDialogRankingBelowTheShowingOneIsRefused() {
        DialogHelper helper = DialogHelper.getInstance();
        // DialogHelper is a singleton, so any dialog left by another test is cleared first.
        helper.setDialogActivity(null);
        // dropped before any launch: a reward without its extra, an account error without a hint
        NotifyMessage reward = new NotifyMessage();
        reward.notifyType = 2;
        helper.showMessage(app, reward);
        helper.showAccountError(app, "");
        assertEquals(-1, nextDialogType());

        helper.showVpnError(app);
        Intent vpn = shadowOf(app).getNextStartedActivity();
        // The VPN dialog is actually created from the started intent, so it is the one showing.
        ActivityController<DialogHelper.DialogActivity> shown = Robolectric.buildActivity(DialogHelper.DialogActivity.class, vpn).setup();
        // the VPN warning (7) is showing: a rate prompt (5) and a message (1) are refused
        helper.showRateDialog(app);
        NotifyMessage message = new NotifyMessage();
        message.notifyType = 3;
        helper.showMessage(app, message);
        assertEquals(-1, nextDialogType());
        // an account error (1024) outranks it
        helper.showAccountError(app, "Account blocked");
        assertEquals(1024, nextDialogType());
        // delivered, each account error replaces the dialog showing and the screen stays open
        for (String hint : new String[] {"Account blocked", "Account closed"}) {
            helper.showAccountError(app, hint);
            // Each new intent goes to the same DialogActivity instead of starting another one.
            shown.newIntent(shadowOf(app).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(shown.get().isFinishing());
        // Reset so the singleton holds no activity for later tests.
        helper.setDialogActivity(null);
    }

    @Test
    public void guideRewardStepsShowTheAmountLoadedForTheirType() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        GuideStore.getInstance().saveScreenGuideStatus(context, new TaskRewards());
        FrameLayout frame = new FrameLayout(context);
        GuideController guide = new GuideController();
        int[][] cases = {{1, 1, 7}, {3, 2, 8}, {5, 1, 9}}; // index of steps 2, 4 and 6, type loaded, amount
        for (int[] c : cases) {
            // Selects the step before the guide is shown.
            GuideStore.getInstance().saveScreenLockSlide(context, c[0]);
            guide.show(context, frame);
            guide.onStep(c[1] + 1, 1); // another type's result is ignored
            guide.onStep(c[1], c[2]);
            // The step shows "+amount" from the result whose type matched.
            assertEquals("+" + c[2], ((TextView) frame.findViewById(R.id.guide_reward)).getText().toString());
        }
    }

    @Test
    public void guideOverlayHiddenForAnEmptyTargetShowsAgainWhenTheSameTargetReturns() {
        GuideOverlayView overlay = new GuideOverlayView(app);
        Rect[] target = {new Rect(0, 0, 10, 10)};
        GuideManager.RectRefresher refresher = () -> target[0];
        overlay.setRectRefresher(new WeakReference<>(refresher));
        overlay.updateGuideRect();
        // An empty rect hides the overlay.
        target[0] = new Rect();
        overlay.updateGuideRect();
        assertEquals(View.GONE, overlay.getVisibility());
        // A new Rect equal to the earlier one counts as the same target, so the overlay shows
        // again.
        target[0] = new Rect(0, 0, 10, 10);
        overlay.updateGuideRect();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void ratePromptsComeOnceAfterTheFirstOfferAndWeeklyAfterSevenDays() {
        DialogHelper.getInstance().setDialogActivity(null);
        RateManager rate = new RateManager(app);
        SharedPreferences prefs = app.getSharedPreferences("_rate_file", 0);
        // The first call after the first offer shows the rate dialog (type 5); a second call never
        // does.
        assertTrue(rate.tryShowRatePromptAfterFirstOffer());
        assertEquals(5, nextDialogType());
        assertFalse(rate.tryShowRatePromptAfterFirstOffer());
        assertEquals(-1, nextDialogType());

        // weekly: the first call only starts the clock
        assertFalse(rate.tryShowRatePromptWeekly());
        assertEquals(-1, nextDialogType());
        // One minute short of seven days: still refused.
        prefs.edit().putLong("_last_rate_time", System.currentTimeMillis() - 7 * DAY + 60000).commit();
        assertFalse(rate.tryShowRatePromptWeekly());
        assertEquals(-1, nextDialogType());
        // Exactly seven days: shown.
        prefs.edit().putLong("_last_rate_time", System.currentTimeMillis() - 7 * DAY).commit();
        assertTrue(rate.tryShowRatePromptWeekly());
        assertEquals(5, nextDialogType());

        // a pending update shows its dialog in place of the rate prompt
        rate.setNeedUpdateOnGooglePlay(true);
        assertFalse(rate.tryShowRatePrompt());
        assertEquals(6, nextDialogType());
    }

    @Test
    public void lockScreenCountRefillsOnlyOnceADayHasPassed() {
        SharedPreferences prefs = app.getSharedPreferences("_screen_lock_rules", 0);
        ScreenLockRules rules = ScreenLockRules.getInstance();
        long now = System.currentTimeMillis();
        // Reset time is one minute under a day ago with nothing left, so there is no refill yet.
        prefs.edit().putLong("_reset_time", now - DAY + 60000).putInt("_limit_count", 0).commit();
        assertFalse(rules.hasRemaining(app));

        // A full day ago: the count refills to 10 and the reset time moves forward.
        prefs.edit().putLong("_reset_time", now - DAY).commit();
        assertTrue(rules.hasRemaining(app));
        assertEquals(10, prefs.getInt("_limit_count", 0));
        long reset = prefs.getLong("_reset_time", 0);
        assertTrue(reset > now - DAY && reset <= System.currentTimeMillis()); // today's start
        rules.decrementCount(app);
        // Decrementing takes one: 10 → 9.
        assertEquals(9, rules.getRemainingCount(app));
    }
}
