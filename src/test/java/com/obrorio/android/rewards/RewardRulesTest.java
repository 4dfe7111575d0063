/*
 * Covers the rewards manager's completion and ack rules, the downloader's retries and shutdown,
 * the resuming of partial files, and how event offers follow the flow runner and their ttl. A
 * local HTTP server answers every path with the body held in reply and counts requests in hits.
 * Its /slow path counts down the slow latch and then stalls for 30 s, giving a request that is
 * still open at shutdown. setUp builds a RewardsManager whose listener appends "key:amount" to
 * delivered and whose default flow's ack URL points at that server. Tests feed announcements and
 * issued rewards through helper methods and poll with the SDK test's waitFor.
 */
package com.obrorio.android.rewards;

import static com.obrorio.android.ObroRioSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.OffersState;
import com.obrorio.android.SdkEvent;
import com.obrorio.android.config.JsonDataStore;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.download.HttpTransport;
import com.obrorio.android.download.PartialFileStream;
import com.obrorio.android.dynamic.DynamicConfig;
import com.obrorio.android.event.Event;
import com.obrorio.android.event.FlowsConfig;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.offers.OfferRepository;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the SDK's rewards, acks, downloads and event status rest on. */
@RunWith(RobolectricTestRunner.class)
public class RewardRulesTest {
    private HttpServer server;
    private String base;
    /**
     * Body of every reply; tests change it to see how the text of the ack reply affects rewards.
     */
    private volatile String reply = "1";
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened when the /slow request arrives, so a test knows the request is in flight.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private final List<String> delivered = new ArrayList<String>();
    private RewardsManager manager;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                slow.countDown();
                LockSupport.parkNanos(30000000000L);                    // answers only after 30 s
            }
            // The length comes from the string, which matches the UTF-8 byte count only because
            // the replies are ASCII.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes("UTF-8"));
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        TaskRunner.getInstance().flush(); // the SDK's task thread runs ack replies
        // The action poster ignores every call, and the view hub is a proxy that answers null.
        manager = new RewardsManager((action, listener) -> { }, stub(ViewHub.class, null), new DeviceInfo(),
                new OfferRepository(null, null), null, null, null);
        manager.setListener(new RewardsManager.RewardsListener() {
            public void onRewardsChanged() { }
            public void onReward(String rewardKey, int amount) {
                delivered.add(rewardKey + ":" + amount);
            }
        });
        // The default flow carries an ack URL on the local server with an empty url_info, and
        // starts with is_available unset.
        manager.updateConfig(new CompletionState(new JsonDataStore("{'flows':{'__default_flow__':{'container':'fullscreen',"
                + "'vic':'r','ttl':60,'container_config':{'urls':{'ack':{'url':'" + base + "/ack','url_info':[]}}}}}}"), null));
    }

    static <T> T stub(Class<T> type, Object answer) {
        // Every call on the proxy returns answer, so one value serves for all of the type's
        // methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> answer));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void announce(String ids) throws Exception {
        // Wraps the ids, a JSON object mapping each id to a code, in a rewards_available event and
        // hands its completions to the manager.
        manager.handleAnnouncement(new CompletedRewardEvent("rewards_available",
                new JSONObject("{'completion_ids':" + ids + "}")).getCompletions());
    }

    private void issue(String rewards) throws Exception {
        // Runs the issued-rewards task on the test thread, then idles the main looper so listener
        // callbacks posted there are delivered before the test checks.
        new IssuedRewardsTask(new IssuedListener(manager), new JSONObject("{'rewards':" + rewards + "}")).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean available() {
        // is_available on the default flow, false when unset.
        return manager.completionState.getFlow("__default_flow__").node.getBoolean("is_available", false);
    }

    @Test
    public void completionsAreRewardedOnceAndOnlyForcedOnesComeBack() throws Exception {
        assertFalse(available());
        announce("{'1':'e','2':'e','3':'x'}");      // an unknown code counts as enqueued
        assertTrue(available());
        // Ids 1 and 3 are paid in one reward of 50; the amount is given as a string here and as a
        // number later.
        issue("[{'reward_id':'coins','amount':'50','completion_ids':'1,3'}]");
        assertEquals("[coins:50]", delivered.toString());
        assertTrue(manager.completionState.getIgnoredIds().contains(2L)); // announced, not in the batch
        assertFalse(available());
        waitFor(() -> hits.get() == 1 && manager.ackRequest == null);   // the ack went out
        issue("[{'reward_id':'coins','amount':50,'completion_ids':'1'}]");
        assertEquals(1, delivered.size());                              // an issued id is never paid twice
        announce("{'1':'e','2':'e'}");
        assertFalse(available());                                       // issued and ignored ids stay out
        // Code f forces id 2 back: it leaves the ignored set and makes the flow available again.
        announce("{'2':'f'}");
        assertTrue(available());                                        // forced: un-ignored, announced again
    }

    @Test
    public void onlyAnAckOfOneOrNoRewardsReenablesRewards() throws Exception {
        announce("{'1':'e'}");
        // Sets up a disabled state that only a fitting ack reply may undo.
        manager.disableRewards();
        assertFalse(available());
        // The __NO_REWARDS__ marker counts as reaching the server: rewards are re-enabled without
        // any request, and announced id 1 goes to the ignored set.
        issue("[{'reward_id':'__NO_REWARDS__'}]");
        assertTrue(manager.rewardsEnabled);                             // the server was reached
        assertTrue(manager.completionState.getIgnoredIds().contains(1L));
        assertEquals(0, hits.get());                                    // nothing issued, nothing acked
        manager.disableRewards();
        // An ack answered with 0 leaves rewards disabled.
        reply = "0";
        announce("{'2':'e'}");
        issue("[{'reward_id':'coins','amount':5,'completion_ids':'2'}]");
        waitFor(() -> hits.get() == 1 && manager.ackRequest == null);
        assertFalse(manager.rewardsEnabled);
        // A trailing newline after 1 still counts as the re-enabling reply.
        reply = "1\n";
        announce("{'3':'e'}");
        issue("[{'reward_id':'coins','amount':5,'completion_ids':'3'}]");
        waitFor(() -> manager.ackRequest == null && manager.rewardsEnabled);
        manager.disableRewards();                                       // an ack that never gets through
        // One retry with a 0.01 s first delay, so the failing ack gives up quickly once the server
        // is stopped.
        manager.setDownloadConfig(new DownloadConfig(new JsonDataStore("{'retry_max_count':1,'retry_initial_delay':0.01}")));
        server.stop(0);
        announce("{'4':'e'}");
        issue("[{'reward_id':'coins','amount':5,'completion_ids':'4'}]");
        waitFor(() -> manager.ackRequest == null);
        assertFalse(manager.rewardsEnabled);
        // All three paid rewards reached the listener, whatever the ack did.
        assertEquals("[coins:5, coins:5, coins:5]", delivered.toString());
    }

    @Test
    public void downloaderRetriesUpToMaxCountThenHandsNullAndStopsOnShutdown() throws Exception {
        final List<Boolean> streams = Collections.synchronizedList(new ArrayList<Boolean>());
        // retry_max_count 2 allows three requests; delays start at 0.01 s and double, capped at 1
        // s.
        Downloader downloader = new Downloader(new DownloadConfig(new JsonDataStore(
                "{'retry_max_count':2,'retry_initial_delay':0.01,'retry_coefficient':2.0,'retry_max_delay':1,'timeout':5}")));
        // The handler returns false whenever it gets a stream, so every body counts as refused and
        // is retried.
        downloader.setHandler((id, stream) -> !streams.add(stream != null)); // a refused body is a failure
        downloader.download("d", base + "/x", 0);
        // Three refused bodies from three requests, then a final null stream once the retries are
        // spent: 4 calls.
        waitFor(() -> streams.size() == 4);
        // A pause to catch any extra attempt before the counts are checked.
        Thread.sleep(200);
        assertEquals("[true, true, true, false]", streams.toString());
        assertEquals(3, hits.get());
        Downloader stopped = new Downloader(null);
        stopped.setHandler((id, stream) -> streams.add(null));
        // Shutdown right after queuing means no request reaches the server and the handler is
        // never called, even after 600 ms.
        stopped.download("d", base + "/x", 0.3);
        stopped.shutdown();
        Thread.sleep(600);
        assertEquals(3, hits.get());
        assertEquals(4, streams.size());
    }

    @Test
    public void shutdownAbortsEveryOpenDownloadAndNeverWaitsForAHandler() throws Exception {
        final List<Boolean> streams = Collections.synchronizedList(new ArrayList<Boolean>());
        // No retries, so each download gets exactly one handler call.
        Downloader downloader = new Downloader(new DownloadConfig(new JsonDataStore("{'retry_max_count':0}")));
        downloader.setHandler((id, stream) -> {
            streams.add(stream != null);
            LockSupport.parkNanos(2000000000L);                        // a handler that takes 2 s
            return true;
        });
        downloader.download("slow", base + "/slow", 0);
        // Waits until the /slow request is on the server and still unanswered.
        slow.await();
        downloader.download("fast", base + "/x", 0);                   // a second download alongside
        // The fast download's handler is now running and parked for 2 s.
        waitFor(() -> streams.size() == 1);
        long start = System.currentTimeMillis();
        downloader.shutdown();
        // Shutdown must return in under 1 s, even though a handler is still parked for 2 s.
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitFor(() -> streams.size() == 2);                             // the slow one was aborted
        // true for the fast body, false for the aborted slow download, which was handed a null
        // stream.
        assertEquals("[true, false]", streams.toString());
    }

    @Test
    public void aPartialFromMinutesAgoIsResumed() throws Exception {
        File dir = Files.createTempDirectory("partials").toFile();
        // Named from the URL plus .partial, holding 200 zero bytes and dated ten minutes back.
        File partial = new File(dir, IoUtils.toFileName(base + "/x") + ".partial");
        Files.write(partial.toPath(), new byte[200]);
        partial.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
        new PartialFileStream(new HttpTransport(), dir).open(base + "/x").close();
        assertTrue(partial.exists());                                   // a 200 reply to the range leaves it
    }

    @Test
    public void eventOffersFollowTheRunnerAndAreRequeriedOnceTheirTtlPasses() throws Exception {
        final OfferRepository repo = new OfferRepository(null, null);
        // %s fills is_available; the flow's ttl is 1 s.
        final String offers = "{'events':{'W':{'flows':{'w':{'container':'fullscreen','vic':'w','ttl':1,'is_available':%s}}}}}";
        repo.update(new DynamicConfig(String.format(offers, true)), null);
        // auto_update_status_delay 50 governs the event's own rechecks.
        FlowsConfig config = new FlowsConfig(new JsonDataStore("{'auto_update_status_delay':50}"), null);
        Event event = new Event("W", null);
        // A flow manager stub that always reports Unavailable.
        event.init(null, repo, null, stub(FlowManager.class, FlowManager.FlowState.Unavailable), config, null);
        assertFalse(event.isAvailable("test"));                         // a flow is running
        event.init(null, repo, null, stub(FlowManager.class, FlowManager.FlowState.Available), config, null);
        assertTrue(event.isAvailable("test"));
        repo.update(new DynamicConfig(String.format(offers, false)), null);
        assertTrue(event.isAvailable("test"));                          // kept until the 1 s ttl passes
        Thread.sleep(1300);
        // After 1.3 s the kept answer has expired and the new false is read.
        assertFalse(event.isAvailable("test"));
        // With a status listener the event checks again by itself once the ttl has passed.
        repo.update(new DynamicConfig(String.format(offers, true)), null);
        final List<OffersState> states = new ArrayList<OffersState>();
        Event watched = new Event("W", null);
        watched.init(null, repo, null, stub(FlowManager.class, FlowManager.FlowState.Available), config, null);
        // An anonymous subclass wraps the event so a listener can be added; the first callback
        // follows the adding.
        new SdkEvent(watched) { }.addListener((owner, state) -> states.add(state));
        waitFor(() -> states.size() == 1);
        repo.update(new DynamicConfig(String.format(offers, false)), null);
        // The second state arrives without the test asking, once the 1 s ttl has passed.
        waitFor(() -> states.size() == 2);
        assertEquals(Arrays.asList(OffersState.HAS_OFFERS, OffersState.NO_OFFERS), states);
    }
}
