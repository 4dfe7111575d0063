/*
 * Drives a backend credit through the app's message path from end to end. The refresh broadcast
 * posts a notification for the credit and schedules the next refresh, the inbox lists it next to
 * the earlier welcome message, and opening it marks it read both locally and on the backend. State
 * is shared through the backend store, whose account record newUser returns, and the
 * MessageManager singleton that counts unread messages. Each step waits on that state before it
 * asserts.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.rallavel.offers.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void rewardInTheBackgroundNotifiesThenInboxListsItUnreadAndDetailMarksItRead() throws Exception {
        JsonObject account = OfferTaskTest.newUser();
        backend.Store store = backend.BackendServer.start().store();
        store.credit(account, 5, "Friend bonus");
        // in the background, the message alarm's refresh posts a notification
        Intent alarm = new Intent("com.dratazo.rallavel.REFRESH_MESSAGE").setClass(Start.app(), RewardReceiver.class);
        // Calls the receiver directly instead of waiting for the alarm. The 300000 ms delay it
        // carries is checked below against the next alarm, whose refresh carries 600000 ms, twice
        // as long.
        new RewardReceiver().onReceive(Start.app(), alarm.putExtra("extra_delay", 300000L));
        NotificationManager nm = (NotificationManager) Start.app().getSystemService(Context.NOTIFICATION_SERVICE);
        OfferTaskTest.await(() -> shadowOf(nm).getNotification(20160716) != null);
        Notification notification = shadowOf(nm).getNotification(20160716);
        assertEquals("Friend bonus", shadowOf(notification).getContentTitle());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) Start.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(600000L, shadowOf(next.operation).getSavedIntent().getLongExtra("extra_delay", 0));

        Activity inbox = Start.launch(new Intent(Start.app(), MessageActivity.class));
        OfferTaskTest.await(() -> Start.texts(inbox).contains("Friend bonus"));
        List<String> texts = Start.texts(inbox);
        assertTrue(texts.toString(), texts.contains("Friend bonus") && texts.contains("Welcome"));
        // There are two unread messages here, the welcome message and the credit, so tapping one
        // should leave exactly one.
        assertEquals(2, MessageManager.getInstance().getUnreadCount());
        OfferTaskTest.tap(inbox.getWindow().getDecorView(), "Friend bonus");
        OfferTaskTest.await(() -> MessageManager.getInstance().getUnreadCount() == 1);
        assertTrue(Start.texts(Start.find(MessageDetailActivity.class)).contains("You earned 5 points: Friend bonus"));
        // The newest backend notification is the credit that was just opened, and its status of 1
        // shows the read reached the server.
        List<JsonObject> messages = store.notificationsOf(account);
        assertEquals(1, messages.get(messages.size() - 1).get("status").getAsInt());
        assertEquals(1, MessageManager.getInstance().getUnreadCount());
    }
}
