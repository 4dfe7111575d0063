/*
 * Invocation handler behind the SDK ad-listener proxy. onAdColonyAdStarted only logs through
 * ShowListener, and onAdColonyAdAttemptFinished runs the show's fallback; every other call returns
 * null.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class ShowHandler implements InvocationHandler {

    private ShowListener listener;
    private V4vcPopup      popup;

    ShowHandler(V4vcPopup source, ShowListener target) {
        popup = source;
        listener = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onAdColonyAdStarted")) {
            listener.onAdStarted();
        } else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
            listener.onAttemptFinished();
        }
        return null;
    }

}
