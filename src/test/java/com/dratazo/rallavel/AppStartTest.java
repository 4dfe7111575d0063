/*
 * Runs the launch flow from LoadingActivity against local servers. On the first start the splash
 * pager shows, MainActivity opens only after a tap on its last page, and the served home list
 * appears; its invite task opens InviteActivity. On a second start the splash is skipped and an
 * unverified user is led to SelectVerifyActivity. The other test holds setup's background work on
 * a paused executor while the last splash page is tapped three times, then checks that exactly one
 * MainActivity start was issued.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dratazo.model.IndexTask;
import com.pulltorefresh.PullToRefreshListView;
import com.rallavel.fun.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsSplashThenServedHomeAndSecondStartOffersVerification() throws Exception {
        Start.phone();
        Start.servers();
        Activity loading = Start.launch(new Intent(Start.app(), LoadingActivity.class));
        View pager = loading.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // 4 × 2500 ms gives the splash time to advance through its pages; the last page index is
        // 3, as the second test sets.
        Start.run(4 * 2500);
        assertNull(Start.find(MainActivity.class)); // the last page waits for a tap
        Start.tapSplash(pager);
        Start.runUntil(() -> Start.find(MainActivity.class) != null && Start.homeShown()
                && Start.find(MainActivity.class).findViewById(R.id.unlimit_pager).isShown(), 60000);

        Activity main = Start.find(MainActivity.class);
        assertNotNull(main);
        List<String> texts = Start.texts(main);
        assertTrue(texts.toString(), texts.contains("Daily bonus") && texts.contains("Invite friends"));
        assertTrue(texts.toString(), texts.contains("0")); // the new account's balance
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlimit_pager).getVisibility());

        // a tap on the invite task runs its command 3
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.offer_list)).getRefreshableView();
        // The walk goes up from the last row to the IndexTask whose command is "3". It relies on
        // such a row being present in the served list.
        int position = list.getCount() - 1;
        while (!"3".equals(((IndexTask) list.getItemAtPosition(position)).command)) {
            position--;
        }
        // The row's position is passed as its id too; the started activity is read from the
        // application shadow's queue.
        list.performItemClick(list.getChildAt(position), position, position);
        assertEquals(InviteActivity.class.getName(),
                shadowOf(Start.app()).getNextStartedActivity().getComponent().getClassName());

        // second start: no splash; an unverified user is offered verification first
        Start.close();
        loading = Start.launch(new Intent(Start.app(), LoadingActivity.class));
        // On this start the splash pager is GONE from the outset.
        assertEquals(View.GONE, loading.findViewById(R.id.view_pager).getVisibility());
        Start.runUntil(() -> Start.find(SelectVerifyActivity.class) != null, 60000);
        assertNotNull(Start.find(SelectVerifyActivity.class));
    }

    @Test
    public void tapsOnTheLastSplashPageBeforeSetupOpenTheMainScreenOnce() throws Exception {
        Start.phone();
        Start.servers();
        PausedExecutorService background = new PausedExecutorService(); // setup waits for the taps
        // AsyncTask work now goes to this executor, so it runs only inside the runAll calls below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ((ViewPager) loading.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        for (int tap = 0; tap < 3; tap++) {
            // Three taps on the last page land before any setup work has run; the assertion below
            // requires that they lead to one main-screen start, not three.
            loading.onClick(null);
        }
        // Alternates running background work with 50 ms of main-looper time, for up to 600 rounds
        // (30 s of looper time), until LoadingActivity is finishing.
        for (int i = 0; i < 600 && !loading.isFinishing(); i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int mains = 0;
        // Drains every started intent and counts those aimed at MainActivity;
        // getNextStartedActivity returns null once the queue is empty.
        for (Intent next; (next = shadowOf(Start.app()).getNextStartedActivity()) != null; ) {
            mains += MainActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, mains);
    }
}
