/*
 * Holds configuration as five JSON scopes in an array indexed by priority, and rebuilds one
 * merged, observable view of them whenever a scope changes. Scopes arrive from the asset store
 * through AssetUpdateListener and mergeScope, and from bus messages. Edits to the merged view are
 * queued by PersistListener and folded into the SDK scope by PartialUpdateTask. Each scope change
 * makes the Saver write dirty scopes to a ConfigStore, deferred until 30 seconds after the last
 * flush. Construction posts an init task that restores or builds the scopes. Most methods assert
 * they run on the TaskRunner thread; pendingChanges is shared under a lock.
 */
package com.obrorio.android.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obrorio.android.assets.AssetStore;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.bus.MessageBus;
import com.obrorio.android.params.MessageListener;
import com.obrorio.android.util.TaskRunner;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager implements MessageListener {
    /**
     * Collects scopes marked dirty and writes them through the ConfigStore in one delayed flush.
     * The flush reads each scope's current JSON from the ScopeProvider, so changes made after
     * scheduling are saved too.
     */
    public static final class Saver {

        static class ScopeProvider {
            final ConfigManager owner;

            ScopeProvider(ConfigManager configuration) {
                owner = configuration;
            }

            /**
             * Returns the live scope object, not a copy, from its priority slot.
             */
            public JSONObject getScope(Scope scope) {
                return owner.scopes[scope.getPriority()];
            }


        }


        Logger logger;
        /**
         * Scopes to save, filled by scheduleFlush and ForceFlushTask and read by SaverFlushTask.
         */
        Set dirtyScopes;
        /**
         * Time of the last flush in milliseconds. It is null before the first scheduleFlush, which
         * then starts the window from that moment.
         */
        Long lastFlushTime;
        Runnable flushTask;
        final ConfigStore store;
        final ScopeProvider provider;

        public final ConfigStore getStore() {
            return store;
        }

        public final void scheduleFlush(Scope scope) {
            TaskRunner.getInstance().assertThread();
            logger.log("scheduleFlush", scope);
            dirtyScopes.add(scope);
            if (lastFlushTime == null) {
                lastFlushTime = Long.valueOf((new Date()).getTime());
            }
            // flush 30 seconds after the last flush
            long l = (lastFlushTime + 30000L) - (new Date()).getTime();
            logger.log("delta", Long.valueOf(l));
            // Cancelling first keeps one flush pending. If the last flush was 10 s ago the delay
            // is 20000 ms; a second call 5 s later reposts it for 15000 ms, so the flush time
            // stays at lastFlushTime plus 30 s.
            TaskRunner.getInstance().cancel(flushTask);
            TaskRunner.getInstance().postDelayed(flushTask, l);
        }

        public Saver(ConfigStore configstore, ScopeProvider scopeprovider) {
            logger = Logger.getInstance().forOwner(this);
            dirtyScopes = new HashSet();
            lastFlushTime = null;
            flushTask = new SaverFlushTask(this);
            TaskRunner.getInstance().assertThread();
            logger.debug("saver");
            store = configstore;
            provider = scopeprovider;
        }
    }

    public static interface ConfigListener {
        /**
         * Receives the new merged view. After a full regeneration, changed and pending are null;
         * after a partial update they hold the applied delta and the queued edits.
         */
        public abstract void onConfigChanged(ObservableConfig obsconfig, JSONObject changed, JSONObject pending);
    }

    /**
     * Persists scopes; isPersistent decides whether construction restores saved scopes or builds
     * defaults.
     */
    public static interface ConfigStore {
        public abstract void save(Scope scope, JSONObject json) throws IOException;

        public abstract JSONObject load(Scope scope);

        public abstract boolean isPersistent();
    }


    static String defaultUrl() {
        // A system property with this name overrides the default config address.
        return System.getProperty("obrorio.config.url", "https://assets.cdn.example/api/config/default/");
    }
    /**
     * Indexed by Scope priority, so the array has DEFAULT_CONFIG's priority plus one slots, five
     * for the declared scopes.
     */
    JSONObject scopes[];
    Logger logger;
    JSONObject merged;
    ObservableConfig mergedConfig;
    /**
     * Edits made on the merged view and not yet applied. Reads and writes are synchronized on this
     * manager, because PersistListener and queuePartialChange write it and PartialUpdateTask takes
     * it.
     */
    JSONObject pendingChanges;
    /**
     * The init task still waiting to run, or null once it has run; PartialUpdateTask runs it early
     * if an edit arrives first.
     */
    Runnable initTask;
    private Runnable restoreTask;
    Runnable populateTask;
    Runnable partialTask;
    ArrayList listeners;
    final Saver saver;
    private AssetStore store;

    public ConfigManager(MessageBus bus, AssetStore assetStore, ConfigStore configstore) {
        scopes = new JSONObject[Scope.DEFAULT_CONFIG.getPriority() + 1];
        logger = Logger.getInstance().forOwner(this);
        merged = new JSONObject();
        mergedConfig = new ObservableConfig();
        pendingChanges = null;
        initTask = null;
        restoreTask = new RestoreStateTask(this);
        populateTask = new PopulateDefaultTask(this);
        partialTask = new PartialUpdateTask(this);
        listeners = new ArrayList();
        // Every slot starts as an empty object, so merging and mergeScope have JSON to work on
        // before the init task fills them.
        for (int i = 0; i < scopes.length; i++) {
            scopes[i] = new JSONObject();
        }

        TaskRunner.getInstance().assertThread();
        logger.debug("new Configuration");
        store = assetStore;
        saver = new Saver(configstore, new Saver.ScopeProvider(this));
        // A persistent store restores saved scopes; otherwise defaults are built.
        if (configstore.isPersistent()) {
            initTask = restoreTask;
        } else {
            initTask = populateTask;
        }
        // Posted rather than run, so the regenerateConfig call below builds the first view from
        // the empty scopes, before the init task has filled them.
        TaskRunner.getInstance().post(initTask);
        Scope ascope[] = Scope.values();
        int j = ascope.length;
        for (int k = 0; k < j; k++) {
            Scope scope = ascope[k];
            // The SDK scope is fed by local edits through PartialUpdateTask, not by an asset.
            if (scope != Scope.SDK_CONFIG) {
                assetStore.addListener(scope.toString(), new AssetUpdateListener(this, assetStore, scope));
            }
        }

        // Subscribes to the three update requests and to messages named after the default, app and
        // user scopes; onMessage tells them apart.
        bus.subscribe("update_default_config", this);
        bus.subscribe("update_app_config", this);
        bus.subscribe("update_user_config", this);
        bus.subscribe(Scope.DEFAULT_CONFIG.toString(), this);
        bus.subscribe(Scope.APP_CONFIG.toString(), this);
        bus.subscribe(Scope.USER_CONFIG.toString(), this);
        regenerateConfig();
    }

    protected static TaskRunner getHandler() {
        return TaskRunner.getInstance();
    }

    final void refreshView() {
        // A new view is built around merged on every regeneration, and each one gets its own
        // PersistListener so edits on it reach pendingChanges.
        mergedConfig = new ObservableConfig(merged);
        mergedConfig.addListener(new ObservableConfig.PersistListener(this));
    }

    public final void addListener(ConfigListener listener) {
        TaskRunner.getInstance().assertThread();
        listeners.add(listener);
    }

    /**
     * Before replacing a scope, removes objects from the SDK scope that the incoming change
     * orphans. For each path where the old and new scope JSON differ and the SDK scope holds an
     * object, that object is dropped unless another non-SDK scope also has an object at the path.
     */
    public final void mergeScope(Scope scope, JSONObject json) {
        JSONObject chkJson = scopes[scope.getPriority()];
        if (chkJson != null) {
            JSONObject sdkJson = scopes[Scope.SDK_CONFIG.getPriority()];
            if (sdkJson != null) {
                boolean flag = false;
                ArrayList changedPaths = JsonDataStore.diffPaths(chkJson, json);
                if (changedPaths.size() > 0) {
                    // Works on a deep copy, so the stored SDK scope is replaced only through
                    // setScope, which also schedules its flush.
                    sdkJson = (JSONObject) JsonDataStore.deepCopySafe(sdkJson);
                    String path[];
                    // drop objects from the SDK scope at changed paths that no other scope defines
                    for (Iterator iterator = changedPaths.iterator(); iterator.hasNext(); ) {
                        path = (String[]) iterator.next();
                        Object obj = JsonDataStore.getNested(sdkJson, path);
                        if (obj != null && (obj instanceof JSONObject)) {
                            boolean definedElsewhere = false;
                            Scope scopeArr[] = Scope.values();
                            int i = scopeArr.length;
                            for (int k = 0; k < i; k++) {
                                Scope s = scopeArr[k];
                                if (s == Scope.SDK_CONFIG || s == scope) {
                                    continue;
                                }
                                JSONObject otherJson = scopes[s.getPriority()];
                                if (otherJson == null) {
                                    continue;
                                }
                                obj = JsonDataStore.getNested(otherJson, path);
                                if (obj != null && (obj instanceof JSONObject)) {
                                    definedElsewhere = true;
                                }
                            }

                            if (definedElsewhere) {
                                continue;
                            }
                            JsonDataStore.removePath(sdkJson, path);
                            // Joins the path for the log with a dot before each segment, so
                            // ["ads","banner"] logs as ".ads.banner".
                            String s = "";
                            int j = path.length;
                            i = 0;
                            while (i < j) {
                                String s1 = path[i];
                                i++;
                                s = s + "." + s1;
                            }
                            logger.log("gc", s);
                            flag = true;
                        }
                    }

                }
                // The SDK scope is rewritten and flushed only when at least one object was
                // removed.
                if (flag) {
                    setScope(Scope.SDK_CONFIG, sdkJson);
                }
            }
        }
        // The new scope JSON is stored by reference, and the merged view is rebuilt from all
        // scopes.
        setScope(scope, json);
        regenerateConfig();
    }

    @Override
    public final void onMessage(String action, JSONObject json) {
        TaskRunner.getInstance().assertThread();
        logger.debug("gotMessage(" + action + "): updating");
        // A message named after a scope carries that scope's config and is written to its asset;
        // the update messages ask the store to fetch the scope again.
        if (Scope.first(action) != null) {
            // Scope.first has matched, so the scope is non-null; the asset key is the scope key,
            // the one its AssetUpdateListener is registered for.
            ScopeUpdateEvent scopeupdateevent = new ScopeUpdateEvent(action, json);
            Scope scope = scopeupdateevent.getScope();
            store.write(scope.toString(), json.toString().getBytes());
        } else {
            if (action.equals("update_default_config") ||
                    action.equals("update_app_config") ||
                    action.equals("update_user_config")) {
                ConfigUpdateEvent configupdateevent = new ConfigUpdateEvent(action, json);
                Scope theScope = null;
                if (configupdateevent.getName().equals("update_default_config")) {
                    theScope = Scope.DEFAULT_CONFIG;
                } else if (configupdateevent.getName().equals("update_app_config")) {
                    theScope = Scope.APP_CONFIG;
                } else if (configupdateevent.getName().equals("update_user_config")) {
                    theScope = Scope.USER_CONFIG;
                }
                // theScope is always set here, because the outer test lets only the three names
                // checked above through.
                store.requestUpdate(theScope.toString());
            }
        }
    }

    /**
     * Merges new edits with any still pending, under the same lock PersistListener takes. It then
     * cancels a queued PartialUpdateTask before requesting another.
     */
    public final void queuePartialChange(JSONObject json) {
        synchronized (this) {
            try {
                pendingChanges = (JSONObject) JsonDataStore.mergeAll(new JSONObject[]{
                        json, pendingChanges
                });
            } catch (JSONException jsonexception) {
                logger.logError(jsonexception);
            }
        }
        TaskRunner.getInstance().cancel(partialTask);
        TaskRunner.getInstance().execute(partialTask);
    }

    protected final void regenerateConfig() {
        TaskRunner.getInstance().assertThread();
        logger.info("regenerate merged config");
        try {
            // An empty object replaces a null merge result, so the view is never built on null.
            merged = (JSONObject) JsonDataStore.mergeAll(scopes);
            if (merged == null) {
                merged = new JSONObject();
            }
            refreshView();
        } catch (JSONException jsonexception) {
            logger.warn("Unable to merge scopes");
            logger.logError(jsonexception);
            return;
        }
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            ConfigListener configurationlistener = (ConfigListener) iterator.next();
            // Null change and pending arguments mark a full regeneration.
            configurationlistener.onConfigChanged(mergedConfig, null, null);
        }

    }

    protected final void setScope(Scope scope, JSONObject json) {
        TaskRunner.getInstance().assertThread();
        logger.debug("set scope " + scope.toString());
        logger.log("newJson", json);

        // Copies a plain ttl into a scope-specific key, for example ttl_app_config for APP_CONFIG;
        // the caller's object is modified.
        if (json.has("ttl")) {
            try {
                json.put(scope.getTtlKey(), json.get("ttl"));
            } catch (JSONException jsonexception) {
                logger.logError(jsonexception);
            }
        }
        scopes[scope.getPriority()] = json;
        // Each scope set is marked dirty and saved on the next flush.
        saver.scheduleFlush(scope);
    }

    public final boolean hasAppConfig() {
        // True only when the app scope holds at least one key.
        return scopes[Scope.APP_CONFIG.getPriority()] != null &&
                scopes[Scope.APP_CONFIG.getPriority()].length() > 0;
    }

    public final ObservableConfig getMergedConfig() {
        TaskRunner.getInstance().assertThread();
        return mergedConfig;
    }

    public final void forceFlush() {
        // Posted so the flush runs on the task runner thread, where ForceFlushTask marks the SDK
        // scope dirty and flushes at once.
        TaskRunner.getInstance().post(new ForceFlushTask(saver));
    }

    /**
     * Each scope's key names its asset, its bus message and its stored data, and its priority is
     * its slot in the scopes array. Priorities run from 4 for DEFAULT_CONFIG down to 0 for
     * USER_CONFIG.
     */
    public static enum Scope {
        DEFAULT_CONFIG("default_config", 4),
        APP_CONFIG("app_config", 3),
        OFFERS_API_CONFIG("offers_api_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0);

        // returns the first declared scope whose key is s, or null
        public static Scope first(String s) {
            Scope ascope[] = values();
            int i = ascope.length;
            for (int j = 0; j < i; j++) {
                Scope scope = ascope[j];
                if (scope.key.equals(s)) {
                    return scope;
                }
            }
            return null;
        }

        public final int getPriority() {
            return priority;
        }

        public final String getTtlKey() {
            // For example ttl_default_config, the key PopulateDefaultTask sets to 60.
            return "ttl_" + toString();
        }

        public final String toString() {
            return key;
        }

        private String key;
        private int priority;


        private Scope(String key1, int priority1) {
            key = key1;
            priority = priority1;
        }

    }


}
