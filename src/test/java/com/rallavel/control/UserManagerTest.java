package com.rallavel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.User;
import com.rallavel.offers.VerificationViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BiConsumer;

import backend.BackendServer;

/** The account calls against the backend stand-in: one account per device, updates stored or refused. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpResponse result;
    private boolean done;

    /** Runs one UserManager request and waits for its callback on the main thread. */
    private HttpResponse run(BiConsumer<Context, UserManager.RequestCallback> request) throws Exception {
        done = false;
        request.accept(app, new UserManager.RequestCallback() {
            public void onStart() {
            }

            public void onComplete(HttpResponse response) {
                result = response;
                done = true;
            }
        });
        for (int i = 0; i < 1000 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done);
        return result;
    }

    @Test
    public void fetchedUserIsTheStoredAccountAndUpdatesAreStoredOrRefused() throws Exception {
        BackendServer server = BackendServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "anid-1");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        UserManager users = UserManager.getInstance();

        assertTrue(ResponseUtils.isSuccess(run(users::fetchUserInfo)));
        User user = users.getUserInfo(app);
        assertEquals(server.store().findAccount("", "anid-1").get("id").getAsLong(), user.id);
        assertEquals("0", user.balance);
        assertEquals(user.id, ((User) ResponseUtils.getData(run(users::fetchUserInfo))).id);

        assertTrue(ResponseUtils.isSuccess(RallaVelApi.updateAccountField(app, "paypal_id", "me@example.com")));
        run(users::fetchStatus);
        assertEquals(user.id, users.getUserInfo(app).id);
        assertEquals("me@example.com", users.getUserInfo(app).paypalId);

        // a refused value: 400 with the message the editor shows, and nothing stored locally
        HttpResponse bad = run((c, cb) -> users.submitUserField(c, "email", "not-an-email", cb));
        assertFalse(ResponseUtils.isSuccess(bad));
        assertEquals(400, ResponseUtils.getCode(bad));
        assertEquals("Invalid e-mail address: not-an-email", ResponseUtils.getMessage(bad));
        assertEquals("", users.getUserInfo(app).email);

        // an e-mail code (type 257) goes to the e-mail check, which refuses a code never sent
        HttpResponse code = run((c, cb) -> VerificationViews.getInstance().verify(c, 257, "me@example.com", "000000",
                new VerificationViews.VerifyCallback() {
                    public void onSuccess(HttpResponse response) {
                        cb.onComplete(response);
                    }

                    public void onFailure(HttpResponse response) {
                        cb.onComplete(response);
                    }
                }));
        assertEquals("The verification code is wrong", ResponseUtils.getMessage(code));
    }
}
