package com.obrorio.android.config;

import com.obrorio.android.ads.AdConfig;
import com.obrorio.android.ads.AdSlot;
import com.obrorio.android.adcolony.ZoneConfig;
import com.obrorio.android.dynamic.DynamicConfig;
import com.obrorio.android.combus.CombusConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.event.FlowsConfig;
import com.obrorio.android.flowrunner.ContainerConfig;
import com.obrorio.android.flowrunner.FlowFactory;
import com.obrorio.android.hyprmx.HyprmxConfig;
import com.obrorio.android.localization.LocalizationConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.video.VideoTrailerData;
import com.obrorio.android.rewards.CompletionState;
import com.obrorio.android.session.ExtraStore;
import com.obrorio.android.session.IdStore;
import com.obrorio.android.session.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigHolder extends ConfigBase {

    private static final JSONObject defaults = new JSONObject();

    static {
        try {
            defaults.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private Logger log;

    private IdStore        idStore;

    private AdConfig       adConfig;

    private DownloadConfig downloadConfig;

    private ExtraStore  customParams;

    private UserProfile sessionConfig;

    private LocalizationConfig localization;

    private CombusConfig combusConfig;

    /**
     * Caches flows by event name; each event's flow is built at most once for the life of this
     * holder.
     */
    private HashMap flowsByEvent;

    private DynamicConfig dynamicConfig;

    /**
     * Sub-configurations are created lazily on first request and then reused, so later changes to
     * the node do not rebuild them.
     */
    public ConfigHolder(ConfigNode node) {
        super(node);
        log = Logger.getInstance().forOwner(this);
        flowsByEvent = new HashMap();
    }

    /**
     * Determines through IdStore whether the id configuration is affected by either config
     *
     * @param config1 First config object to compare
     * @param config2 Second config object to compare
     * @return A truth value
     */
    public static boolean hasIdsChanged(JSONObject config1, JSONObject config2) {
        return IdStore.hasIds(config1, config2);
    }

    /**
     * Determines if there are any custom params present in either configurations
     *
     * @param config1 - the first config JSONObject to check
     * @param config2 - the second config JSONObject to check
     * @return A truth value
     */
    public static boolean hasCustomParams(JSONObject config1, JSONObject config2) {
        return config1.has("custom_params") || config2.has("custom_params");
    }

    public static boolean hasSessionConfigVars(JSONObject config1, JSONObject config2) {
        return UserProfile.hasAnyField(config1, config2);
    }

    public static boolean hasCombusConfig(JSONObject config1, JSONObject config2) {
        return config1.has("combus_config") || config2.has("combus_config");
    }

    public static boolean hasLocalization(JSONObject config1, JSONObject config2) {
        return config1.has("localization") || config2.has("localization");
    }

    /**
     * Determines if there are assets or new endpoints defined to source or target configurations
     *
     * @param config1 First config object to compare
     * @param config2 Second config object to compare
     * @return A truth value
     */
    public static boolean hasAssetsOrUrls(JSONObject config1, JSONObject config2) {
        return config1.has("assets") || config1.has("urls") || config1.has("offers_api") ||
                config2.has("assets") || config2.has("urls") || config2.has("offers_api");
    }

    /**
     * Determines if events configuration is supported (always true)
     *
     * @return A truth value
     */
    public static boolean isSupported() {
        return true;
    }

    public static boolean hasDownload(JSONObject config1, JSONObject config2) {
        return config1.has("download") || config2.has("download");
    }

    public static boolean hasEvents(JSONObject config1, JSONObject config2) {
        return config1.has("events") || config2.has("events");
    }

    /**
     * Acquire ad configuration holding ad and more configs
     *
     * @return Ad configuration
     */
    public AdConfig getAdConfig(boolean isConfigChanged) {

        // The ad configuration is built only on the first call; isConfigChanged has an effect only
        // on that call.
        if (adConfig == null) {
            adConfig = new AdConfig(node.getObject("assets", "{}"));

            // Load url configs from json
            if (isConfigChanged) {
                // Each scope reads its urls from a child named after the scope and its ttl from
                // the scope's own ttl key on the root node.
                for (ConfigManager.Scope s : new ConfigManager.Scope[]{ConfigManager.Scope.APP_CONFIG, ConfigManager.Scope.DEFAULT_CONFIG, ConfigManager.Scope.USER_CONFIG}) {
                    ConfigNode urlsNode = node.getObject("urls", "{}").getObject(s.toString(), null);

                    if (urlsNode != null) {
                        UrlConfig urlConfig = new UrlConfig(urlsNode);

                        Integer ttl = node.getInteger(s.getTtlKey(), null);

                        AdSlot slot = adConfig.getSlot(s.toString());

                        // A missing slot is created empty and then fetched again, so settings are
                        // applied to the instance the ad configuration holds.
                        if (slot == null) {
                            adConfig.setSlot(s.toString(), new AdSlot(null));
                            slot = adConfig.getSlot(s.toString());
                        }

                        slot.setUrlConfig(urlConfig);
                        slot.setTtl(ttl);
                    }

                }

                ConfigNode urlsNode     = node.getObject("urls", "{}").getObject("offers_api", null);
                ConfigNode offersApiNode = node.getObject("offers_api", null);

                // The offers_api slot needs both a url entry and an offers_api section; with
                // either missing no slot is set up for it.
                if (urlsNode != null && offersApiNode != null) {
                    UrlConfig urlConfig = new UrlConfig(urlsNode);

                    Integer ttl = offersApiNode.getInteger("ttl", null);

                    DownloadConfig downloadConfig = new DownloadConfig(offersApiNode.getObject("download", "{}"));

                    AdSlot slot = adConfig.getSlot("offers_api");

                    if (slot == null) {
                        adConfig.setSlot("offers_api", new AdSlot(null));
                        slot = adConfig.getSlot("offers_api");
                    }

                    slot.setTtl(ttl);
                    slot.setUrlConfig(urlConfig);
                    slot.setDownloadConfig(downloadConfig);
                }
            }
        }

        return adConfig;
    }

    /**
     * Acquire Dynamic Configuration
     *
     * @return Dynamic Configuration
     */
    public DynamicConfig getDynamicConfig(String response) {
        // The response only matters on the first call; later calls return the cached configuration
        // whatever response is given.
        if (dynamicConfig == null) {
            dynamicConfig = new DynamicConfig(response);
        }
        return dynamicConfig;
    }

    /**
     * Acquire the flow for specified event
     * If eventName specifies a non-existent flow, returns an empty flow
     *
     * @param eventName Specified event name
     * @return Flows configuration
     */
    public FlowsConfig getFlow(String eventName, FlowFactory factory) {
        // The cache is keyed by event name only, so a different factory on a later call does not
        // rebuild a cached flow.
        FlowsConfig flowConfig = (FlowsConfig) flowsByEvent.get(eventName);

        if (flowConfig == null) {
            // The "rewards" event gets a CompletionState; every other name gets a plain
            // FlowsConfig, which is empty when the event is absent.
            if (eventName.equals("rewards")) {
                flowConfig = new CompletionState(
                        node.getObject("events", "{}")
                                .getObject(eventName, "{}"), factory);
            } else {
                flowConfig = new FlowsConfig(
                        node.getObject("events", "{}")
                                .getObject(eventName, "{}"), factory);
            }

            flowsByEvent.put(eventName, flowConfig);
        }

        return flowConfig;
    }

    /**
     * Acquire the flows of all configured events
     *
     * @return Flows configurations by event name
     */
    public HashMap getFlows(FlowFactory factory) {
        Set      setOfFlows = this.getEventNames();
        HashMap hashMap    = new HashMap();

        // Fetching each flow fills the cache, so event names listed here are built once and reused
        // by later getFlow calls.
        for (Object flow : setOfFlows) {
            hashMap.put(flow, this.getFlow((String) flow, factory));
        }

        return hashMap;
    }

    /**
     * Not supported for this configuration
     *
     * @return always null
     */
    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Determines if the object contains an event attribute
     *
     * @param config    Config object
     * @param eventName Event name to check
     * @return A truth value
     */

    public boolean hasEvent(JSONObject config, String eventName) {

        try {
            if (config != null && config.has("events")) {
                // The cast throws ClassCastException, not JSONException, when "events" is not an
                // object, and that is not caught here.
                JSONObject eventsObj = (JSONObject) config.get("events");

                return eventsObj.has(eventName);
            }

        } catch (JSONException e) {
            log.error(e.getMessage());
            log.log(e);
        }

        return false;
    }

    /**
     * Acquire IdStore configuration object
     *
     * @return id store configuration
     */
    public IdStore getIdStore() {
        if (idStore == null) {
            idStore = new IdStore(node);
        }

        return idStore;
    }

    /**
     * Acquire the subflow data of all current user flows
     *
     * @return Set of subflow data found in config file
     */
    public Set getUrlInfos(FlowFactory factory) {
        Set urls = new HashSet();

        // The flows map is rebuilt on each call, but the flows in it come from the cache.
        for (Iterator it = getFlows(factory).values().iterator(); it.hasNext(); ) {
            FlowsConfig flowsConfig = (FlowsConfig) it.next();
            Set        flowNames    = flowsConfig.getFlowNames();

            for (Iterator f = flowNames.iterator(); f.hasNext(); ) {
                ContainerConfig config = flowsConfig.getFlow((String) f.next());
                if (config == null) {
                    log.warn("flowConfig was null - getVideoManagerConfig");
                    continue;
                }

                ConfigNode  subflowsNode = config.node.getObject("subflows", null);
                Set folders     = new HashSet();
                // Flows without a subflows section add nothing; the empty set keeps the loop
                // simple.
                if (subflowsNode != null) {
                    folders = subflowsNode.keys();
                }

                for (Iterator t = folders.iterator(); t.hasNext(); ) {
                    String videoTrailerName = (String) t.next();

                    VideoTrailerData urlInfo = config.getSubflow(videoTrailerName);
                    // A set is used so the same video entry from several flows appears once, as
                    // far as its equality allows.
                    if (urlInfo != null) {
                        urls.add(urlInfo);
                    }
                }
            }
        }

        return urls;
    }

    /**
     * Acquire custom params configuration object
     *
     * @return custom params configuration
     */
    public ExtraStore getCustomParams() {
        if (customParams == null) {
            customParams = new ExtraStore(node.getObject("custom_params", "{}"));
        }

        return customParams;
    }

    /**
     * Acquire a collection of all ZoneConfig using in user flows
     *
     * @return List of all ZoneConfig needed in config file
     */
    public Map getAdColonyConfigs(FlowFactory factory) {
        Map result = new HashMap();

        for (Iterator it = getFlows(factory).values().iterator(); it.hasNext(); ) {
            FlowsConfig flowsConfig = (FlowsConfig) it.next();
            Set        flowNames    = flowsConfig.getFlowNames();

            for (Iterator f = flowNames.iterator(); f.hasNext(); ) {
                String         flowName = (String) f.next();
                ContainerConfig fConfig  = flowsConfig.getFlow(flowName);

                if (fConfig == null) {
                    log.warn("flowConfig was null - getAdColonyConfig");
                    continue;
                }

                ZoneConfig zConfig = fConfig.getAdColonyConfig();
                if (zConfig != null) {
                    // Results are keyed by flow name alone, so equal names under different events
                    // overwrite each other.
                    result.put(flowName, zConfig);
                }
            }
        }

        return result;
    }

    /**
     * Acquire session configuration object
     *
     * @return UserProfile session configuration
     */
    public UserProfile getSessionConfig() {
        if (sessionConfig == null) {
            sessionConfig = new UserProfile(node);
        }
        return sessionConfig;
    }

    /**
     * Acquire localization configuration object
     *
     * @return Localization configuration
     */
    public LocalizationConfig getLocalization() {
        if (localization == null) {
            localization = new LocalizationConfig(node.getObject("localization", "{}"));
        }

        return localization;
    }

    /**
     * Acquire All Hyprx Zone configurations
     */
    public Map getHyprMxConfigs(FlowFactory factory) {
        Map result = new HashMap();

        for (Iterator it = getFlows(factory).values().iterator(); it.hasNext(); ) {
            FlowsConfig flowsConfig = (FlowsConfig) it.next();
            Set        flowNames    = flowsConfig.getFlowNames();
            for (Iterator f = flowNames.iterator(); f.hasNext(); ) {
                String         flowName = (String) f.next();
                ContainerConfig fConfig  = flowsConfig.getFlow(flowName);
                if (fConfig == null) {
                    log.warn("flowConfig was null - getHyprMXConfig");
                    continue;
                }
                HyprmxConfig config = fConfig.getHyprmxConfig();

                if (config != null) {
                    // Keyed by flow name only; a later event's flow with the same name replaces an
                    // earlier one.
                    result.put(flowName, config);
                }
            }
        }

        return result;
    }

    /**
     * Acquire Combus Configuration
     *
     * @return Combus configuration
     */
    public CombusConfig getCombusConfig() {
        if (combusConfig == null) {
            combusConfig = new CombusConfig(node.getObject("combus_config", "{}"));
        }

        return combusConfig;
    }

    /**
     * Acquire download configuration object
     *
     * @return Download configuration
     */
    public DownloadConfig getDownload() {
        if (downloadConfig == null) {
            downloadConfig = new DownloadConfig(node.getObject("download", "{}"));
        }

        return downloadConfig;
    }

    // Returns whether config1 or config2 contains an "events" section
    public boolean eventsModified(JSONObject config1, JSONObject config2) {
        return hasEvents(config1, config2);
    }

    // Returns a Set of String event names
    public Set getEventNames() {
        return node.getObject("events", "{}").keys();
    }

    /**
     * Gives the same result as eventsModified and eventsRemoved: true when either config has an
     * "events" section.
     */
    public boolean eventsAdded(JSONObject config1, JSONObject config2) {
        return hasEvents(config1, config2);
    }

    public boolean eventsRemoved(JSONObject config1, JSONObject config2) {
        return hasEvents(config1, config2);
    }
}
