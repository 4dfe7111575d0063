/*
 * Starts from a new user's home list and taps one third-party entry per flow by its command. Each
 * flow checks that the wall opens, through the EventTracker log or the started activity, and that
 * the wall's reward callback leads to the backend's credit being saved as a local message. The
 * callback is invoked either by hand or by the SDK's own show. Helpers use reflection on private
 * fields to take each wall's listener out of OfferManager's offers map. Before each flow, home
 * resets the offer cache and the ObroRio core so no wall state carries over from an earlier flow.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.dratazo.common.db.RallaVelDbHelper;
import com.dratazo.model.IndexTask;
import com.dratazo.rallavel.thirdoffer.AdcolonyOffer;
import com.dratazo.rallavel.thirdoffer.OfferManager;
import com.google.gson.JsonObject;
import com.jirbo.adcolony.AdColony;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.listeners.RewardListener;
import com.obrorio.android.ObroRioSdk;
import com.obrorio.android.ObroRioSdkTest;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.pulltorefresh.PullToRefreshListView;
import com.rallavel.fun.free.R;
import com.supersonic.c.d.i;
import com.supersonic.c.e.n;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each third-party entry of a new user's home list opens its wall through OfferManager, and the
 * wall's reward callback refreshes the messages, which brings the backend's credit.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    /**
     * Holds the backend's account record and the home activity; home sets both, and tap and the
     * reward check reuse them.
     */
    private JsonObject account;
    private Activity main;

    /** A new user's home list in a fresh process's offer cache and ObroRio SDK, settled. */
    private void home(String obrorioConfigUrl) throws Exception {
        account = OfferTaskTest.newUser();
        if (obrorioConfigUrl != null) {
            // Set only when a config address is given, and always before the home screen launches
            // below.
            System.setProperty("obrorio.config.url", obrorioConfigUrl);
        }
        ObroRioSdkTest.core().set(null, null);
        OfferManager.getInstance().clearOffers();
        main = Start.launch(new Intent(Start.app(), MainActivity.class));
        // Waits up to 60 s for the home list, then runs one more second so the work the home
        // screen started can settle before any tap.
        Start.runUntil(Start::homeShown, 60000);
        Start.run(1000);
    }

    /** Taps the home entry that runs this command. */
    private void tap(String command) throws Exception {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.offer_list)).getRefreshableView();
        for (int p = 0; p < list.getCount(); p++) {
            Object entry = list.getItemAtPosition(p);
            // Matches on the entry's command string, not its label. Every matching entry is
            // clicked, and its row view is looked up relative to the first visible position.
            if (entry instanceof IndexTask && command.equals(((IndexTask) entry).command)) {
                list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
            }
        }
        Start.run(1000);
    }

    /** The backend has credited the wall's reward; its reward callback's refresh brings the message. */
    private void rewardRefreshesMessages(String wall, ThrowingRunnable rewardCallback) throws Throwable {
        // The credit goes onto the backend first, so the refresh the callback triggers finds a
        // message titled after the wall.
        backend.BackendServer.start().store().credit(account, 5, wall + " reward");
        rewardCallback.run();
        OfferTaskTest.await(() -> saved(wall + " reward"));
        assertTrue(saved(wall + " reward"));
    }

    static boolean saved(String title) {
        SQLiteDatabase db = RallaVelDbHelper.getInstance().getReadableDatabase();
        // Counts the rows in the local messages table with exactly this title; any count above
        // zero means the message was saved.
        return DatabaseUtils.queryNumEntries(db, "messages", "title=?", new String[] {title}) > 0;
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class, so a field inherited from a
        // superclass is not found and NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object offer(String type) throws Exception {
        // OfferManager keeps its walls in a private map keyed by type name, such as tapjoy or
        // nativex.
        return ((Map<?, ?>) field(OfferManager.getInstance(), "offers")).get(type);
    }

    static boolean tracked(String event) {
        // Compares the whole log message, so the event string must match exactly.
        return ShadowLog.getLogsForTag("EventTracker").stream().anyMatch(item -> item.msg.equals(event));
    }

    static boolean opened(Class<? extends Activity> cls) {
        return Start.started.contains(cls);
    }

    @Test
    public void tapjoyEntryShowsTheWallAndItsRewardRefreshesMessages() throws Throwable {
        home(null);
        tap("6#tapjoy");
        assertTrue(tracked("sdk_show tapjoy success"));
        TJPlacement placement = (TJPlacement) field(offer("tapjoy"), "placement");
        TJPlacementListener listener = (TJPlacementListener) field(placement, "listener");
        rewardRefreshesMessages("Tapjoy", () -> listener.onRewardRequest(placement, null, "points", 5));

        // the home screen opened anew: the wall's spinner is made for the new screen
        Start.close();
        main = Start.launch(new Intent(Start.app(), MainActivity.class));
        Start.runUntil(Start::homeShown, 60000);
        tap("6#tapjoy");
        // The progress dialog's context must belong to the relaunched home activity, not to the
        // one that was closed.
        assertSame(main, Start.activityOf(((Dialog) field(offer("tapjoy"), "progressDialog")).getContext()));
    }

    @Test
    public void nativexEntryShowsTheAdAndItsRedeemRefreshesMessages() throws Throwable {
        home(null);
        tap("6#nativex");
        assertTrue(tracked("sdk_show nativex success"));
        rewardRefreshesMessages("NativeX", () -> ((RewardListener) offer("nativex")).onRedeem(new RedeemRewardData()));
    }

    @Test
    public void videoEntryShowsTheVideoAndItsRewardRefreshesMessages() throws Throwable {
        home(null);
        tap("6#video");
        assertTrue(tracked("sdk_show video success"));
        rewardRefreshesMessages("Video", () -> ((n) offer("video")).a(new i()));
    }

    @Test
    public void adcolonyEntryPlaysTheVideoWhoseEndRefreshesMessages() throws Throwable {
        home(null);
        // the player's attempt-finished callback comes from the stand-in's show
        rewardRefreshesMessages("AdColony", () -> tap("6#adcolony"));
        assertTrue(opened(AdcolonyOffer.V4VCActivity.class));
    }

    @Test
    public void adcolonyZoneNoLongerActiveShowsItsToastAndNoPlayer() throws Throwable {
        home(null);
        // Emptying AdColony's static zone list after start-up means the tap finds no active zone.
        Field zones = AdColony.class.getDeclaredField("zones");
        zones.setAccessible(true);
        ((List<?>) zones.get(null)).clear(); // the zone active at start is not any more
        tap("6#adcolony");
        assertEquals(main.getString(R.string.admob_reward_ad_still_load), ShadowToast.getTextOfLatestToast());
        assertFalse(opened(AdcolonyOffer.V4VCActivity.class));
    }

    @Test
    public void obrorioEntryOpensTheWallAndItsRewardRefreshesMessages() throws Throwable {
        home(null);
        // The ObroRio entry is tapped only after the SDK's initialisation has been tracked as a
        // success.
        OfferTaskTest.await(() -> tracked("sdk_init obrorio success"));
        tap("6#obrorio");
        assertTrue(opened(WebContainerActivity.class));
        rewardRefreshesMessages("ObroRio", () -> ((ObroRioSdk.RewardsListener) offer("obrorio")).onReward("coins", 5));
    }

    @Test
    public void obrorioNotReadyShowsItsToast() throws Exception {
        home("http://127.0.0.1:1/config/default"); // the ad server cannot be reached
        tap("6#obrorio");
        assertEquals(main.getString(R.string.obrorio_offer_error), ShadowToast.getTextOfLatestToast());
        assertFalse(opened(WebContainerActivity.class));
    }
}
