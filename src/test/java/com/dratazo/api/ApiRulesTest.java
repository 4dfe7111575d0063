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

import com.dratazo.common.net.HttpClient2.HttpResponse2;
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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Rules of the API layer: the reply envelope, the p encryption and signature, the command grammar. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private static final String KEY = "fedcba9876543210";
    private static HttpServer server;
    private static volatile int code;
    private static volatile String reply;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                if (reply == null) {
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

    @Test
    public void onlyStatusZeroSucceedsAndErrorRepliesKeepCodeStatusAndMessage() {
        // 403 with the envelope: the caller reads the code, the status and the message
        respond(403, "{\"status\":201,\"msg\":\"Redeem limit reached\",\"data\":null}");
        HttpResponse2 r = RallaVelApi.submitExchange(app, 1, 500, "me@example.com", "sku-5");
        assertFalse(ResponseUtils.isSuccess(r));
        assertEquals(403, ResponseUtils.getCode(r));
        assertEquals(201, ResponseUtils.getStatus(r));
        assertEquals("Redeem limit reached", ResponseUtils.getMessage(r));

        // HTTP 200 is not success by itself: the status decides
        respond(200, "{\"status\":3,\"msg\":\"already done\",\"data\":null}");
        r = RallaVelApi.finishGuide(app, 1);
        assertFalse(ResponseUtils.isSuccess(r));
        assertEquals(200, ResponseUtils.getCode(r));
        assertEquals(3, ResponseUtils.getStatus(r));

        // a body that is not the envelope: no body, status 1, the HTTP code still there
        respond(502, "<html>Bad gateway</html>");
        r = RallaVelApi.fetchInviterInfo(app);
        assertFalse(ResponseUtils.isSuccess(r));
        assertEquals(502, ResponseUtils.getCode(r));
        assertEquals(1, ResponseUtils.getStatus(r));
        assertNull(ResponseUtils.getMessage(r));
        assertNull(ResponseUtils.getData(r));

        // no reply at all: the exception is kept, code 0, status 1
        respond(0, null);
        r = RallaVelApi.fetchInviterInfo(app);
        assertNotNull(r.exception);
        assertFalse(ResponseUtils.isSuccess(r));
        assertEquals(0, ResponseUtils.getCode(r));
        assertEquals(1, ResponseUtils.getStatus(r));
    }

    private static String decryptHex(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"),
                new IvParameterSpec("0102030405060708".getBytes()));
        return new String(cipher.doFinal(bytes), "UTF-8");
    }

    @Test
    public void pIsFullLengthHexOfAesUnderASixteenCharacterKeyAndSignsCAsAModB() throws Exception {
        // any other key length is refused rather than used
        assertNull(AesUtil.encryptHex("{}", "fedcba987654321"));
        assertNull(AesUtil.encryptHex("{}", null));
        assertNull(AesUtil.encrypt("{}".getBytes(), "fedcba9876543210f"));

        // a ciphertext starting with a zero half-byte keeps its leading zeros in the hex text
        String text = null;
        for (int i = 0; text == null; i++) {
            if ((AesUtil.encrypt(("{\"n\":\"" + i + "\"}").getBytes(), KEY)[0] & 0xf0) == 0) {
                text = "{\"n\":\"" + i + "\"}";
            }
        }
        String p = RallaVelApi.encryptString(text);
        assertTrue(p, p.matches("0[0-9a-f]{31}"));
        assertEquals(text, decryptHex(p));

        // the anti-replay fields: a is the time's low 28 bits, b is 1..1000, c == a % b
        for (int i = 0; i < 300; i++) {
            JSONObject json = new JSONObject(decryptHex(RallaVelApi.encryptString(
                    new ParamsBuilder(app).withSignature().toQueryString())));
            long a = json.getLong("a"), b = json.getLong("b");
            long now = System.currentTimeMillis() & 0x0FFFFFFF;
            assertTrue(a + " " + now, a >= 0 && a <= now && now - a < 60000);
            assertTrue(String.valueOf(b), b >= 1 && b <= 1000);
            assertEquals(a % b, json.getLong("c"));
        }
    }

    private Intent run(Context context, String command) {
        CommandUtil.handleCommand(context, command);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void commandsRouteByNumberAndArgument() {
        // without a main screen the command goes to a new MainActivity
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Intent intent = run(app, "2#12");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.dratazo.rallavel.COMMAND", intent.getAction());
        assertEquals("2#12", intent.getStringExtra("extra_command"));

        ActivityTracker.getInstance().onActivityCreated(main, null);
        try {
            intent = run(main, "2#12");
            assertEquals(TaskDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(12, intent.getIntExtra("TaskDetailsActivity.KEY_OFFER_ID", -1));
            assertNull(run(main, "2#twelve")); // a malformed offer id opens nothing
            assertNull(run(main, "2"));

            intent = run(main, "4#bind_facebook");
            assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(3, intent.getIntExtra("extra_edit_type", -1));
            assertEquals(ProfileActivity.class.getName(), run(main, "4").getComponent().getClassName());

            intent = run(main, "9#2");
            assertEquals(OfferListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("2", intent.getStringExtra("extra_offer_type"));
            assertNull(run(main, "9"));

            intent = run(main, "11#http://127.0.0.1/faq");
            assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://127.0.0.1/faq", intent.getStringExtra("extra_url"));
            intent = run(main, "14#market://details?id=x");
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://details?id=x", intent.getDataString());
            assertNull(run(main, "42#x")); // an unknown number does nothing
        } finally {
            ActivityTracker.getInstance().onActivityDestroyed(main);
        }
    }
}
