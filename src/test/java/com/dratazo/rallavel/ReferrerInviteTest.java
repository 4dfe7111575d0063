/*
 * Delivers an install referrer before any user is stored. It checks that the inviter id is kept in
 * AppPreferences without reaching the backend, and that starting the app from LoadingActivity then
 * sends it. The referrer extra is URL-encoded and decodes to invite_id=<id>&utm_source=facebook.
 */
package com.dratazo.rallavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** An install referrer that comes before the user is stored: the invite is kept and sent by the INVITE action at start. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerInviteTest {

    @Test
    public void inviteWithoutUserIsKeptAndSentOnceTheUserIsStored() throws Exception {
        Start.phone();
        Start.servers();
        JsonObject inviter = BackendServer.start().store().createAccount("", "inviter-device");
        String id = inviter.get("id").getAsString();
        Start.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "invite_id%3D" + id + "%26utm_source%3Dfacebook"));
        Start.runUntil(() -> new AppPreferences(Start.app()).getInvitationCode() != null, 20000);
        assertEquals(id, new AppPreferences(Start.app()).getInvitationCode());
        // With no invite_count yet, nothing was sent while no user existed.
        assertFalse(inviter.has("invite_count"));

        Start.launch(new Intent(Start.app(), LoadingActivity.class));
        // Starting the app creates the user, and the kept invite then raises the inviter's count
        // to 1 and links the new account to the inviter.
        Start.runUntil(() -> inviter.has("invite_count"), 30000);
        assertEquals(1, inviter.get("invite_count").getAsInt());
        assertEquals(id, BackendServer.start().store().findAccount("356938035643809", "").get("inviter_id").getAsString());
    }
}
