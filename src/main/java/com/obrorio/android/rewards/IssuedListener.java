package com.obrorio.android.rewards;

import com.obrorio.android.monitor.ViewHub;

import org.json.JSONObject;

/**
 * ViewHub request that receives issued-reward data and posts it to the runner as an
 * IssuedRewardsTask for parsing and handling.
 */
final class IssuedListener implements ViewHub.ViewRequest {
    final RewardsManager manager;

    IssuedListener(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onIssued(JSONObject data) {
        RewardsManager.mainThread().post(new IssuedRewardsTask(this, data));
    }
}
