/*
 * A finished flag plus private reward steps, which are reached only through getRewardForStep.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskRewards {
    @SerializedName(value = "finished")
    public boolean finished;

    @SerializedName(value = "list")
    private List<RewardStep> steps;

    /**
     * Scans in list order and returns the first match, so with steps (1,10),(2,20), step 2 gives
     * 20 and step 3 gives 0; a null list also gives 0.
     */
    public int getRewardForStep(int step) {
        if (steps != null) {
            for (RewardStep reward : steps) {
                if (reward.step == step)
                    return reward.reward;
            }
        }
        return 0;
    }
}
