/*
 * Reads the "offers_api" asset from an AssetStore, keeps its "offers" object as subflows keyed by
 * flow name, and applies them to copies of flow configs handed in through updateConfigs. The
 * constructor registers as listener and calls onAssetUpdated once, so an asset already stored is
 * parsed at start; configs is still null then, so nothing is merged yet. updateConfigs copies the
 * configs and runs syncWithConfig, which sets or clears subflows on each flow. Each later asset
 * update re-parses the asset and, once configs exist, merges an events/flows/subflows tree into
 * the ConfigManager under OFFERS_API_CONFIG.
 */
package com.obrorio.android.offers;

import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.event.FlowsConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.assets.AssetStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the subflows of the offers API config into the flow configs.
 */
public final class OffersApi implements AssetStore.AssetListener {

    private Logger log = Logger.instance().attach(this);
    private AssetStore configStore;
    /**
     * Store version of the last parsed asset, or -1 when the store reports none.
     */
    private long version = -1;
    private ConfigManager configManager;
    /**
     * Copies of the flow configs keyed by event name; null until updateConfigs is called, and both
     * sync paths do nothing while it is null.
     */
    private HashMap<String, FlowsConfig> configs;
    /**
     * The asset's "offers" object, mapping flow names to subflow objects; null until a parse
     * succeeds, and an empty object when the asset has no "offers".
     */
    private JSONObject subflows;

    public OffersApi(ConfigManager configManager, AssetStore configStore) {
        TaskRunner.instance().checkThread();
        this.configManager = configManager;
        this.configStore = configStore;
        log.debug("created");
        configStore.addListener("offers_api", this);
        onAssetUpdated("offers_api");
    }

    private void syncWithConfig() {
        // Needs both inputs; called before the first parse or before updateConfigs, it does
        // nothing.
        if (configs != null && subflows != null) {
            log.debug("syncWithConfig");
            Set<Map.Entry<String, FlowsConfig>> entries = configs.entrySet();
            for (Map.Entry<String, FlowsConfig> entry : entries) {
                FlowsConfig flowconfig = entry.getValue();
                Set<String> flowkeys = flowconfig.getFlowNames();

                for (String flowname : flowkeys) {

                    // optJSONObject gives null when the flow has no entry or the entry is not an
                    // object, and that case clears the flow's subflows.
                    JSONObject subflow = subflows.optJSONObject(flowname);
                    // put subflows to container config
                    if (subflow != null) {
                        if (flowconfig != null && flowconfig.getFlow(flowname) != null) {
                            flowconfig.getFlow(flowname).setSubflows(subflow);
                        }
                    } 
                    // remove subflows from container config
                    else {
                        if (flowconfig != null && flowconfig.getFlow(flowname) != null) {
                            flowconfig.getFlow(flowname).clearSubflows();
                        }
                    }

                }
            }
        }
    }

    @Override final public void onAssetUpdated(String name) {
        TaskRunner.instance().checkThread();
        log.debug("on updated " + this);

        // With no stored data the previous subflows are kept and the rebuild below still runs on
        // them.
        if (configStore.read(name) == null) {
            log.verbose("empty");
        } else {

            String data = new String(configStore.read(name));
            JSONObject response = null;
            try {
                response = new JSONObject(data);
                log.log("offersApiResult(parsed)", response);

                JSONObject _subflows = response.optJSONObject("offers");

                // set actual config version
                Long cid = configStore.getVersion("offers_api");
                this.version = cid != null ? cid.longValue() : -1;

                if (_subflows != null) {
                    subflows = _subflows;
                } else {
                    log.debug("no subflows");
                    // An empty object rather than null, so a later asset without "offers" clears
                    // earlier subflows instead of keeping them.
                    subflows = new JSONObject(); // reset
                }

            } catch (JSONException e) {
                // On malformed JSON subflows keeps its previous value, and the rebuild below still
                // runs with it.
                log.warn("parsing failed");
                log.error(e);
            }
        }

        if (configs != null && subflows != null) {
            log.debug("Rebuilding offers api scope, reset configuration scope");
            FlowsConfig flowconfig = null;
            try {

                // Builds e.g. {"events":{"ev":{"flows":{"f1":{"subflows":{...}}}}}}; every event
                // in configs gets an entry, but only flows that have a subflow appear under
                // "flows".
                JSONObject updatedConfig = new JSONObject();

                // prepare 'events' object
                JSONObject _events = new JSONObject();
                updatedConfig.put("events", _events);

                Set<String> eventnames = configs.keySet();
                for (String eventname : eventnames) {
                    flowconfig = configs.get(eventname);
                    if (flowconfig != null) {
                        JSONObject _event = new JSONObject();
                        _events.put(eventname, _event);

                        JSONObject _flowkeys = new JSONObject();
                        _event.put("flows", _flowkeys);

                        Set<String> flowkeys = flowconfig.getFlowNames();
                        for (String flowkey : flowkeys) {
                            JSONObject _flow = new JSONObject();
                            // put api update subflow
                            JSONObject subflow = subflows.optJSONObject(flowkey);
                            if (flowconfig.getFlow(flowkey) != null)
                            {
                            	// Subflows are cleared on the local copy for every known flow,
                            	// whether or not the asset names it.
                            	flowconfig.getFlow(flowkey).clearSubflows();

	                            if (subflow != null) {
	                                log.debug(" * " + eventname + ", vic: " + flowkey + ", subflows : " + String.valueOf(subflow.names()));
	                                _flowkeys.put(flowkey, _flow);
	                                _flow.put("subflows", subflow);
	                            } else {
	                                log.debug(" * " + eventname + ", vic: " + flowkey + ", NO SUBFLOWS");
	                            }
                            }
                        }

                    }
                }

                // A JSONException while building the tree skips this merge entirely.
                configManager.mergeScope(ConfigManager.Scope.OFFERS_API_CONFIG, updatedConfig);
            } catch (JSONException e) {
                log.error(e);
            }
        }
    }

    /**
     * Stores copies of the given flow configs and syncs the subflows into them.
     */
    public final void updateConfigs(HashMap<String, FlowsConfig> newConfigs) {
        // Replaces the whole map; each value is stored as its copy(), so setSubflows and
        // clearSubflows act on these copies rather than on the caller's objects. A null argument
        // throws NullPointerException.
        this.configs = new HashMap<String, FlowsConfig>();
        Set<Map.Entry<String, FlowsConfig>> entries = newConfigs.entrySet();
        for (Map.Entry<String, FlowsConfig> entry : entries) {
            this.configs.put(entry.getKey(), entry.getValue().copy());
        }

        // Applies subflows from the last parse right away; no merge into ConfigManager happens
        // here.
        syncWithConfig();
    }
}
