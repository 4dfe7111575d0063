/*
 * Covers the ways a new account gets verified: by an email code from the menu, and by Facebook or
 * Google sign-in from the verification screen. It runs against a local backend that is started
 * once, while System.out is copied into log, so tests can read the mail text the server prints.
 * The static helpers phone, newUser, newAccount, until, user and enter are also used by other
 * tests. phone gives each call a new device id, so newUser then registers a separate account.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dratazo.model.User;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.gson.JsonObject;
import com.rallavel.control.UserManager;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Static, so it keeps collecting output across tests until reset() is called.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Stays null until the first phone() call, then keeps the same running server for the rest of
     * the JVM.
     */
    static backend.BackendServer server;

    /** A phone with a new device id, the servers (started once: the app reads their address once). */
    @Before
    public void setUp() throws Exception {
        phone();
    }

    /**
     * Resets Start's activity lists and phone identity, then sets one id as both the telephony
     * device id and ANDROID_ID, and returns that id.
     */
    static String phone() throws Exception {
        Start.phone();
        if (server == null) {
            final PrintStream out = System.out;
            // Each byte goes to the original stream and to log, so output stays visible while
            // tests can search it.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    log.write(b);
                }
            }, true));
            server = backend.BackendServer.start();
        }
        // nanoTime makes the id differ from call to call, so each call looks like a new device.
        String id = String.valueOf(System.nanoTime());
        shadowOf((TelephonyManager) Start.app().getSystemService("phone")).setDeviceId(id);
        Settings.Secure.putString(Start.app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    /** A new account for this device, registered as the first start does. */
    static User newUser() throws Exception {
        // Compares by reference: it waits until user() returns an object other than the one held
        // before the fetch.
        User before = user();
        UserManager.getInstance().fetchUserInfo(Start.app(), null);
        until(() -> user() != before);
        return user();
    }

    /** A new device and its new account, as the backend keeps it. */
    static JsonObject newAccount() throws Exception {
        String id = phone();
        newUser();
        // The backend record is looked up with the id as both of its arguments.
        return server.store().findAccount(id, id);
    }

    /** Runs the app until the condition holds: the server answers in real time, not app time. */
    static void until(BooleanSupplier condition) throws Exception {
        // At most 1000 steps of 50 ms, so 50 s of app time. Each step also sleeps 10 ms of real
        // time, giving the server at least 10 s to answer before the assertion below fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Start.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static User user() {
        return UserManager.getInstance().getUserInfo(Start.app());
    }

    /**
     * Sets the input's text, clicks the button and runs 100 ms of app time so the click's effects
     * land.
     */
    static void enter(Activity activity, int input, String text, int button) throws Exception {
        ((TextView) activity.findViewById(input)).setText(text);
        activity.findViewById(button).performClick();
        Start.run(100);
    }

    @Test
    public void emailCodeFromTheMenuVerifiesTheAccount() throws Exception {
        // A new account is unverified, and the main screen shows its red point.
        assertFalse(newUser().verified);
        Activity main = Start.launch(new Intent(Start.app(), MainActivity.class));
        View redPoint = main.findViewById(R.id.red_point);
        assertEquals(View.VISIBLE, redPoint.getVisibility());
        main.findViewById(R.id.reward).performClick();
        Start.run(300);
        SelectVerifyActivity select = Start.find(SelectVerifyActivity.class);
        select.findViewById(R.id.email_view).performClick();

        // Clearing log means the check below only sees output from the invalid attempt.
        log.reset();
        // An address without a dot in its domain must be rejected on the device with a toast, with
        // no mail request logged and no VerifyActivity opened.
        enter(select, R.id.input_view, "someone@example", R.id.go_to_verify);
        assertEquals(select.getString(R.string.error_email_invalid_message), ShadowToast.getTextOfLatestToast());
        assertFalse(log.toString(), log.toString().contains("send_verification_email"));
        assertNull(Start.find(VerifyActivity.class));

        enter(select, R.id.input_view, "someone@example.com", R.id.go_to_verify);
        until(() -> Start.find(VerifyActivity.class) != null);
        VerifyActivity verify = Start.find(VerifyActivity.class);
        // Captures the digits of the code that the backend printed for this address.
        Matcher mail = Pattern.compile("mail to someone@example.com: your verification code is (\\d+)").matcher(log.toString());
        assertTrue(log.toString(), mail.find());

        // A wrong code keeps the account unverified and leaves VerifyActivity open.
        enter(verify, R.id.input_view, "1234567", R.id.confirm);
        until(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(user().verified);
        assertNotNull(Start.find(VerifyActivity.class));
        enter(verify, R.id.input_view, mail.group(1), R.id.confirm);
        until(() -> Start.find(CountrySelectActivity.class) != null); // the menu's reward goes on there
        assertTrue(user().verified);
        assertEquals("someone@example.com", user().email);
        // After a correct code, the selection screen has finished.
        assertNull(Start.find(SelectVerifyActivity.class));
        // The red point hides only after verification, possibly later than the screen change.
        until(() -> redPoint.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void facebookSignInLinksAndVerifies() throws Exception {
        newUser();
        // Launched directly with the KEY_GO_TO_ACTIVITY extra, without going through the menu.
        Activity select = Start.launch(new Intent(Start.app(), SelectVerifyActivity.class).putExtra("KEY_GO_TO_ACTIVITY", 3));
        select.findViewById(R.id.facebook_view).performClick();
        until(select::isFinishing);
        assertTrue(user().verified);
        // The linked Facebook id must equal the user_id stored in that shared-preferences file.
        assertEquals(Start.app().getSharedPreferences("facebook_stand_in", 0).getString("user_id", null), user().facebookId);
    }

    @Test
    public void googleSignInLinksAndVerifies() throws Exception {
        newUser();
        Activity select = Start.launch(new Intent(Start.app(), SelectVerifyActivity.class).putExtra("KEY_GO_TO_ACTIVITY", 3));
        select.findViewById(R.id.google_plus_view).performClick();
        // The Google request is captured as a start-for-result, run in a built SignInHubActivity,
        // and that activity's result is fed back to the selection screen.
        ShadowActivity.IntentForResult signIn = shadowOf(select).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(select).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        until(select::isFinishing);
        assertTrue(user().verified);
        assertEquals(Start.app().getSharedPreferences("gms_sign_in_stand_in", 0).getString("account_id", null), user().googleId);
    }
}
