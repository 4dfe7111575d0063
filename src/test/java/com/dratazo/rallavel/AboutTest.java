/*
 * Drives the about and rate screens of the main activity under Robolectric, for a freshly
 * signed-in user whose launch dialog is closed before each test. The update test clicks the
 * update-check row twice: once against the installed version code, and once after raising that
 * code to 2. Each time it checks the dialog shown, the store intent fired and RateManager's
 * needUpdateOnGooglePlay flag. It then checks a NormalDialog set not to auto-dismiss and the
 * support-mail intent. The rate test ticks the reminder box, rates, and checks that reminders and
 * the launch prompt stop.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rallavel.control.DialogHelper;
import com.rallavel.fun.free.R;
import com.rallavel.offers.RateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    Activity main;

    @Before
    public void setUp() throws Exception {
        SignInTest.phone();
        SignInTest.newUser();
        main = Start.launch(new Intent(Start.app(), MainActivity.class));
        SignInTest.until(() -> Start.find(DialogHelper.DialogActivity.class) != null); // the newbie tasks or the welcome message
        // The first launch always opens a DialogActivity. Finishing it and running the looper
        // means later lookups of DialogActivity and of the latest dialog see only what each test
        // opens.
        Start.find(DialogHelper.DialogActivity.class).finish();
        Start.run(300);
    }

    /**
     * Reads the text of a TextView in a dialog. It throws ClassCastException if the id names
     * another view type, and NullPointerException if the dialog has no such view.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void checkUpdateShowsTheOfferedUpdateAndNothingWhenCurrent() throws Exception {
        main.findViewById(R.id.about).performClick();
        Start.run(300);
        AboutActivity about = Start.find(AboutActivity.class);
        assertEquals("RallaVel 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());

        about.findViewById(R.id.check_update_layout).performClick();
        // The latest dialog may first be a progress dialog with no title view, so the wait goes on
        // until a dialog holding titile_view is the latest one.
        SignInTest.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.titile_view) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("RallaVel 1.1", text(dialog, R.id.titile_view));
        assertEquals("Faster offers and a new mini-game.", text(dialog, R.id.message_view));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("market://details?id=com.rallavel.fun.free",
                shadowOf(Start.app()).getNextStartedActivity().getDataString());
        Start.run(300);
        // Accepting the update leaves no DialogActivity open and leaves the store-update flag set.
        assertNull(Start.find(DialogHelper.DialogActivity.class));
        assertTrue(new RateManager(about).needUpdateOnGooglePlay());

        // the same check with version 2 installed
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
        about.findViewById(R.id.check_update_layout).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        SignInTest.until(() -> !progress.isShowing());
        Start.run(300);
        // With version code 2 installed, no new dialog follows: the progress dialog opened by the
        // check is still the latest one after it closes, and the update flag is cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(new RateManager(about).needUpdateOnGooglePlay());

        // a dialog set not to dismiss itself, as a forced update is, stays up on Back
        NormalDialog forced = new NormalDialog(about);
        forced.setAutoDismiss(false);
        forced.show();
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.dismiss();

        // The mail row must start an ACTION_SENDTO intent whose data is a mailto URI.
        about.findViewById(R.id.email_layout).performClick();
        Intent mail = shadowOf(Start.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@rallavel.example", mail.getDataString());
    }

    @Test
    public void rateFromTheMenuOpensTheStoreAndStopsReminders() throws Exception {
        main.findViewById(R.id.rate).performClick();
        SignInTest.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rate_button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_remind_check).performClick();
        dialog.findViewById(R.id.rate_button).performClick();
        assertEquals("market://details?id=com.rallavel.fun.free",
                shadowOf(Start.app()).getNextStartedActivity().getDataString());
        RateManager rate = new RateManager(main);
        assertFalse(rate.needRemind());
        assertFalse(rate.tryShowRatePromptOnLaunch()); // rated: no prompt after a redeem
    }
}
