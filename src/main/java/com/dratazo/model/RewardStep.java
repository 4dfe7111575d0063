/*
 * Links one step number to its reward; TaskRewards looks rewards up by step.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class RewardStep {
    @SerializedName(value = "step")
    public int step;

    @SerializedName(value = "reward")
    public int reward;

}
