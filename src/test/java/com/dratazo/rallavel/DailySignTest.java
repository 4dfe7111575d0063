/*
 * Runs the daily sign-in command "7" twice from the offer list. The first run credits 10 points
 * and shows a reward pop-up screen, which finishes once its dialog is dismissed. The second run
 * shows the already-signed toast and leaves the balance at 10.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;

import com.dratazo.common.util.CommandUtil;
import com.google.gson.JsonObject;
import com.rallavel.control.DialogHelper;
import com.rallavel.fun.free.R;
import com.rallavel.offers.RateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailySignTest {

    @Test
    public void dailySignCreditsAndPopsUpOnceADay() throws Exception {
        JsonObject account = OfferTaskTest.newUser();
        Activity list = Start.launch(new Intent(Start.app(), OfferListActivity.class));
        // handleCommand needs an activity context; here the offer list hosts the command and the
        // pop-up it triggers.
        CommandUtil.handleCommand(list, "7");
        // the reward message pops up in the foreground
        OfferTaskTest.await(() -> Start.find(DialogHelper.DialogActivity.class) != null);
        Activity popup = Start.find(DialogHelper.DialogActivity.class);
        assertTrue(Start.texts(popup).toString(), Start.texts(popup).contains("+10 points"));
        assertEquals("10", account.get("balance").getAsString());
        // closed with no rate prompt to follow (it came before), the pop-up screen ends too
        new RateManager(popup).setRatedAfterFirstOffer(true);
        Start.dialogOf(popup).dismiss();
        Start.run(100);
        assertTrue(popup.isFinishing());

        CommandUtil.handleCommand(list, "7");
        // The same-day repeat gets no pop-up; the test waits for a toast instead and expects the
        // already-signed text.
        OfferTaskTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(list.getString(R.string.daily_sign_error_signed), ShadowToast.getTextOfLatestToast());
        assertEquals("10", account.get("balance").getAsString());
    }
}
