/*
 * Gson-mapped invitation summary: an invite count, two reward figures as integers, and an invite
 * URL.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class InviteInfo {
    @SerializedName(value = "invite_count")
    public int inviteCount;

    @SerializedName(value = "total_rewards")
    public int totalRewards;

    @SerializedName(value = "invite_reward")
    public int inviteReward;

    @SerializedName(value = "invite_url")
    public String inviteUrl;

}
