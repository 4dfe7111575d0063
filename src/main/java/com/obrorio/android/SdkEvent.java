package com.obrorio.android;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;

/**
 * Public handle that wraps one internal Event.
 */
public class SdkEvent{
    private Handler handler;
    private Logger logger;
    private Event event;

    /**
     * Registers itself as the event's owner so SdkCore.createEvent can return this same wrapper on
     * a cache hit. It also clears any status listener left on the event.
     */
    protected SdkEvent(Event event) {
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = Logger.getInstance().withTag(this);
        this.event = event;
        if(event != null) {
            event.setOwner(this);
            event.clearStatusListener("creating parent event");
        }

        // With a null event, the log line prints null in place of the event's hash and name.
        this.logger.info(new StringBuilder("new event TPE@").append(this.hashCode()).append(" to Event@").append(event == null?null:event.hashCode() + " name " + event.getName()).toString());
    }

    public void dispatch() {
        this.event.fire();
    }

    public void addListener(EventStatusListener listener) {
        // Hands the listener to the event's status-change setter.
        this.event.setStatusChangeListener(listener);
    }
}
