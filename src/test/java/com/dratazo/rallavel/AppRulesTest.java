/*
 * Checks app rules against the backend Store the tests start. A price-model-2 offer is credited
 * and removed only once usage stats show its own package. Message refreshes post a system
 * notification only for unread pop-up messages, and only while notifications are enabled. A third
 * test checks that an Offer with no creative and a NotifyMessage with no extend still convert to
 * ContentValues, with those columns null.
 */
package com.dratazo.rallavel;

import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dratazo.model.NotifyMessage;
import com.dratazo.model.Offer;
import com.dratazo.model.TaskInfo;
import com.google.gson.JsonObject;
import com.rallavel.control.ActivityTracker;
import com.rallavel.control.AppUsageChecker;
import com.rallavel.control.DialogHelper;
import com.rallavel.control.SettingsStore;
import com.rallavel.control.UserManager;
import com.rallavel.offers.MessageManager;
import com.rallavel.offers.OfferStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on, against the backend stand-in: usage offer completion, message alerts. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void usageOfferIsPaidOnlyOnceItsOwnAppShowsUsage() throws Exception {
        JsonObject account = OfferTaskTest.newUser();
        Context app = Start.app();
        assertEquals(0, AppUsageChecker.getUsageTimeSlice(app)); // no usage offer: nothing to wait for
        Offer offer = new Offer();
        offer.id = 2;
        offer.priceModel = 2;
        offer.packageName = "com.example.news";
        offer.creative = new TaskInfo();
        offer.offerStatus = 1;
        // Saving the accepted price-model-2 offer puts it in the model-two list. The balance is
        // read after this, so the later checks measure only the usage credit.
        OfferStore.saveOfferIfAccepted(app, offer);
        assertEquals(1, OfferStore.getModelTwoOffers().size());
        long before = account.get("balance").getAsLong();

        // another app's usage: the offer stays and the checker comes back in 20 minutes
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Each usage entry spans from 5 s before now to 60 s after it, so it covers the moment of
        // each check.
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.other").setFirstTimeStamp(now - 5000).setLastTimeStamp(now + 60000).build());
        // 1200000 ms is 20 × 60 × 1000. The offer stays listed and nothing is credited, because
        // the usage belongs to another package.
        assertEquals(1200000, AppUsageChecker.getUsageTimeSlice(app));
        assertEquals(1, OfferStore.getModelTwoOffers().size());
        assertEquals(before, account.get("balance").getAsLong());

        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.news").setFirstTimeStamp(now - 5000).setLastTimeStamp(now + 60000).build());
        // Usage of the offer's own package brings the slice back to 0, empties the offer store and
        // credits 30 to the balance.
        assertEquals(0, AppUsageChecker.getUsageTimeSlice(app));
        assertTrue(OfferStore.queryOffers(null, null).isEmpty());
        assertEquals(before + 30, account.get("balance").getAsLong());
    }

    @Test
    public void anOfferWithoutItsCreativeAndAMessageWithoutItsExtendStillMakeRows() {
        assertNull(new Offer().toContentValues(null).get("creative"));
        assertNull(new NotifyMessage().toContentValues(null).get("extend"));
    }

    /**
     * Set by the listener's onRefreshEnd; refresh() polls it to learn that a requested refresh has
     * ended.
     */
    private boolean refreshed;

    /** One message refresh, run to its end, then the alerts it queued. */
    private void refresh() throws Exception {
        for (int i = 0; i < 2; i++) { // the second refresh starts after the first one's alert and count
            // The flag is reset before each request, so each wait ends only on that pass's own
            // onRefreshEnd.
            refreshed = false;
            MessageManager.RefreshListener listener = new MessageManager.RefreshListener() {
                public void onRefreshStart() {
                }

                public void onRefreshEnd() {
                    refreshed = true;
                }
            };
            MessageManager.getInstance().requestRefresh(listener);
            OfferTaskTest.await(() -> refreshed);
        }
        // Running the looper for 300 ms lets the alerts the refreshes queued play out before the
        // caller asserts on them.
        Start.run(300);
    }

    @Test
    public void onlyUnreadPopUpMessagesAlertAndTheNotificationSettingSilencesThem() throws Exception {
        Start.phone();
        Start.servers();
        // a device of its own, so the account holds only the welcome message (pop-up, unread)
        shadowOf((TelephonyManager) Start.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035640002");
        UserManager.getInstance().fetchUserInfo(Start.app(), null);
        backend.Store store = backend.BackendServer.start().store();
        // fetchUserInfo registers this device with the backend asynchronously, so the test waits
        // until the store can find the account for this device id.
        OfferTaskTest.await(() -> store.findAccount("356938035640002", "") != null);
        JsonObject account = store.findAccount("356938035640002", "");
        NotificationManager nm = (NotificationManager) Start.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Background state is asserted first, because the checks below look for alerts as
        // notifications and expect no dialog screen.
        assertFalse(ActivityTracker.getInstance().isForeground());

        // With notifications off, the welcome message still counts as unread, but no notification
        // with the id checked below is posted.
        SettingsStore.setNotificationEnabled(Start.app(), false);
        refresh();
        assertEquals(1, MessageManager.getInstance().getUnreadCount());
        assertNull(shadowOf(nm).getNotification(20160716));

        SettingsStore.setNotificationEnabled(Start.app(), true);
        JsonObject quiet = new JsonObject(); // not a pop-up
        quiet.addProperty("notify_type", 3);
        quiet.addProperty("show_type", 1);
        quiet.addProperty("title", "Quiet");
        // The new message reuses the welcome message's extend value, so the two differ only in
        // type, show type and title.
        quiet.add("extend", store.notificationsOf(account).get(0).get("extend"));
        store.addNotification(account, quiet);
        JsonObject read = quiet.deepCopy(); // a pop-up already read
        read.addProperty("show_type", 2);
        // addNotification returns the stored object, so setting status 1 on it marks that stored
        // copy read.
        store.addNotification(account, read).addProperty("status", 1);
        refresh();
        // The unread count is the welcome message plus the quiet one, 1 + 1 = 2; the read pop-up
        // is not counted. Even with notifications on, no notification is posted and no dialog
        // screen opens.
        assertEquals(2, MessageManager.getInstance().getUnreadCount());
        assertNull(shadowOf(nm).getNotification(20160716));
        assertNull(Start.find(DialogHelper.DialogActivity.class));
    }
}
