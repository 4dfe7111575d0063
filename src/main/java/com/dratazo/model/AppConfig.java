/*
 * Gson-mapped configuration: two limit flags, an index game URL, an integer data version, and
 * NotifySchedule entries read from the notify key.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {
    @SerializedName(value = "verify_limit")
    public boolean verifyLimit;

    @SerializedName(value = "vpn_limit")
    public boolean vpnLimit;

    @SerializedName(value = "index_game_url")
    public String indexGameUrl;

    @SerializedName(value = "data_version")
    public int dataVersion;

    @SerializedName(value = "notify")
    public List<NotifySchedule> notify;
}
