package com.obrorio.android.rewards;

import com.obrorio.android.event.Event;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.offers.OfferRepository;
import com.obrorio.android.params.DeviceInfo;

import org.json.JSONObject;

/**
 * The reward flow attached to one event: a rewards event initialized with that event's data and
 * the current completion state.
 */
final class SubordinateRewardEvent extends RewardEvent {
    SubordinateRewardEvent(String key, JSONObject details, OfferRepository offers, DeviceInfo deviceInfo,
            FlowManager flowManager, CompletionState state, Event.EventCallbacks callbacks) {
        super(callbacks);
        log.debug("reward event of " + key);
        // The key only feeds the log line; init gets the event's details and the completion state,
        // with null as its last argument.
        init(details, offers, deviceInfo, flowManager, state, null);
    }
}
