package com.obrorio.android;

import com.obrorio.android.adcolony.AdColonyAdapter;

/**
 * Forwards HyprMX rewards to the listener registered through setRewardsListener.
 */
final class HyprListenerAdapter implements AdColonyAdapter.RewardListener {
    private SdkCore sdk;

    HyprListenerAdapter(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onReward(String amount, int quantity) {
        // Throws if no rewards listener has been set.
        this.sdk.rewardsListener.onReward(amount, quantity);
    }
}
