package com.obrorio.android.rewards;

import com.obrorio.android.config.JsonDataStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses issued-reward data of the form {"rewards":[{...},...]} into Reward objects, then hands
 * them to handleIssued or, while the manager has no completion state, queues them as a
 * DeferredIssueTask.
 */
final class IssuedRewardsTask implements Runnable {
    final IssuedListener parent;
    private JSONObject data;

    IssuedRewardsTask(IssuedListener parent, JSONObject data) {
        this.parent = parent;
        this.data = data;
    }

    @Override
    public void run() {
        parent.manager.log.debug("reward is issued");
        parent.manager.log.log("data", data);

        try {
            // A missing "rewards" array or a non-object entry throws JSONException, which is
            // logged, and no reward of the batch is handled.
            JSONArray rwds = data.getJSONArray("rewards");

            Reward[] rewards = new Reward[rwds.length()];
            for (int i = 0; i < rwds.length(); i++) {
                JSONObject rwd = rwds.getJSONObject(i);
                rewards[i] = new Reward(new JsonDataStore(rwd));
            }

            if (parent.manager.completionState == null) {
                parent.manager.deferredTasks.add(new DeferredIssueTask(this, rewards));
            } else {
                parent.manager.handleIssued(rewards);
            }
        } catch (JSONException e) {
            parent.manager.log.error(e);
        }
    }

}
