/*
 * Bus message whose name is a scope key, resolved to its Scope once at construction.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.messaging.Message;

import org.json.JSONObject;

/**
 * Message tagged with the scope its name gives.
 */
final class ScopeUpdateEvent extends Message {
    private Scope scope;

    public ScopeUpdateEvent(String s, JSONObject jsonobject) {
        super(s, jsonobject);
        // Null when the name matches no key; ConfigManager builds it only after Scope.first has
        // matched.
        scope = Scope.first(s);
    }

    public final Scope getScope() {
        return scope;
    }
}
