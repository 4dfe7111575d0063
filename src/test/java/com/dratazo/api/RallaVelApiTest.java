/*
 * Checks the p value for three request shapes against a local HttpServer that records the method,
 * path, raw query and p header of the last request and returns a success envelope. The test
 * decrypts p itself with AES/CBC/PKCS5Padding under KEY and a fixed IV. For GET, p is hex in the
 * query; for POST, hex in a header; for the byte POST, Base64 of an encrypted Params protobuf.
 * Each decoded payload is compared with LocaleInfo and with the call's arguments.
 */
package com.dratazo.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import com.dratazo.model.IndexTask;
import com.dratazo.proto.Params;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Each kind of request RallaVelApi builds carries a p that decrypts to what ParamsBuilder put in. */
@RunWith(RobolectricTestRunner.class)
public class RallaVelApiTest {
    private static final String KEY = "0123456789abcdef";
    private HttpServer server;
    /**
     * Written by the server's handler thread during each API call and read by the test only after
     * that call returns.
     */
    private String method, path, query, header;

    @After
    public void stop() {
        // Stops this test's server with no delay, freeing its port.
        server.stop(0);
    }

    private static byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"),
                new IvParameterSpec("0102030405060708".getBytes()));
        return cipher.doFinal(data);
    }

    private static JSONObject fromHex(String hex) throws Exception {
        // Two hex digits per byte: "0a1f" becomes the bytes 0x0a and 0x1f.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new JSONObject(new String(decrypt(bytes), "UTF-8"));
    }

    private static void assertBase(JSONObject json, Application app) throws Exception {
        assertEquals(LocaleInfo.getAnid(app), json.getString("anid"));
        assertEquals(LocaleInfo.getImei(app), json.getString("imei"));
    }

    @Test
    public void pCarriesTheParamsForGetPostAndBytePost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            header = exchange.getRequestHeaders().getFirst("p");
            // Only the index_tasks path gets a one-task array as data; every other path gets an
            // empty object.
            String data = path.endsWith("index_tasks") ? "[{\"title\":\"Play\",\"command\":\"5#\"}]" : "{}";
            byte[] body = ("{\"status\":0,\"msg\":\"\",\"data\":" + data + "}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("rallavel.api.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("rallavel.api.secret", KEY);
        Application app = RuntimeEnvironment.getApplication();

        // GET: p in the query
        List<?> tasks = (List<?>) ResponseUtils.getData(RallaVelApi.fetchIndexTasks(app));
        assertEquals("GET /api/v1/index_tasks", method + " " + path);
        assertEquals("5#", ((IndexTask) tasks.get(0)).command);
        // substring(2) skips the leading "p=", so p must come first in the query; it is
        // URL-decoded before the hex is parsed.
        String p = URLDecoder.decode(query.substring(2), "UTF-8");
        JSONObject json = fromHex(p);
        assertBase(json, app);
        assertEquals(LocaleInfo.getLocale(app), json.getString("lc"));

        // POST: p in a header
        RallaVelApi.finishGuide(app, 2);
        assertEquals("POST /api/v1/newbie/finish_guide", method + " " + path);
        json = fromHex(header);
        assertBase(json, app);
        assertEquals("2", json.getString("step"));

        // byte POST: p is Base64 of the encrypted protobuf
        RallaVelApi.acceptOffer(app, 42, 3, "gaid-1");
        assertEquals("POST /api/v1/offer/42/accept", method + " " + path);
        // The header is Base64-decoded, decrypted with the same key and IV, and then parsed as
        // OfferParams.
        Params.OfferParams offer = Params.OfferParams.parseFrom(decrypt(Base64.decode(header, Base64.DEFAULT)));
        assertEquals(42, offer.getOfferId());
        assertEquals(3, offer.getAction());
        assertEquals("gaid-1", offer.getGaid());
        // did comes from LocaleInfo, not from the arguments of acceptOffer.
        assertEquals(LocaleInfo.getDid(app), offer.getDid());
    }
}
