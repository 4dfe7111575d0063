/*
 * Runs ObrorioOffer against a local AdServer through one full cycle: initialize, show the wall,
 * deliver a reward and get it acknowledged, then show again. Progress is detected from ShadowLog
 * entries tagged EventTracker and from the server's recorded acks, polled with waitFor. The wall
 * page is built from the started intent, and the reward is pushed in through its obrorio
 * JavaScript bridge. The second show happens only after the SDK's flow manager, read by
 * reflection, is Available again.
 */
package com.dratazo.rallavel.thirdoffer;

import static com.obrorio.android.ObroRioSdkTest.core;
import static com.obrorio.android.ObroRioSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrorio.android.SdkCore;
import com.obrorio.android.flowrunner.DefaultFlowManager;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.stub.AdServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObrorioOfferTest {
    private AdServer server;

    @After
    public void tearDown() {
        // The server is created inside the test, so it is stopped here after each run.
        server.stop();
    }

    /**
     * Only an exact match of the message among the EventTracker entries counts.
     */
    static boolean tracked(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.equals(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsWallDeliversAckedRewardAndShowsAgain() throws Exception {
        server = AdServer.start();
        // The property is set before initialize so the SDK loads its config from this server.
        System.setProperty("obrorio.config.url", server.configUrl());
        // Clears what core() holds before a new offer is initialized; the same handle is read with
        // get(null) below.
        core().set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ObrorioOffer offer = new ObrorioOffer();
        offer.initialize(activity, "user-1");
        waitFor(() -> tracked("sdk_init obrorio success"));
        // The reward is issued only after initialization was tracked as successful.
        server.issueReward("user-1", "coins", 50);

        offer.show();
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it polled.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(WebContainerActivity.class.getName(), started[0].getComponent().getClassName());
        // For a config URL ending in /config/default, base is everything before that suffix.
        String base = server.configUrl().replace("/config/default", "");
        assertTrue(started[0].getStringExtra("url").startsWith(base + "/wall?sid=user-1"));

        // The wall page reports the rewards the server issued through its "obrorio" bridge.
        ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class, started[0]).setup();
        // The WebView is the second child of the content view's first child.
        ViewGroup container = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((WebView) container.getChildAt(1)).getJavascriptInterface("obrorio");
        Method issued = bridge.getClass().getMethod("issued", String.class);
        issued.setAccessible(true);
        // The delimiter \A makes Scanner return the whole response body as one token, which is
        // passed to the bridge's issued method.
        issued.invoke(bridge, new Scanner(new URL(base + "/rewards?sid=user-1").openStream(), "UTF-8").useDelimiter("\\A").next());
        // Waits until the reward is tracked and the server's acks contain 1000.
        waitFor(() -> tracked("sdk_reward obrorio coins_50") && server.getAcks().contains("1000"));

        page.pause().stop().destroy();
        // flowManager is private, so it is read by reflection from the current core.
        Field flowManager = SdkCore.class.getDeclaredField("flowManager");
        flowManager.setAccessible(true);
        final DefaultFlowManager flows = (DefaultFlowManager) flowManager.get(core().get(null));
        // Showing again waits for the flow to be Available, after the destroyed page has ended the
        // first one.
        waitFor(() -> flows.getState() == FlowManager.FlowState.Available);
        offer.show();
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(WebContainerActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
