/*
 * Builds and wires every SDK component once in initApp and keeps the state they share. initApp
 * creates the components in dependency order and runs a first full config refresh through
 * ConfigUpdateHandler. It then assigns the session id and starts the asynchronous chain
 * StartupGate, ConfigLoadTask, MetadataInitTask, PostInitTask. createEvent returns an SdkEvent
 * either from a weakly held cache of initialized events or by posting an EventRunTask.
 * cachedEvents and the id store are guarded by this object's monitor, which the listener classes
 * also lock.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.action.ActionProcessor;
import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.offers.OffersApi;
import com.obrorio.android.config.ConfigHolder;
import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.config.JsonDataStore;
import com.obrorio.android.config.JsonEditor;
import com.obrorio.android.event.Event;
import com.obrorio.android.flowrunner.DefaultFlowManager;
import com.obrorio.android.flowrunner.FlowFactory;
import com.obrorio.android.hyprmx.HyprmxBridge;
import com.obrorio.android.localization.LocalizationStore;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.net.ConfigFetcher;
import com.obrorio.android.net.UrlLoader;
import com.obrorio.android.offers.OfferRepository;
import com.obrorio.android.params.ClientInfo;
import com.obrorio.android.params.ConnectionInfo;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.session.IdStore;
import com.obrorio.android.session.SessionTracker;
import com.obrorio.android.storage.DataStorage;
import com.obrorio.android.util.AppIdProvider;
import com.obrorio.android.util.AppInitializer;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.StartupGate;
import com.obrorio.android.util.TaskRunner;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central state shared by the public API and the task classes. Most fields stay null until
 * initApp runs.
 */
public final class SdkCore {
    private static String version = "sdk.android.3.2016110";
    /**
     * Volatile because resume and close read it on whatever thread calls the public API, while
     * initApp assigns it.
     */
    volatile AdColonyAdapter adColony;
    private DataStorage.Builder storageBuilder;
    private ClientInfo clientInfo;
    Activity activity;
    private ConnectionInfo connectionInfo;
    /**
     * One forwarding callback object, passed to every Event built in createEvent and to
     * RewardsManager.
     */
    private SdkCore.ForwardingEventListener forwardingListener;
    private ConfigManager.ConfigListener configListener;
    DefaultFlowManager flowManager;
    DeviceInfo deviceInfo;
    FlowFactory flowFactory;
    ConfigFetcher configFetcher;
    OfferRepository offerRepository;
    Hub hub;
    ConfigManager config;
    UrlLoader urlLoader;
    private SessionTracker.HeartbeatStore heartbeatStore;
    protected RewardsManager rewards;
    AppInitializer initializer;
    SessionTracker sessionTracker;
    DataStorage storage;
    LocalizationStore localization;
    /**
     * Volatile, and set back to null in initApp when HyprMX is unavailable, so every reader must
     * null-check it.
     */
    volatile HyprmxBridge hyprmx;
    ActionProcessor actionProcessor;
    /**
     * Starts as a holder over an empty JsonDataStore. ConfigUpdateHandler replaces it after each
     * config change.
     */
    ConfigHolder configHolder;
    /**
     * Null until the first config change builds it; after that, ConfigUpdateHandler merges deltas
     * into it.
     */
    JsonEditor mergedConfig;
    /**
     * Kept in a volatile field so HyprListenerAdapter can read it without locking.
     */
    volatile RewardsManager.RewardsListener rewardsListener;


    OffersApi offersApi;
    /**
     * WeakReferences to initialized Events, guarded by this object's monitor. Cleared entries are
     * pruned by BrainListener.onOffersChanged and ConfigUpdateHandler.
     */
    LinkedList cachedEvents;
    /**
     * Maps event name to its SdkEvent wrapper. createEvent overwrites the entry for a name each
     * time it builds a new event.
     */
    HashMap parentEvents;

    /**
     * Set at the start of initApp so any later call is ignored.
     */
    private boolean initialized;
    Logger logger;

    /**
     * Shared TaskRunner singleton used by the task and listener classes.
     */
    static TaskRunner getExecutor() {
        return TaskRunner.getInstance();
    }

    /**
     * Locked on this object, the same lock as the cache search in createEvent, so an add never
     * interleaves with a walk of the list.
     */
    synchronized void cacheEvent(Event event) {
        TaskRunner.getInstance().ensureRunning();
        this.cachedEvents.add(new WeakReference(event));
    }

