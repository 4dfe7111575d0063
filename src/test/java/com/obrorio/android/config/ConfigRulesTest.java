/*
 * Checks how ConfigManager layers its scopes into one merged config. Higher scopes win key by key,
 * and each scope's ttl is kept under its own key. Objects that only the SDK scope defines are
 * dropped when no other scope defines them, and SDK writes land in their own scope. The asset
 * store and the config store are proxies that log each call, as its method name and first
 * argument, into calls, so tests can check what was read, written, saved or requested. Asset reads
 * answer from assetData, and setUp runs initTask on the test thread to load the built-in default
 * before any scope is merged.
 */
package com.obrorio.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrorio.android.assets.AssetStore;
import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.event.FlowsConfig;
import com.obrorio.android.offers.OffersApi;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the SDK's config scopes: merge priority, per-scope ttl, orphan clean-up, SDK writes. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private ConfigManager config;
    private AssetStore assets;
    private final List<String> calls = new ArrayList<>();          // store calls: "method firstArg"
    /**
     * Asset contents by name; a name that is not here reads as null.
     */
    private final Map<String, String> assetData = new HashMap<>();

    @Before
    public void setUp() {
        assets = (AssetStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AssetStore.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    // Only read calls answer with bytes; every other method, and any unknown name,
                    // returns null.
                    String data = method.getName().equals("read") ? assetData.get(args[0]) : null;
                    return data == null ? null : data.getBytes();
                });
        // The first argument ignores every action and listener passed to it, so tests run tasks
        // such as partialTask themselves.
        config = new ConfigManager((action, listener) -> { }, assets, (ConfigManager.ConfigStore) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ConfigManager.ConfigStore.class},
                (proxy, method, args) -> {
                    // A call without arguments logs its method name followed by a trailing space.
                    calls.add(method.getName() + " " + (args == null ? "" : args[0]));
                    // isPersistent answers false; every other store call returns null.
                    return method.getName().equals("isPersistent") ? Boolean.FALSE : null;
                }));
        config.initTask.run(); // what the task thread runs first: the built-in default config
    }

    private JSONObject merged() {
        return config.getMergedConfig().toJsonObject();
    }

    @Test
    public void higherScopesWinKeyByKeyAndEachKeepsItsTtl() throws Exception {
        config.mergeScope(Scope.APP_CONFIG, new JSONObject("{'ttl':30,'download':{'timeout':5},'assets':{'a':1}}"));
        config.mergeScope(Scope.USER_CONFIG, new JSONObject("{'ttl':20,'download':{'retry_max_count':3},'assets':7}"));
        JSONObject merged = merged();
        // The top-level ttl follows the highest scope that sets it: user 20 over app 30.
        assertEquals(20, merged.getInt("ttl"));
        // 60 comes from the built-in default loaded in setUp.
        assertEquals(60, merged.getInt("ttl_default_config"));
        assertEquals(30, merged.getInt("ttl_app_config"));
        assertEquals(20, merged.getInt("ttl_user_config"));
        JSONObject download = merged.getJSONObject("download");
        assertEquals(5, download.getInt("timeout"));            // app over default
        assertEquals(3, download.getInt("retry_max_count"));    // user adds, lower keys stay
        assertEquals(7, merged.getInt("assets"));               // a plain value above shadows an object
    }

    @Test
    public void replacingAScopeDropsSdkObjectsNoOtherScopeDefines() throws Exception {
        config.mergeScope(Scope.SDK_CONFIG, new JSONObject("{'events':{'Old':{'fire_counter':3},'Kept':{'fire_counter':1}}}"));
        config.mergeScope(Scope.APP_CONFIG, new JSONObject("{'events':{'Old':{'ttl':1},'Kept':{'ttl':1}}}"));
        config.mergeScope(Scope.USER_CONFIG, new JSONObject("{'events':{'Kept':{'pre_render':true}}}"));
        // Before the replacement, app still defines Old, so the SDK's counter 3 shows through.
        assertEquals(3, merged().getJSONObject("events").getJSONObject("Old").getInt("fire_counter"));
        // Replacing app with an empty events object leaves Old defined only by the SDK scope, so
        // it is dropped; Kept survives because user still defines it.
        config.mergeScope(Scope.APP_CONFIG, new JSONObject("{'events':{}}"));
        JSONObject events = merged().getJSONObject("events");
        assertFalse(events.has("Old"));
        assertEquals(1, events.getJSONObject("Kept").getInt("fire_counter"));
        // The drop reaches the stored SDK scope itself, not only the merged view.
        assertFalse(config.scopes[Scope.SDK_CONFIG.getPriority()].getJSONObject("events").has("Old"));
    }

    @Test
    public void sdkWritesOverrideAppButNotUserValues() throws Exception {
        config.mergeScope(Scope.APP_CONFIG, new JSONObject("{'events':{'W':{'fire_counter':0,'pre_render':false}}}"));
        config.mergeScope(Scope.USER_CONFIG, new JSONObject("{'events':{'W':{'pre_render':true}}}"));
        // A node taken from the merged view; setters on it become SDK writes.
        ConfigNode event = config.getMergedConfig().getObject("events", null).getObject("W", null);
        event.setInteger("fire_counter", 4);
        event.setBoolean("pre_render", false);
        // Runs the task that folds those writes into the SDK scope before the merged config is
        // read.
        config.partialTask.run();
        JSONObject w = merged().getJSONObject("events").getJSONObject("W");
        assertEquals(4, w.getInt("fire_counter"));
        assertTrue(w.getBoolean("pre_render"));                 // user_config still wins
        JSONObject sdk = config.scopes[Scope.SDK_CONFIG.getPriority()].getJSONObject("events").getJSONObject("W");
        assertEquals(4, sdk.getInt("fire_counter"));
        // The SDK scope keeps its own false, even though the merged value stays true.
        assertFalse(sdk.getBoolean("pre_render"));
        // App's value 0 is left untouched; the SDK's 4 wins only in the merged view.
        assertEquals(0, config.scopes[Scope.APP_CONFIG.getPriority()].getJSONObject("events").getJSONObject("W").getInt("fire_counter"));
    }

    @Test
    public void busMessagesWriteTheirScopeOrAskForAnUpdate() throws Exception {
        // A message named after a scope writes that scope to the store; an update_ prefix asks the
        // store for an update instead.
        config.onMessage("app_config", new JSONObject("{'ttl':5}"));
        config.onMessage("update_user_config", new JSONObject());
        assertTrue(calls.contains("write app_config"));
        assertTrue(calls.contains("requestUpdate user_config"));
    }

    @Test
    public void forceFlushAlsoSavesOtherDirtyScopes() throws Exception {
        config.mergeScope(Scope.APP_CONFIG, new JSONObject("{'ttl':5}"));
        // Built from the manager's saver; after an app merge, both app_config and sdk_config are
        // saved, not just the one that was forced.
        new ForceFlushTask(config.saver).run();
        assertTrue(calls.contains("save app_config"));
        assertTrue(calls.contains("save sdk_config"));
    }

    @Test
    public void assetUpdatesWithoutDataOrWithEmptySubflowsAreHandled() throws Exception {
        // The asset store has no data for app_config, so the app scope stays empty, with length 0.
        new AssetLoadTask(new AssetUpdateListener(config, assets, Scope.APP_CONFIG), "app_config").run();
        assertEquals(0, config.scopes[Scope.APP_CONFIG.getPriority()].length());
        assetData.put("offers_api", "{'offers':{'wall':{}}}");
        HashMap<String, FlowsConfig> flows = new HashMap<>();
        // Event E's flows name wall; offers_api then supplies an offers object for that flow.
        flows.put("E", new FlowsConfig(new JsonDataStore("{'flows':{'wall':{'container':'adcolony'}}}"), null));
        OffersApi api = new OffersApi(config, assets);
        api.updateConfigs(flows);
        api.onAssetUpdated("offers_api");
        // After the asset update, wall appears under E's flows in the merged config.
        assertTrue(merged().getJSONObject("events").getJSONObject("E").getJSONObject("flows").has("wall"));
    }

    @Test
    public void editorOfAPlainValueTakesAnObject() throws Exception {
        // An editor that starts on the plain value 5; the first set replaces it with an object,
        // and the second merges b in beside a.
        JsonEditor editor = new JsonEditor(5);
        editor.set(new JSONObject("{'a':1}"));
        editor.set(new JSONObject("{'b':2}"));
        JSONObject json = new JSONObject(editor.toString());
        assertEquals(1, json.getInt("a"));
        assertEquals(2, json.getInt("b"));
    }
}
