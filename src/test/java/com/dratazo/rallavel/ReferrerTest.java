/*
 * Stores the device's user first, then delivers an install referrer. It checks that the backend
 * links the account to the inviter, counts and rewards the invite, and records the utm_source as
 * the account's channel, and that the app's cached user picks up the inviter id.
 */
package com.dratazo.rallavel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.rallavel.control.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** An install referrer broadcast for a device whose user is stored: inviter linked, channel sent. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void referrerLinksInviterAndStoresChannel() throws Exception {
        Start.phone();
        Start.servers();
        JsonObject inviter = BackendServer.start().store().createAccount("", "inviter-device");
        UserManager.getInstance().fetchUserInfo(Start.app(), null);
        // The user must be stored before the broadcast, because this flow covers the case where
        // the invite is sent at once.
        Start.runUntil(() -> UserManager.getInstance().getUserInfo(Start.app()) != null, 20000);

        String referrer = "invite_id%3D" + inviter.get("id").getAsString() + "%26utm_source%3Dfacebook";
        Start.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        Start.runUntil(() -> inviter.has("invite_count"), 20000);

        JsonObject account = BackendServer.start().store().findAccount("356938035643809", "");
        assertEquals(1, inviter.get("invite_count").getAsInt());
        assertEquals(inviter.get("id").getAsString(), account.get("inviter_id").getAsString());
        // The channel may arrive after the invite count, so it has its own wait.
        Start.runUntil(() -> account.has("chn"), 20000);
        assertEquals("facebook", account.get("chn").getAsString());
        assertEquals("50", inviter.get("balance").getAsString()); // the invite reward, an income of the inviter
        assertEquals(inviter.get("id").getAsString(), UserManager.getInstance().getUserInfo(Start.app()).inviterId);
    }
}
