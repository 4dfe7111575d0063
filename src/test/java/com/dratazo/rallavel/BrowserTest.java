/*
 * Opens the FAQ and mini-game pages from the main screen of a newly signed-in user, and inspects
 * the BrowserActivity WebView through its shadow. The FAQ test takes the JsBridge registered as
 * "rallavel", encrypts a JSON parameter and sends it to the account info endpoint, expecting
 * status 0 and this user's id. The game test waits for NotifyService to set the game URL, then
 * checks the loaded URL's query and the ad broadcast.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dratazo.model.User;
import com.dratazo.rallavel.notify.NotifyService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallavel.control.JsBridge;
import com.rallavel.fun.free.R;
import com.rallavel.view.HomeHeadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    User user;
    Activity main;

    @Before
    public void setUp() throws Exception {
        SignInTest.phone();
        user = SignInTest.newUser();
        main = Start.launch(new Intent(Start.app(), MainActivity.class));
    }

    /**
     * Returns the Robolectric shadow of the activity's webview, which records the last loaded URL
     * and the registered JavaScript interfaces.
     */
    static ShadowWebView webViewOf(Activity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webview));
    }

    @Test
    public void faqFromTheMenuAndItsBridgeEncryptsParamsTheBackendReads() throws Exception {
        main.findViewById(R.id.help).performClick();
        Start.run(300);
        ShadowWebView web = webViewOf(Start.find(BrowserActivity.class));
        assertEquals("http://offerwall.example/page/faq", web.getLastLoadedUrl());

        String p = ((JsBridge) web.getJavascriptInterface("rallavel")).encryptParams("{\"page\":\"faq\"}");
        // The encrypted value goes into the query string unchanged; a reply carrying this user's
        // id shows the server read it as this user's request.
        try (InputStream in = new URL(SignInTest.server.baseUrl() + "/api/v1/account/info?p=" + p).openStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(0, reply.get("status").getAsInt());
            assertEquals(user.id, reply.getAsJsonObject("data").get("id").getAsLong());
        }
    }

    @Test
    public void miniGameGetsLocaleAndVersionAndItsAd() throws Exception {
        Start.startService(new Intent(Start.app(), NotifyService.class)); // as the start does: the preset names the game
        SignInTest.until(() -> NotifyService.miniGameUrl != null);
        main.findViewById(R.id.game_layout).performClick();
        Start.run(300);
        BrowserActivity browser = Start.find(BrowserActivity.class);
        // The loaded URL must be the game URL, matched literally, followed by lc= with a
        // word-character locale and vc=1.
        assertTrue(webViewOf(browser).getLastLoadedUrl().matches(java.util.regex.Pattern.quote(NotifyService.miniGameUrl) + "\\?lc=\\w+&vc=1"));
        assertTrue(shadowOf(Start.app()).getBroadcastIntents().stream()
                .anyMatch(i -> HomeHeadView.ACTION_SHOW_AD.equals(i.getAction())));
        ((JsBridge) webViewOf(browser).getJavascriptInterface("rallavel")).showGameOverAd();
        // After the game-over ad hook is called directly, as page script would call it, the looper
        // runs so the work it posted can finish.
        Start.run(300);
    }
}
