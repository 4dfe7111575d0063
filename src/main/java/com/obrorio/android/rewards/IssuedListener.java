package com.obrorio.android.rewards;

import com.obrorio.android.monitor.ActivityMonitor2;

import org.json.JSONObject;

final class IssuedListener implements ActivityMonitor2.ViewRequest {
    final RewardsManager manager;

    IssuedListener(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onIssued(JSONObject data) {
        // Moves handling of the issued data onto the main TaskRunner.
        RewardsManager.mainThread().post(new IssuedRewardsTask(this, data));
    }
}