    private synchronized void populateSid(String appId, String sid) {
        IdStore assetsConfig = this.configHolder.getIdStore();
        assetsConfig.setAppId(appId);
        // A caller-supplied sid always overwrites the stored one. With null, an existing non-empty
        // sid is kept.
        if (sid == null) {
            String ids = assetsConfig.getSid();
            // No stored sid yet: derive one from a random number and the current time
            if ("".equals(ids)) {
                String millis = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
                // nextInt(100000) yields 0 to 99999. Its digits are followed by the 14-digit
                // timestamp, and the result is hashed.
                String source = Integer.toString((new Random()).nextInt(100000)) + millis;
                ids = IoUtils.hash(source);
                assetsConfig.setSid(ids);
                this.logger.info("Generated new sid: " + ids);
            }
        } else {
            assetsConfig.setSid(sid);
        }

        this.logger.info("populating sid " + assetsConfig.getSid());
    }

    public static String getVersion() {
        return version;
    }

    public SdkCore() {
        // An empty holder gives setUserId and getConfigKeys a holder to use before initApp.
        this.configHolder = new ConfigHolder(new JsonDataStore());
        this.mergedConfig = null;
        // Created here rather than in initApp, so the same handler instance is registered with
        // ConfigManager and also called directly for the first refresh.
        this.configListener = new ConfigUpdateHandler(this);
        this.cachedEvents = new LinkedList();
        this.parentEvents = new HashMap();
        this.initialized = false;
        this.logger = Logger.getInstance().withTag(this);
        this.forwardingListener = new SdkCore.ForwardingEventListener();
    }

    public final SdkEvent createEvent(String eventName, Map params) {
        this.logger.info("create event " + eventName);
        Set infoEntries = params.entrySet();
        Iterator infoIterator = infoEntries.iterator();

        while(infoIterator.hasNext()) {
            Map.Entry info = (Map.Entry)infoIterator.next();
            this.logger.value("info[" + (String) info.getKey() + "]", info.getValue());
        }

        JSONObject jsonObject = new JSONObject();
        String data;
        if(params != null) {
            Set entries = params.entrySet();
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                Map.Entry next = (Map.Entry)entryIterator.next();

                try {
                    // An entry that org.json rejects, such as a NaN Double, is left out of the
                    // data.
                    jsonObject.put((String)next.getKey(), next.getValue());
                } catch (JSONException ignored) {
                    ;
                }
            }

            // This JSON string is the cache key together with the name. The same name with
            // different info therefore creates a separate event.
            data = jsonObject.toString();
        } else {
            data = "{}";
        }

        synchronized(this) {
            Iterator iterator = this.cachedEvents.iterator();

            while(iterator.hasNext()) {
                Event cachedEvent = (Event)((WeakReference)iterator.next()).get();
                // A cache hit needs an equal label and an identical data string. The status
                // listener is cleared before the wrapper is reused.
                if(cachedEvent != null && cachedEvent.getLabel().equals(eventName) && cachedEvent.getData().equals(data)) {
                    cachedEvent.clearStatusListener("retrieved event from cache");
                    this.logger.info("retrieved " + eventName + " from cache");
                    SdkEvent parent = (SdkEvent)cachedEvent.getOwner();
                    // A cached event with no owner gets a new wrapper, and that wrapper sets
                    // itself as the owner.
                    if(parent == null) {
                        this.logger.info("created new parent for " + cachedEvent.getLabel());
                        parent = new SdkEvent(cachedEvent);
                    }

                    return parent;
                }
            }
        }

