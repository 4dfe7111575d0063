/*
 * Message carrying an update request's name and JSON, built in ConfigManager.onMessage.
 */
package com.obrorio.android.config;

import com.obrorio.android.messaging.Message;

import org.json.JSONObject;

final class ConfigUpdateEvent extends Message {
    public ConfigUpdateEvent(String s, JSONObject jsonobject) {
        super(s, jsonobject);
    }
}
