/*
 * Tests the SDK's public entry points under Robolectric against a local ad server, whose config
 * URL is passed in through a system property. Before each test, the static core field is cleared
 * by reflection so that init builds a fresh SDK; other test classes reuse core() and waitFor.
 * waitFor polls a condition and idles the main looper between tries, so work posted to the main
 * thread gets to run. Recorder collects offer states and notes whether any of them arrived off the
 * main thread.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.flowrunner.WebFlow;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.views.PendingViewManager;
import com.obrorio.stub.AdServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObroRioSdkTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        // Points the SDK's config loading at the local server before any test calls init.
        System.setProperty("obrorio.config.url", server.configUrl());
        // A static field, so set and get take null as the instance.
        core().set(null, null);
    }

    /** The SDK's static core; tests set it to null so each starts a fresh SDK. */
    public static Field core() throws Exception {
        Field core = ObroRioSdk.class.getDeclaredField("core");
        core.setAccessible(true);
        return core;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = false;
        // Up to 400 tries, 50 ms apart, about 20 s; the result is stored inside the loop
        // condition, so a condition met on the last try still counts.
        for (int i = 0; i < 400 && !(met = condition.call()); i++) {
            // Runs whatever is queued on the main looper, so callbacks posted there can arrive
            // between polls.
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
            // Sticky: a single callback off the main looper keeps it true.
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
        // An event name that the config lacks still gets a callback, and its first state must be
        // NO_OFFERS.
        waitFor(() -> !missing.states.isEmpty());
        assertEquals(OffersState.NO_OFFERS, missing.states.get(0));
        // Both listeners were only ever called on the main looper.
        assertTrue(!wall.offMain && !missing.offMain);
    }

    @Test
    public void adColonyPlacementRunsThroughTheAdColonySdk() throws Exception {
        ObroRioSdk.init(Robolectric.buildActivity(Activity.class).setup().get(), "app-key");
        final Recorder video = new Recorder();
        SdkEvent event = ObroRioSdk.createEvent("Rvideo", null);
        event.addListener(video);
        waitFor(() -> video.states.contains(OffersState.HAS_OFFERS)
                && "active".equals(com.jirbo.adcolony.AdColony.statusForZone("vz1")));
        com.jirbo.adcolony.AdColony.configure(null, null, null, "gone"); // a zone no config has
        event.dispatch();
        final SdkCore sdk = (SdkCore) core().get(null);
        // Dispatching after the zone is gone must turn the flow manager Unavailable and then
        // Available again.
        waitFor(() -> sdk.flowManager.getState() == FlowManager.FlowState.Unavailable);
        waitFor(() -> sdk.flowManager.getState() == FlowManager.FlowState.Available);
        final boolean[] ran = {false};
        // A marker task posted to the runner; waiting for it gives tasks queued earlier a chance
        // to run before the log check.
        TaskRunner.getInstance().post(() -> ran[0] = true);
        waitFor(() -> ran[0]);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("AvailabilityTask")));
    }

    @Test
    public void aRewardWithoutAListenerAndARetireWithoutAHostDoNothing() {
        // Passes only if neither call throws: a reward with no listener set, and a retire on a
        // WebFlow built from nulls.
        new HyprListenerAdapter(new SdkCore()).onReward("coins", 5);
        new WebFlow(null, null, null, null, null, null).retire();
    }

    @Test
    public void pendingViewsKeepAPairPersistent() {
        final List<Object> flags = new ArrayList<Object>();
        final Object views = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ViewHub.ViewCallbacks.class}, (proxy, method, args) -> flags.add(args[2]));
        PendingViewManager manager = new PendingViewManager();
        // Sent before any delegate exists, so the manager must hold the pair and hand it on once
        // the delegate is set.
        manager.getCallbacks().showPair("k", "queued", true);
        manager.setDelegate((ViewHub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ViewHub.class}, (proxy, method, args) -> views));
        manager.getCallbacks().showPair("k", "forwarded", true);
        // The proxy records the third argument of each call, the persistent flag; both the queued
        // pair and the forwarded pair must arrive with true.
        assertEquals("[true, true]", flags.toString());
    }
}
