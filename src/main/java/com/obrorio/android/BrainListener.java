/*
 * Reacts to offer-repository callbacks by marking live cached events dirty so they recompute their
 * offers. Both methods walk sdk.cachedEvents while holding the SdkCore monitor. That is the same
 * lock cacheEvent and createEvent use, so the list is not changed in the middle of a walk.
 */
package com.obrorio.android;

import com.obrorio.android.event.Event;
import com.obrorio.android.offers.OfferRepository;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class BrainListener implements OfferRepository.Listener {
    private SdkCore sdk;

    BrainListener(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onBrainReady() {
        this.sdk.logger.info("onBrainReady");
        synchronized(this.sdk) {
            Iterator iterator = this.sdk.cachedEvents.iterator();

            while(iterator.hasNext()) {
                WeakReference ref = (WeakReference)iterator.next();
                Event event = (Event)ref.get();
                if(event != null) {
                    event.invalidate("dirty all events");
                }
            }

        }
    }

    @Override
    public final void onOffersChanged(JSONObject jsonObject, List changedEvents) {
        // Partial offer data is queued into the config manager before any event is touched. A null
        // object skips only this step.
        if(jsonObject != null) {
            sdk.config.queuePartialChange(jsonObject);
        }

        if(changedEvents != null && !changedEvents.isEmpty()) {
            synchronized(sdk) {
                Iterator iterator = sdk.cachedEvents.iterator();

                while(iterator.hasNext()) {
                    WeakReference ref = (WeakReference)iterator.next();
                    Event event = (Event)ref.get();
                    if(event != null) {
                        // Only events whose label appears in changedEvents are invalidated.
                        // Cleared references are pruned through the iterator while walking.
                        if(changedEvents.contains(event.getLabel())) {
                            event.invalidate("dirty event");
                        }
                    } else {
                        sdk.logger.info("GC for event");
                        iterator.remove();
                    }
                }

            }
        }
    }
}
