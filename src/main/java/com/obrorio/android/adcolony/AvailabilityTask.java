/*
 * Applies one availability change to the adapter. It adds or removes the zone id in
 * availableZones, then sets or clears is_available on every config that shares that id.
 */
package com.obrorio.android.adcolony;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

final class AvailabilityTask implements Runnable {

    private AvailabilityListener listener;
    private boolean available;
    private String zoneId;

    AvailabilityTask(AvailabilityListener source, boolean val, String id) {
        listener = source;
        available = val;
        zoneId = id;
    }

    @Override
    public final void run() {
        listener.task.manager.logger.trace("onAdColonyAdAvailabilityChange " + available + " zoneId " + zoneId);

        if (available) {
            // The id is recorded even when no config uses it yet. Example: z1 reported available
            // before any setConfig gets is_available once a later setConfig maps a vic to z1.
            listener.task.manager.availableZones.add(zoneId);
        } else {
            listener.task.manager.availableZones.remove(zoneId);
        }

        // A zone id that no current config maps to has no zones to update.
        Set configs = (Set) listener.task.manager.zonesByZoneId.get(zoneId);
        Iterator zones = configs == null ? Collections.emptyIterator() : configs.iterator();
        while (zones.hasNext()) {
            ZoneConfig zone = (ZoneConfig) zones.next();
            zone.setAvailable(available);
        }
    }

}
