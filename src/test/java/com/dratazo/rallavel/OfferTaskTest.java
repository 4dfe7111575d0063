/*
 * Provides the helpers the other screen flows share: signing up a user against the local backend,
 * polling until a condition holds, and finding and tapping views by their text. It also runs one
 * flow for an app install offer, which is listed, shown in detail, accepted, and then paid when
 * the package-added broadcast arrives. The JsonObject that newUser returns is the backend's own
 * account record, so reading its balance later shows what the backend has credited.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallavel.control.UserManager;
import com.rallavel.fun.free.R;
import com.rallavel.offers.OfferStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfferTaskTest {

    /** A new user with an account on the backend; returns the backend's account. */
    static JsonObject newUser() throws Exception {
        Start.phone();
        Start.servers();
        UserManager.getInstance().fetchUserInfo(Start.app(), null);
        backend.Store store = backend.BackendServer.start().store();
        // Sign-up runs in the background, so this polls until the backend holds an account under
        // these two keys, then looks it up again to return it.
        await(() -> store.findAccount("356938035643809", "") != null);
        return store.findAccount("356938035643809", "");
    }

    /** Runs the app until the condition holds (background work takes real time), 30 s at most. */
    static void await(BooleanSupplier condition) throws Exception {
        // Steps the app 100 ms at a time. On timeout it returns without failing, so the caller's
        // next assertion is what reports the failure.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Start.run(100);
        }
    }

    /** Taps the row (or button) that shows this text. */
    static void tap(View root, String text) throws Exception {
        View view = find(root, text);
        // Climbs from the matching text to the first ancestor that has a click listener, or stops
        // at a list row, whose clicks go through its AdapterView instead of a listener.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        Start.run(300);
    }

    static View find(View view, String text) {
        // Searches depth-first in child order and returns the first view whose whole text equals
        // the given string. Null means there is no match anywhere below.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void offerIsListedDetailedAcceptedAndPaidOnceItsAppIsInstalled() throws Exception {
        JsonObject account = newUser();
        Activity list = Start.launch(new Intent(Start.app(), OfferListActivity.class));
        await(() -> Start.texts(list).contains("Puzzle Quest"));
        assertTrue(Start.texts(list).contains("Daily News"));

        tap(list.getWindow().getDecorView(), "Puzzle Quest");
        await(() -> Start.find(TaskDetailsActivity.class) != null && Start.texts(Start.find(TaskDetailsActivity.class)).contains("120"));
        Activity details = Start.find(TaskDetailsActivity.class);
        assertTrue(Start.texts(details).contains("Puzzle Quest"));
        ImageView screen = (ImageView) details.findViewById(R.id.app_screen_2);
        await(() -> screen.getDrawable() != null);
        assertNotNull(screen.getDrawable());
        // opened again on top of itself, it shows the offer's one row of screenshots once
        Start.launch(new Intent(details.getIntent()));
        // Waits for the latest dialog to close, so the reopened screen has settled before its
        // screenshot rows are counted.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.des_layout)).getChildCount());

        tap(details.getWindow().getDecorView(), details.getString(R.string.download));
        // Accepting the offer stores one pending offer locally without paying anything, so the
        // balance stays at 0 until the install.
        await(() -> OfferStore.queryOffers(null, null).size() > 0);
        assertEquals(1, OfferStore.queryOffers(null, null).size());
        assertEquals("0", account.get("balance").getAsString());

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle"));
        // the system delivers it to the manifest's receiver (Robolectric drops the filter's scheme)
        String receiver = Start.app().getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(Start.app(), added);
        // The receiver pays the 120-point offer and removes it from the local store, so an empty
        // store signals that the reward is done.
        await(() -> OfferStore.queryOffers(null, null).isEmpty());
        assertEquals("120", account.get("balance").getAsString());
        assertEquals(0, OfferStore.queryOffers(null, null).size());
    }
}
