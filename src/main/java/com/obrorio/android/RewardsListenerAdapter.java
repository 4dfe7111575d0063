package com.obrorio.android;

import com.obrorio.android.rewards.RewardsManager;

/**
 * Adapts the public ObroRioSdk listener to the internal RewardsManager listener, so callers never
 * see internal types.
 */
final class RewardsListenerAdapter implements RewardsManager.RewardsListener {
    private ObroRioSdk.RewardsListener listener;

    RewardsListenerAdapter(ObroRioSdk.RewardsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onRewardsChanged() {
        this.listener.onRewardsChanged();
    }

    @Override
    public final void onReward(String amount, int quantity) {
        // Arguments pass through unchanged to the wrapped listener.
        this.listener.onReward(amount, quantity);
    }
}
