/*
 * Robolectric tests against a local HttpServer that answers each request with the status and body
 * set by respond, or drops the connection when the body is null. They check how ResponseUtils
 * reads replies, that the plain client returns raw text, the AesUtil key rules and the p encoding
 * with its a, b and c fields, and how CommandUtil turns "number#argument" commands into started
 * activities. The server and the system properties naming it are set up once and shared by all
 * tests.
 */
package com.dratazo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dratazo.common.net.HttpClient.HttpRequest;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.net.HttpClientFactory;
import com.dratazo.common.util.AesUtil;
import com.dratazo.common.util.CommandUtil;
import com.dratazo.rallavel.BrowserActivity;
import com.dratazo.rallavel.EditActivity;
import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.OfferListActivity;
import com.dratazo.rallavel.ProfileActivity;
import com.dratazo.rallavel.TaskDetailsActivity;
import com.rallavel.control.ActivityTracker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Rules of the API layer: the reply envelope, the p encryption and signature, the command grammar
 * (ControlRulesTest takes commands 1, 5 and 6/11/empty without their argument). */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private static final String KEY = "fedcba9876543210";
    /**
     * Static so one server serves every test; code and reply are volatile because the server's
     * handler thread reads what the test thread writes.
     */
    private static HttpServer server;
    private static volatile int code;
    private static volatile String reply;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Only the first test creates the server; later ones reuse it and its port.
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back for the endpoint
            // property.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                if (reply == null) {
                    // Throwing from the handler makes the server close the exchange without a
                    // reply, so the client sees a failed request.
                    throw new IOException("connection dropped"); // closes without a reply
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("rallavel.api.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("rallavel.api.secret", KEY);
        }
    }

    private static void respond(int status, String body) {
        code = status;
        reply = body;
    }

    /**
     * Checks that the reply counts as a failure and that the HTTP code, the envelope status and
     * the message come back as given.
     */
    private static void assertFailed(HttpResponse r, int code, int status, String message) {
        assertFalse(ResponseUtils.isSuccess(r));
        assertEquals(code, ResponseUtils.getCode(r));
        assertEquals(status, ResponseUtils.getStatus(r));
        assertEquals(message, ResponseUtils.getMessage(r));
    }

    /**
     * The four replies cover an error envelope, a 200 whose status is not zero, a body that is not
     * an envelope, and a dropped connection.
     */
    @Test
    public void onlyStatusZeroSucceedsAndErrorRepliesKeepCodeStatusAndMessage() {
        // 403 with the envelope: the caller reads the code, the status and the message
        respond(403, "{\"status\":201,\"msg\":\"Redeem limit reached\",\"data\":null}");
        assertFailed(RallaVelApi.submitExchange(app, 1, 500, "me@example.com", "sku-5"), 403, 201, "Redeem limit reached");
        // HTTP 200 is not success by itself: the status decides
        respond(200, "{\"status\":3,\"msg\":\"already done\",\"data\":null}");
        assertFailed(RallaVelApi.finishGuide(app, 1), 200, 3, "already done");
        // a body that is not the envelope: no data, status 1, the HTTP code still there
        respond(502, "<html>Bad gateway</html>");
        HttpResponse r = RallaVelApi.fetchInviterInfo(app);
        assertFailed(r, 502, 1, null);
        assertNull(ResponseUtils.getData(r));
        // no reply at all: the exception is kept, code 0, status 1
        respond(0, null);
        r = RallaVelApi.fetchInviterInfo(app);
        assertNotNull(r.exception);
        assertFailed(r, 0, 1, null);
    }

    /**
     * A hand-built request with no callback, sent to the bare server address, must give back the
     * body exactly as sent.
     */
    @Test
    public void aRequestWithoutACallbackKeepsTheServersText() {
        respond(200, "plain text");
        HttpRequest request = new HttpRequest();
        request.setUrl("http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals("plain text", HttpClientFactory.create().execute(request).body);
    }

    /**
     * The first key is fifteen characters, one short of an AES-128 key, and KEY + KEY is
     * thirty-two; both calls must return null before the hex and signature checks run.
     */
    @Test
    public void pIsFullLengthHexOfAesUnderASixteenCharacterKeyAndSignsCAsAModB() throws Exception {
        // any other key length is refused rather than used
        assertNull(AesUtil.encryptHex("{}", "fedcba987654321"));
        assertNull(AesUtil.encrypt("{}".getBytes(), KEY + KEY)); // a valid AES-256 key, still refused

        // p is every byte of the ciphertext as two lowercase hex digits, leading zeros kept
        byte[] cipher = null;
        int i = 0;
        // Encrypts {"n":"1"}, {"n":"2"} and so on until the first cipher byte is below 0x10, so
        // its hex must begin with 0; a first byte of 0x0a must give "0a", not "a".
        while (cipher == null || (cipher[0] & 0xf0) != 0) {
            cipher = AesUtil.encrypt(("{\"n\":\"" + ++i + "\"}").getBytes(), KEY);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher) {
            hex.append(String.format("%02x", b));
        }
        // i still holds the number of the plaintext that produced that cipher, so encryptString
        // must return exactly the hex built above.
        assertEquals(hex.toString(), RallaVelApi.encryptString("{\"n\":\"" + i + "\"}"));

        // the anti-replay fields: a is the time's low 28 bits, b is 1..1000, c == a % b
        for (i = 0; i < 300; i++) {
            // Repeated 300 times so the checks meet many values of a and b; each pass builds the
            // signed query and parses it as JSON.
            JSONObject json = new JSONObject(new ParamsBuilder(app).withSignature().toQueryString());
            long a = json.getLong("a"), b = json.getLong("b");
            // now is masked like a, and a must lie under 60 s before it: with low bits at
            // 1,000,000, a may be anywhere from 940,001 to 1,000,000.
            long now = System.currentTimeMillis() & 0x0FFFFFFF;
            assertTrue(a + " " + now, a >= 0 && a <= now && now - a < 60000);
            assertTrue(String.valueOf(b), b >= 1 && b <= 1000);
            // c is checked against a % b computed here; for example, a = 1,000,003 and b = 1000
            // must give c = 3.
            assertEquals(a % b, json.getLong("c"));
        }
    }

    /**
     * Runs one command and returns the next activity the application was asked to start, or null
     * when the command started none.
     */
    private Intent run(Context context, String command) {
        CommandUtil.handleCommand(context, command);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void commandsRouteByNumberAndArgument() {
        // without a main screen the command goes to a new MainActivity
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // main is built but not created and not yet known to ActivityTracker, so the command goes
        // to a new MainActivity with the command string as an extra.
        Intent intent = run(app, "2#12");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.dratazo.rallavel.COMMAND", intent.getAction());
        assertEquals("2#12", intent.getStringExtra("extra_command"));

        // Registering main makes commands open their target screens; the finally block unregisters
        // it so later tests again see no main screen.
        ActivityTracker.getInstance().onActivityCreated(main, null);
        try {
            intent = run(app, "0"); // from no Activity (a receiver, a service): in a new task
            // Command 0 opens MainActivity itself.
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            intent = run(main, "2#12");
            assertEquals(TaskDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(12, intent.getIntExtra("TaskDetailsActivity.KEY_OFFER_ID", -1));
            // None of these starts anything: a non-numeric offer id, command 2 with no id, command
            // 9 with no argument, and the unknown command 99.
            for (String command : new String[] {"2#twelve", "2", "9", "99#x"}) { // malformed, missing, unknown
                assertNull(command, run(main, command));
            }
            intent = run(main, "4#bind_facebook");
            assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
            // The argument bind_facebook selects edit type 3, while command 4 with no argument
            // opens ProfileActivity instead.
            assertEquals(3, intent.getIntExtra("extra_edit_type", -1));
            assertEquals(ProfileActivity.class.getName(), run(main, "4").getComponent().getClassName());
            intent = run(main, "11#http://127.0.0.1/faq");
            assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
            // Command 11 passes its whole argument, colons and slashes included, as extra_url.
            assertEquals("http://127.0.0.1/faq", intent.getStringExtra("extra_url"));
            intent = run(main, "9#2");
            assertEquals(OfferListActivity.class.getName(), intent.getComponent().getClassName());
            // Command 9 passes the offer type on as the string "2", not as an int.
            assertEquals("2", intent.getStringExtra("extra_offer_type"));
            intent = run(main, "14#market://details?id=x");
            // Command 14 starts a plain view intent on its argument instead of one of the app's
            // screens.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://details?id=x", intent.getDataString());
        } finally {
            ActivityTracker.getInstance().onActivityDestroyed(main);
        }
    }
}
