/*
 * A JSON data store view that reports each real value change to its PersistListeners. These queue
 * the change on the owning ConfigManager and start a PartialUpdateTask. Child objects fetched with
 * getObject are cached per key and share the parent's listener list while carrying their path from
 * the root, so a change deep in the tree is reported with that path. A write evicts the cached
 * child for its key, so a replaced object is wrapped afresh.
 */
package com.obrorio.android.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import com.obrorio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObservableConfig extends JsonDataStore {
    /**
     * Records each change into the owner's pendingChanges at its path: with path ["a","b"], key
     * "c" and value 5, the pending edits gain {"a":{"b":{"c":5}}}.
     */
    public static class PersistListener {
        ConfigManager owner;

        public PersistListener() {
            super();
        }

        PersistListener(ConfigManager configuration) {
            owner = configuration;
        }

        public void onValueChanged(String[] path, String key, Object value) {
            owner.logger.debug("onChanged");
            owner.logger.log("path", Arrays.toString(path) + " key " + key + " val " + value);
            synchronized (owner) {
                if (owner.pendingChanges == null) {
                    owner.pendingChanges = new JSONObject();
                }
                try {
                    JSONObject jsonobject = JsonDataStore.getOrCreatePath(
                            owner.pendingChanges, path);
                    // A null value is stored as JSONObject.NULL, because putting null would drop
                    // the key and lose the removal.
                    if (value == null) {
                        jsonobject.put(key, JSONObject.NULL);
                    } else {
                        jsonobject.put(key, value);
                    }
                } catch (JSONException jsonexception) {
                    owner.logger.logError(jsonexception);
                }
            }
            // Outside the lock, cancels a queued partial update before requesting one.
            ConfigManager.getHandler().cancel(owner.partialTask);
            ConfigManager.getHandler().execute(owner.partialTask);
        }
    }

    private ArrayList listeners;
    private HashMap children;
    /**
     * Keys from the root view down to this node; empty for the root.
     */
    private String[] path;

    public ObservableConfig() {
        listeners = new ArrayList();
        children = new HashMap();
        path = new String[] { };
    }

    private ObservableConfig(String jsontext) throws JSONException {
        super(jsontext);
        listeners = new ArrayList();
        children = new HashMap();
        path = new String[] { };
    }

    public ObservableConfig(JSONObject jsonobject) {
        super(jsonobject);
        listeners = new ArrayList();
        children = new HashMap();
        path = new String[] { };
    }

    public final ConfigNode copy(JSONObject json) {
        ObservableConfig obsconfig = (ObservableConfig) super.copy(json);
        // The copy keeps this node's path, so its changes are reported at the same place.
        obsconfig.path = path;
        return obsconfig;
    }

    public final void addListener(PersistListener listener) {
        listeners.add(listener);
    }

    protected final ConfigNode wrapJson(JSONObject json) {
        ObservableConfig obsconfig = new ObservableConfig(json);
        obsconfig.listeners = listeners;
        return obsconfig;
    }

    public final ConfigNode getObject(String key, String json) {
        ObservableConfig obsconfig;
        if (children.containsKey(key)) {
            obsconfig = (ObservableConfig) children.get(key);
        } else {
            obsconfig = (ObservableConfig) super.getObject(key, json);
            if (obsconfig != null) {
                // Extends the parent's path by the key, so a child fetched under "ads" from the
                // root reports path ["ads"].
                obsconfig.path = Arrays.copyOf(path, path.length + 1);
                obsconfig.path[path.length] = key;
                obsconfig.listeners = listeners;
            }
            // A null result is cached as well, until a write to that key evicts it.
            children.put(key, obsconfig);
        }
        return obsconfig;
    }

    protected final boolean putIfChanged(String key, Object value) {
        boolean flag = super.putIfChanged(key, value);
        if (flag) {
            // The cached child wrapped the old value, so it is dropped.
            children.remove(key);
            // empty objects are not reported to listeners
            if (value == null || !value.getClass().equals(JSONObject.class) || ((JSONObject) value).length() != 0) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                    ObservableConfig.PersistListener persistlistener = (ObservableConfig.PersistListener) iterator.next();
                    persistlistener.onValueChanged(path, key, value);
                }
            }
        }
        return flag;
    }

    public final ConfigNode parseStore(String string) {
        ObservableConfig obsrv = null;
        try {
            obsrv = new ObservableConfig(string);
        } catch (JSONException exc) {
            Logger.getInstance().forOwner(this).logError(exc);
            obsrv = new ObservableConfig();
        }
        // The parsed store reports to the same listeners; text that fails to parse gives an empty
        // store.
        obsrv.listeners = listeners;
        return obsrv;
    }


}
