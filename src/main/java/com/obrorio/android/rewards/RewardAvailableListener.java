package com.obrorio.android.rewards;

import com.obrorio.android.params.MessageListener;

import org.json.JSONObject;

/**
 * Bus listener: each message becomes a CompletedRewardEvent, parsed on the calling thread, and is
 * passed to the Announcer, which posts it to the runner.
 */
class RewardAvailableListener implements MessageListener {
    private CompletedRewardEvent.Announcer listener;

    RewardAvailableListener(CompletedRewardEvent.Announcer listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String name, JSONObject details) {
        listener.announce(new CompletedRewardEvent(name, details));
    }
}
