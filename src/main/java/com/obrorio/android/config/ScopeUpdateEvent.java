package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.messaging.Message;

import org.json.JSONObject;

/**
 * Message tagged with a scope; the scope is always the first declared one.
 */
final class ScopeUpdateEvent extends Message {
    private Scope scope;

    public ScopeUpdateEvent(String s, JSONObject jsonobject) {
        super(s, jsonobject);
        // Scope.first() returns DEFAULT_CONFIG, so every event of this type targets that scope.
        scope = Scope.first();
    }

    public final Scope getScope() {
        return scope;
    }
}
