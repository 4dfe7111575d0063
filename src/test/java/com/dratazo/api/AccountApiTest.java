package com.dratazo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.dratazo.common.net.HttpClient2.HttpResponse2;
import com.dratazo.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The account calls against the backend stand-in: one account per device, updates stored or refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    @Test
    public void registerInfoAndUpdateReachTheStoredAccount() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "anid-1");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

        User first = (User) ResponseUtils.getData(RallaVelApi.registerAccount(app));
        assertEquals("0", first.balance);
        assertEquals(first.id, ((User) ResponseUtils.getData(RallaVelApi.registerAccount(app))).id);

        assertTrue(ResponseUtils.isSuccess(RallaVelApi.updateAccountField(app, "paypal_id", "me@example.com")));
        User info = (User) ResponseUtils.getData(RallaVelApi.fetchAccountInfo(app));
        assertEquals(first.id, info.id);
        assertEquals("me@example.com", info.paypalId);

        HttpResponse2 bad = RallaVelApi.updateAccountField(app, "email", "not-an-email");
        assertFalse(ResponseUtils.isSuccess(bad));
        assertEquals(400, ResponseUtils.getCode(bad));
        assertEquals("Invalid e-mail address: not-an-email", ResponseUtils.getMessage(bad));
    }
}
