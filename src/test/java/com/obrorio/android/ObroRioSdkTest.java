package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.stub.AdServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ObroRioSdkTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        System.setProperty("obrorio.config.url", server.configUrl());
        core().set(null, null);
    }

    static Field core() throws Exception {
        Field core = ObroRioSdk.class.getDeclaredField("core");
        core.setAccessible(true);
        return core;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 400 && !(met = condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    static final class Recorder implements EventStatusListener {
        final List<OffersState> states = new ArrayList<OffersState>();
        boolean offMain;

        @Override
        public void onStatusChanged(SdkEvent event, OffersState state) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            states.add(state);
        }
    }

    @Test
    public void reportsOfferStatusOnceConfigLoaded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObroRioSdk.init(activity, "app-key");
        ObroRioSdk.setUserId("user-1");
        final Recorder wall = new Recorder();
        ObroRioSdk.createEvent("Rofferwall", null).addListener(wall);
        waitFor(() -> wall.states.contains(OffersState.HAS_OFFERS));

        final Recorder missing = new Recorder();
        ObroRioSdk.createEvent("Missing", null).addListener(missing);
        waitFor(() -> !missing.states.isEmpty());
        assertEquals(OffersState.NO_OFFERS, missing.states.get(0));
        assertTrue(!wall.offMain && !missing.offMain);
    }

    @Test
    public void showsWallDeliversAckedRewardAndShowsAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObroRioSdk.init(activity, "app-key");
        ObroRioSdk.setUserId("user-1");
        final List<String> rewards = new ArrayList<String>();
        ObroRioSdk.setRewardsListener(new ObroRioSdk.RewardsListener() {
            @Override
            public void onRewardsChanged() {
            }

            @Override
            public void onReward(String amount, int quantity) {
                rewards.add(amount + ":" + quantity + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        final Recorder wall = new Recorder();
        SdkEvent event = ObroRioSdk.createEvent("Rofferwall", null);
        event.addListener(wall);
        waitFor(() -> wall.states.contains(OffersState.HAS_OFFERS));
        server.issueReward("user-1", "coins", 50);

        event.dispatch();
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(WebContainerActivity.class.getName(), started[0].getComponent().getClassName());
        String base = server.configUrl().replace("/config/default", "");
        assertTrue(started[0].getStringExtra("url").startsWith(base + "/wall?sid=user-1"));

        // The wall page reports the rewards the server issued through its "obrorio" bridge.
        ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class, started[0]).setup();
        ViewGroup container = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((android.webkit.WebView) container.getChildAt(1)).getJavascriptInterface("obrorio");
        InputStream in = new URL(base + "/rewards?sid=user-1").openStream();
        Method issued = bridge.getClass().getMethod("issued", String.class);
        issued.setAccessible(true);
        issued.invoke(bridge, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        waitFor(() -> rewards.contains("coins:50:true") && server.getAcks().contains("1000"));

        page.pause().stop().destroy();
        final SdkCore sdk = (SdkCore) core().get(null);
        waitFor(() -> sdk.flowManager.getState() == FlowManager.FlowState.Available);
        event.dispatch();
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(WebContainerActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void adColonyPlacementRunsThroughTheAdColonySdk() throws Exception {
        ObroRioSdk.init(Robolectric.buildActivity(Activity.class).setup().get(), "app-key");
        final Recorder video = new Recorder();
        SdkEvent event = ObroRioSdk.createEvent("Rvideo", null);
        event.addListener(video);
        waitFor(() -> video.states.contains(OffersState.HAS_OFFERS)
                && "active".equals(com.jirbo.adcolony.AdColony.statusForZone("vz1")));
        event.dispatch();
        final SdkCore sdk = (SdkCore) core().get(null);
        waitFor(() -> sdk.flowManager.getState() == FlowManager.FlowState.Unavailable);
        waitFor(() -> sdk.flowManager.getState() == FlowManager.FlowState.Available);
    }
}