        Event newEvent = new Event(eventName, this.forwardingListener);
        // Init runs later on the task runner, while the SdkEvent is returned at once. The event
        // reaches the cache only after EventRunTask runs, so a repeat call before then builds a
        // second event.
        TaskRunner.getInstance().post(new EventRunTask(this, newEvent, jsonObject, eventName));
        SdkEvent result = new SdkEvent(newEvent);
        // Keyed by label. A second event with the same name replaces the earlier wrapper here.
        this.parentEvents.put(newEvent.getLabel(), result);
        return result;
    }

    public final void resume(Activity activity) {
        if(this.adColony != null) {
            this.adColony.onResume(activity);
        }

    }

    public final void initAppWithId(Activity activity, String appId) {
        this.initApp(activity, appId, null);
    }

    /**
     * Any Throwable during setup is logged and swallowed, so callers never see init failures.
     * Because initialized is set first, a second call does not retry a failed init.
     */
    public final void initApp(Activity activity, String appId, String sid) {
        try {
            this.logger.info("initApp appId=" + appId + " sid=" + sid);
            if(this.initialized) {
                this.logger.warn("initApp() has been already called, ignore");
            } else {
                this.initialized = true;
                TaskRunner.getInstance().start();
                this.activity = activity;
                this.storageBuilder = new DataStorage.Builder();
                this.deviceInfo = new DeviceInfo();
                this.clientInfo = new ClientInfo(activity);
                this.connectionInfo = new ConnectionInfo(activity);
                this.configFetcher = new ConfigFetcher(this.deviceInfo, this.connectionInfo, this.connectionInfo.connectionKey());
                this.urlLoader = new UrlLoader(activity, this.configFetcher);
                this.flowFactory = new FlowFactory(activity, this.deviceInfo, this.urlLoader);
                this.adColony = new AdColonyAdapter(activity, new HyprListenerAdapter(this));
                this.flowFactory.setAdColonyListener(this.adColony);
                // hyprmx has not been assigned yet here, since it is created near the end of this
                // method. HyprStartTask passes it to the flow factory again once the bridge
                // exists.
                this.flowFactory.setHyprmxListener(this.hyprmx);
                this.deviceInfo.setKeysProvider(new ProfileKeysProvider(this));
                this.actionProcessor = new ActionProcessor(this.deviceInfo, this.clientInfo);
                this.hub = new Hub(this.urlLoader);
                this.config = new ConfigManager(this.storageBuilder, this.actionProcessor, this.clientInfo);
                this.offersApi = new OffersApi(this.config, this.actionProcessor);
                this.offerRepository = new OfferRepository(activity, this.actionProcessor);
                this.flowManager = new DefaultFlowManager(this.hub);
                this.rewards = new RewardsManager(this.storageBuilder, this.hub, this.deviceInfo, this.offerRepository, this.flowManager, this.forwardingListener, this.config);
                this.heartbeatStore = new SessionTracker.HeartbeatStore(activity);
                this.sessionTracker = new SessionTracker(this.heartbeatStore, activity);
                this.storage = new DataStorage();
                this.storage.setBuilder(this.storageBuilder);
                this.localization = new LocalizationStore();
                // Registers the handler, then calls it directly with null changes and previous to
                // force a full refresh from the merged config.
                this.config.addListener(this.configListener);
                this.configListener.onConfigChanged(this.config.getMergedConfig(), null, null);
                this.offerRepository.setListener(new BrainListener(this));
                // Must come after that refresh, because populateSid writes into the id store of
                // the holder the refresh published.
                this.populateSid(appId, sid);
                final PostInitTask postInitTask = new PostInitTask(this);
                AppIdProvider appIdProvider = new AppIdProvider(this.activity);
                StartupGate startupGate = new StartupGate(this.activity);
                Runnable configLoadTask = new ConfigLoadTask(this, appIdProvider, startupGate, postInitTask);
                // When the gate is ready it runs ConfigLoadTask. That leads through
                // MetadataInitTask to PostInitTask, which flushes the task runner.
                startupGate.whenReady(configLoadTask);
                this.hyprmx = new HyprmxBridge(activity);
                if(!this.hyprmx.isAvailable()) {
                    this.logger.warn("HyprMX SDK not found or corrupted, skip Obrorio.initHyprMX()");
                    this.hyprmx = null;
                } else {
                    this.hyprmx.setListener(new HyprListenerAdapter(this));
                    // HyprMX setup is queued, so it runs on the task runner after this method has
                    // assigned hyprmx.
                    TaskRunner.getInstance().post(new HyprStartTask(this));
                }
            }

        } catch (Throwable throwable) {
            this.logger.exception(throwable);
        }
    }

    /**
     * Needs initApp first, because rewards is created there. Otherwise the listener is dropped
     * with a warning.
     */
    public final void setRewardsListener(RewardsManager.RewardsListener rewardsListener) {
        if(this.rewards != null) {
            this.rewardsListener = rewardsListener;
            this.rewards.setListener(rewardsListener);
        } else {
            this.logger.warn("cannot set rewardsListener, call initApp() first");
        }

    }

    /**
     * Overwrites the sid directly, under the same lock populateSid uses.
     */
    public final synchronized void setUserId(String userId) {
        IdStore assetsConfig = this.configHolder.getIdStore();
        assetsConfig.setSid(userId);
    }

    public final void close() {
        if(this.adColony != null) {
            this.adColony.onPause();
        }

    }

    /**
     * Event names from the current holder. ConfigUpdateHandler walks them to create wrappers for
     * enabled events.
     */
    public final Set getConfigKeys() {
        return this.configHolder.getEventNames();
    }


    /**
     * Indirection passed to events when they are built. Each callback is forwarded under this
     * object's lock when a delegate is set and does nothing otherwise.
     */
    static final class ForwardingEventListener implements Event.EventCallbacks {
        private Event.EventCallbacks callbacks;

        private ForwardingEventListener() {
        }

        @Override
        public final synchronized void onNotify(Event event, String sound) {
            if(this.callbacks != null) {
                this.callbacks.onNotify(event, sound);
            }

        }

        @Override
        public final synchronized boolean shouldOpen(Event event) {
            // With no delegate, shouldOpen answers true, so events are allowed to open.
            return this.callbacks != null?this.callbacks.shouldOpen(event):true;
        }

        @Override
        public final synchronized void onComplete(Event event) {
            if(this.callbacks != null) {
                this.callbacks.onComplete(event);
            }

        }

        @Override
        public final synchronized void onUnavailable(Event event) {
            if(this.callbacks != null) {
                this.callbacks.onUnavailable(event);
            }

        }
    }
}
