/*
 * Checks that sliding right on the lock screen unlocks it and credits the account only up to a
 * limit, using LockScreenTest and OfferTaskTest helpers.
 */
package com.dratazo.rallavel;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlideRightTest {

    @Test
    public void slideRightUnlocksAndCreditsUntilTheDaysLimit() throws Exception {
        JsonObject account = LockScreenTest.started(true);
        // Eleven unlocks against a limit of ten: the expected balance is 2·min(i,10), so i=3 gives
        // 6 while i=10 and i=11 both give 20.
        for (int i = 1; i <= 11; i++) {
            Activity lock = LockScreenTest.screenOff();
            // The horizontal argument passed to swipe is half the decor view's width.
            LockScreenTest.swipe(lock, lock.getWindow().getDecorView().getWidth() / 2f, 0);
            assertTrue(lock.isFinishing());
            String balance = String.valueOf(2 * Math.min(i, 10));
            OfferTaskTest.await(() -> balance.equals(account.get("balance").getAsString()));
        }
        // An extra second of app time, after which the balance must still be 20, so the eleventh
        // unlock earned nothing.
        Start.run(1000);
        assertEquals("20", account.get("balance").getAsString());
    }
}
