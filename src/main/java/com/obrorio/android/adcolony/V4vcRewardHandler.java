/*
 * Invocation handler behind the SDK reward-listener proxy. For onAdColonyV4VCReward, it reads
 * success, name and amount from the reward object in args[0] through the bridge's cached methods.
 * It forwards only granted rewards to RewardCallback. Reflection exceptions propagate out of the
 * proxy call.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class V4vcRewardHandler implements InvocationHandler {
    private AdColonySdkBridge bridge;
    private RewardCallback listener;

    V4vcRewardHandler(AdColonySdkBridge bridge, RewardCallback target) {
        this.bridge = bridge;
        listener = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if (method.getName().equals("onAdColonyV4VCReward")) {
            Boolean granted = (Boolean) bridge.isRewardGrantedMethod.invoke(args[0]);
            // A reward whose success is false is dropped without logging or notice.
            if (granted.booleanValue()) {
                String name = (String) bridge.getRewardNameMethod.invoke(args[0]);
                Integer amount = (Integer) bridge.getRewardAmountMethod.invoke(args[0]);
                listener.notifyReward(name, amount.intValue());
            }
        }
        return null;
    }
}
