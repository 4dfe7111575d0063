package com.obrorio.android.messaging.bus;

import com.obrorio.android.params.MessageListener;

/**
 * Hands each message arriving from the server to the listeners subscribed to its name.
 */
public interface MessageBus {
    /**
     * action is the message name whose messages this listener is handed.
     */
    void subscribe(String action, MessageListener listener);
}
