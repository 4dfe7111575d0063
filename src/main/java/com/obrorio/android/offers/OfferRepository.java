/*
 * Holds the "events" object of the latest config and answers queries from it. update() pulls
 * "events" out of the config JSON, compares each event's text with the text kept from the previous
 * config to find events that are new, changed or removed, and swaps in the new snapshot under the
 * lock. It then calls the listener outside the lock: onBrainReady for the first config,
 * onOffersChanged afterwards, and only when some event differs. query() reads the current snapshot
 * under the same lock.
 */
package com.obrorio.android.offers;

import android.app.Activity;

import com.obrorio.android.action.ActionProcessor;
import com.obrorio.android.dynamic.DynamicConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.session.UserProfile;
import com.obrorio.android.util.AppInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local decision maker ("brain"): it answers which container an event shows from the
 * config it was last given. For an event it returns the first of its flows that is not marked
 * unavailable ("is_available": false), or an error when there is none.
 */
public final class OfferRepository {
    /**
     * Called from update() on the thread that called it, without this object's lock held.
     */
    public interface Listener {
        void onBrainReady();

        void onOffersChanged(JSONObject json, List changedEventLabels);
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private Listener listener;
    /**
     * Null until the first update; query() then answers "no config yet", and update() uses null to
     * spot the first config.
     */
    private JSONObject events;
    /**
     * Each event's serialized text from the last config, kept only for the diff; each update
     * replaces the whole map.
     */
    private Map<String, String> eventTexts = new HashMap<String, String>();

    public OfferRepository(Activity activity, ActionProcessor assets) {
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void setInitializer(AppInitializer initializer) {
        logger.debug("initializer set");
    }

    /** Takes the new config; the first one makes the brain ready, later ones name the events that changed. */
    public void update(DynamicConfig config, UserProfile profile) {
        JSONObject newEvents;
        try {
            newEvents = config.toJson().optJSONObject("events");
        } catch (JSONException e) {
            logger.error(e);
            return;
        }
        // A config without "events" counts as empty, so every earlier event is reported as
        // removed.
        if (newEvents == null) {
            newEvents = new JSONObject();
        }
        boolean first;
        List<String> changed = new ArrayList<String>();
        Map<String, String> texts = new HashMap<String, String>();
        Listener current;
        synchronized (this) {
            first = events == null;
            for (Iterator<String> it = newEvents.keys(); it.hasNext(); ) {
                String name = it.next();
                String text = String.valueOf(newEvents.opt(name));
                texts.put(name, text);
                // A new event also counts, because get() returns null and null never equals the
                // text.
                if (!text.equals(eventTexts.get(name))) {
                    changed.add(name);
                }
            }
            // Removed events are reported too: old {a, b} and new {a}, with a unchanged, gives
            // changed = [b].
            for (String name : eventTexts.keySet()) {
                if (!texts.containsKey(name)) {
                    changed.add(name);
                }
            }
            events = newEvents;
            eventTexts = texts;
            current = listener;
        }
        // Without a listener the snapshot still changes, and this update is not reported later.
        if (current == null) {
            return;
        }
        if (first) {
            current.onBrainReady();
        } else if (!changed.isEmpty()) {
            current.onOffersChanged(null, changed);
        }
    }

    public synchronized JSONObject query(String eventName, String data) {
        try {
            if (events == null) {
                return new JSONObject().put("error", "no config yet");
            }
            JSONObject event = events.optJSONObject(eventName);
            JSONObject flows = event == null ? null : event.optJSONObject("flows");
            if (flows != null) {
                // Flows are tried in the key order of the JSON object, and the first match wins.
                for (Iterator<String> it = flows.keys(); it.hasNext(); ) {
                    JSONObject flow = flows.optJSONObject(it.next());
                    // A flow without "is_available" counts as available; a flow without
                    // "container" is skipped.
                    if (flow != null && flow.has("container") && flow.optBoolean("is_available", true)) {
                        // Returns a fresh parse, so changes made by the caller do not reach the
                        // snapshot.
                        return new JSONObject(flow.toString());
                    }
                }
            }
            return new JSONObject().put("error", "no offers for " + eventName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
