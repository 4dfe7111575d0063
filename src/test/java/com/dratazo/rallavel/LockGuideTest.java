/*
 * Walks the lock-screen guide for a user who has not taken it. Right, left and up swipes each
 * advance a step. The first two steps credit 5 each at once, while the third step's 10 is paid
 * when the next lock screen opens, giving 20. That next lock screen shows no guide.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockGuideTest {

    @Test
    public void guideShowsOnceAndItsStepsCreditTheirRewards() throws Exception {
        JsonObject account = LockScreenTest.started(false);
        Activity lock = LockScreenTest.screenOff();
        View root = lock.getWindow().getDecorView();
        assertTrue(Start.texts(lock).toString(), Start.texts(lock).contains("Unlock"));

        // Each swipe starts from the screen's middle: this one moves right by half the width, the
        // next moves left by the same amount, and the third moves up by 60% of the height.
        LockScreenTest.swipe(lock, root.getWidth() / 2f, 0);
        OfferTaskTest.await(() -> "5".equals(account.get("balance").getAsString()));
        assertTrue(Start.texts(lock).toString(), Start.texts(lock).contains("+5"));
        OfferTaskTest.tap(root, "Slide left");

        LockScreenTest.swipe(lock, -root.getWidth() / 2f, 0);
        OfferTaskTest.await(() -> "10".equals(account.get("balance").getAsString()));
        OfferTaskTest.tap(root, "Slide up or down");

        LockScreenTest.swipe(lock, 0, -root.getHeight() * 0.6f);
        OfferTaskTest.await(() -> Start.texts(lock).contains("Try it now"));
        OfferTaskTest.tap(root, "Try it now");
        // After Try it now, no +5 is shown and the balance is still 10.
        assertFalse(Start.texts(lock).toString(), Start.texts(lock).contains("+5"));
        assertEquals("10", account.get("balance").getAsString());

        // the next lock screen has no guide; the up-and-down step's reward is paid now
        lock.finish();
        Activity next = LockScreenTest.screenOff();
        // The balance jumps from 10 to 20 only once the new lock screen opens.
        OfferTaskTest.await(() -> "20".equals(account.get("balance").getAsString()));
        assertEquals("20", account.get("balance").getAsString());
        assertFalse(Start.texts(next).toString(), Start.texts(next).contains("Unlock"));
    }
}
