package com.obrorio.android;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.rewards.RewardsManager;

/**
 * Forwards AdColony and HyprMX rewards to the listener registered through setRewardsListener.
 */
final class HyprListenerAdapter implements AdColonyAdapter.RewardListener {
    private SdkCore sdk;

    HyprListenerAdapter(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onReward(String amount, int quantity) {
        // A reward that arrives before a rewards listener is set has no one to go to.
        RewardsManager.RewardsListener listener = this.sdk.rewardsListener;
        if (listener != null) {
            listener.onReward(amount, quantity);
        }
    }
}
