package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pulltorefresh.PullToRefreshListView;
import com.rallavel.fun.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Start.run(4 * 2500);
        assertNull(Start.find(MainActivity.class)); // the last page waits for a tap
        Start.tapSplash(pager);
        Start.run(3000);

        Activity main = Start.find(MainActivity.class);
        assertNotNull(main);
        List<String> texts = Start.texts(main);
        assertTrue(texts.toString(), texts.contains("Daily bonus") && texts.contains("Invite friends"));
        assertTrue(texts.toString(), texts.contains("0")); // the new account's balance
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlimit_pager).getVisibility());

        // a tap on "Invite friends" runs its command 3
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.offer_list)).getRefreshableView();
        int position = list.getHeaderViewsCount() + 3;
        list.performItemClick(list.getChildAt(position), position, position);
        assertEquals(InviteActivity.class.getName(),
                shadowOf(Start.app()).getNextStartedActivity().getComponent().getClassName());

        // second start: no splash; an unverified user is offered verification first
        loading = Start.launch(new Intent(Start.app(), LoadingActivity.class));
        assertEquals(View.GONE, loading.findViewById(R.id.view_pager).getVisibility());
        Start.run(2000);
        assertNotNull(Start.find(SelectVerifyActivity.class));
    }
}
