/*
 * Invocation handler behind the SDK availability-listener proxy. Only
 * onAdColonyAdAvailabilityChange is forwarded, taking the Boolean state from the first argument
 * and the zone id from the second. Any other method is ignored and returns null.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class AvailabilityHandler implements InvocationHandler {
    private AvailabilityListener listener;

    AvailabilityHandler(AdColonySdkBridge bridge, AvailabilityListener target) {
        listener = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onAdColonyAdAvailabilityChange")) {
            Boolean state = (Boolean) args[0];
            String zoneId = (String) args[1];
            listener.notifyAvailabilityChange(state.booleanValue(), zoneId);
        }
        return null;
    }
}
