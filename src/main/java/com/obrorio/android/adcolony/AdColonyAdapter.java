/*
 * Connects the app to the AdColony SDK through AdColonySdkBridge. It keeps a ZoneConfig per vic
 * and the zone ids the SDK reports as available. setConfig rebuilds the configs only when they
 * differ and, on the first non-empty set, posts a ConfigureTask to the main-looper handler.
 * showZone looks a vic up, checks its is_available flag and posts a ShowTask, or else runs the
 * fallback and returns false. Availability callbacks update availableZones and the configs in
 * zonesByZoneId, and setConfig reads these to seed each rebuilt config. onPause and onResume reach
 * the SDK only after initialization.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.TaskRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class AdColonyAdapter {

    volatile AdColonySdkBridge bridge;

    Activity activity;
    /**
     * ConfigureTask passes this to the SDK only when it is non-null.
     */
    String customId;
    Handler handler;
    Logger logger;

    RewardListener rewardListener;

    /**
     * First config in HashMap iteration order at initialization; ConfigureTask takes app_id and
     * client_options from it.
     */
    ZoneConfig defaultZone;
    /**
     * Zone of the most recent ShowTask, read by RewardTask for its reward setting.
     */
    ZoneConfig currentZone;
    /**
     * Zone id to the set of configs that use it; several vics can share one zone id.
     */
    Map zonesByZoneId;
    /**
     * Zone ids the SDK last reported available, kept across setConfig calls so rebuilt configs get
     * their flag back.
     */
    Set availableZones;

    private Map zoneConfigs;
    private Map zoneIdByVic;

    /**
     * Set once and never cleared, so a ConfigureTask is posted at most once.
     */
    private boolean initialized;

    /** Rewards the SDK grants go to the reward listener. */
    public AdColonyAdapter(Activity activity, RewardListener rewardListener) {
        this.activity = activity;
        this.rewardListener = rewardListener;
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = Logger.getInstance().forOwner(this);
        this.bridge = new AdColonySdkBridge();
        this.zoneConfigs = new HashMap();
        this.zoneIdByVic = new HashMap();
        this.zonesByZoneId = new HashMap();
        this.availableZones = new HashSet();
    }

    public final void onPause() {
        if (initialized) {
            bridge.pause();
        }
    }

    public final void onResume(final Activity context) {
        if (initialized) {
            bridge.resume(context);
        }
    }

    public final void setConfig(final Map configs) {
        TaskRunner.getInstance().checkThread();
        logger.trace("setConfig");
        if (!bridge.isInstalled()) {
            logger.trace("sdk is not found");
            return;
        }
        // nothing to do when every current entry has an equal counterpart in the new configs
        boolean nothingToDo = false;
        // A breakable block: a size mismatch exits at once, and a key missing from configs stops
        // the scan. Example: current {a, b} against new {a, b} with equal values leaves
        // nothingToDo true.
        do {
            if (zoneConfigs.size() != configs.size()) {
                break;
            }
            boolean nothingChanged = true;
            Iterator entries = zoneConfigs.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String k = (String) entry.getKey();
                ZoneConfig v1 = (ZoneConfig) entry.getValue();
                ZoneConfig v2 = (ZoneConfig) configs.get(k);
                if (v2 == null) {
                    nothingChanged = false;
                    break;
                }
                if (!v1.equals(v2)) {
                    nothingChanged = false;
                }
            }
            nothingToDo = nothingChanged;
        } while (false);

        if (!nothingToDo) {
            Map newConfigs = new HashMap();
            Iterator entries = configs.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String k = (String) entry.getKey();
                ZoneConfig v = (ZoneConfig) entry.getValue();
                // Stores new ZoneConfig wrappers around node.copy(null) rather than the caller's
                // objects.
                newConfigs.put(k, new ZoneConfig(v.node.copy(null)));
            }
            zoneConfigs = newConfigs;
            // Both indexes are rebuilt from scratch, so vics dropped from configs disappear from
            // them.
            zoneIdByVic.clear();
            zonesByZoneId.clear();
            entries = zoneConfigs.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String vic = (String) entry.getKey();
                ZoneConfig config = (ZoneConfig) entry.getValue();
                String zoneId = config.getZoneId();
                // Restores is_available for zones the SDK reported before this rebuild.
                config.setAvailable(availableZones.contains(zoneId));
                zoneIdByVic.put(vic, zoneId);
                Set zones = (Set) zonesByZoneId.get(zoneId);
                if (zones == null) {
                    zones = new HashSet();
                    zonesByZoneId.put(zoneId, zones);
                }
                zones.add(config);
            }

            if (!initialized && zoneConfigs.size() > 0) {
                TaskRunner.getInstance().checkThread();
                logger.trace("init");

                if (!bridge.isInstalled()) {
                    logger.trace("sdk is not found");
                    return;
                }

                initialized = true;
                entries = zoneConfigs.values().iterator();
                if (entries.hasNext()) {
                    defaultZone = (ZoneConfig) entries.next();
                }
                // Key set of zonesByZoneId, so each zone id appears once: vics a and b both on z1
                // give [z1].
                final String[] zoneIds = new String[zonesByZoneId.size()];
                zonesByZoneId.keySet().toArray(zoneIds);

                handler.post(new ConfigureTask(this, zoneIds));
            }
        } else {
            logger.trace("nothing to do");
        }
    }

    /**
     * Returns true only when a ShowTask was posted; every false path runs the fallback first.
     */
    public final boolean showZone(String vic) {
        TaskRunner.getInstance().checkThread();
        logger.trace("fire");

        // Posted before any check, so each attempt reports AdActivity started, and the fallback
        // later reports it destroyed.
        handler.post(new RegisterActivityTask(this));

        Runnable fallback = new FallbackTask(this);
        if (!initialized) {
            logger.warn("AdColony hasn't been initialized");
            fallback.run();
            return false;
        }
        if (!bridge.isInstalled()) {
            logger.warn("no AdColony SDK was provided, skip");
            fallback.run();
            return false;
        }

        ZoneConfig config = (ZoneConfig) zoneConfigs.get(vic);
        if (config == null) {
            logger.warn("no AdColony configuration for the vic " + vic);
            fallback.run();
            return false;
        }
        // is_available exists only after setAvailable(true), so a missing key counts as not
        // available.
        if (!IoUtils.getBoolean(config.node, "is_available", false)) {
            logger.warn("not available, something went wrong");
            fallback.run();
            return false;
        }

        handler.post(new ShowTask(this, config, fallback));
        return true;
    }

    public interface RewardListener {
        void onReward(String currencyName, int currencyAmount);
    }

}
