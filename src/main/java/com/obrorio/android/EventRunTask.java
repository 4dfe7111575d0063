/*
 * Finishes setting up a newly created Event; SdkCore.createEvent posts this task to the task
 * runner. It wires the event to the offer repository, device info, flow manager, rewards and the
 * event's flow from the current config holder. Only after that does it add the event to the weak
 * cache, so cache lookups see the event only once it is initialized.
 */
package com.obrorio.android;

import com.obrorio.android.event.Event;

import org.json.JSONObject;

final class EventRunTask implements Runnable {
    private SdkCore sdk;
    private Event event;
    private JSONObject info;
    private String eventName;

    EventRunTask(SdkCore sdk, Event event, JSONObject info, String eventName) {
        this.sdk = sdk;
        this.event = event;
        this.info = info;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        this.event.init(this.info, this.sdk.offerRepository, this.sdk.deviceInfo, this.sdk.flowManager, this.sdk.configHolder.getFlow(this.eventName, this.sdk.flowFactory), this.sdk.rewards);
        this.sdk.cacheEvent(this.event);
    }
}
