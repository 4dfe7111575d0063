/*
 * Runs on the main-looper handler to show one zone. It builds a V4vcPopup with the zone's pre- and
 * post-dialog flags and attaches a ShowListener so the fallback runs when the attempt finishes. It
 * then records the zone as currentZone and shows the popup.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.util.IoUtils;

final class ShowTask implements Runnable {

    final AdColonyAdapter manager;
    final Runnable fallback;

    private ZoneConfig zone;

    ShowTask(AdColonyAdapter adapter, ZoneConfig config, Runnable fallback) {
        manager = adapter;
        zone = config;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        V4vcPopup popup = new V4vcPopup(manager.bridge, zone.getZoneId(),
            IoUtils.getBoolean(zone.node, "is_show_v4vc_prepopup", false),
            IoUtils.getBoolean(zone.node, "is_show_v4vc_postpopup", false));
        popup.withListener(new ShowListener(this));
        // Set before show, so RewardTask reads this zone's reward setting when the reward arrives.
        manager.currentZone = zone;
        popup.show();
    }

}
