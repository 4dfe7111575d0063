package com.obrorio.android.messaging;

import org.json.JSONObject;

/**
 * A named message with its JSON payload, as it travels on the SDK's message bus.
 */
public class Message {
    private final String name;
    private final JSONObject data;

    public Message(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The payload prints through JSONObject.toString; a null payload prints as "null".
        return name + " " + data;
    }
}
