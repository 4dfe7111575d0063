/*
 * Gson-mapped user profile: id, nickname, avatar and email, linked account ids, an inviter id, and
 * a verified flag read from is_verified. balance is kept as a String, while convertible and the
 * two revenue totals are longs. note has no SerializedName.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName(value = "id")
    public long id;

    @SerializedName(value = "nickname")
    public String nickname;

    @SerializedName(value = "avatar")
    public String avatar;

    @SerializedName(value = "email")
    public String email;

    @SerializedName(value = "balance")
    public String balance;

    @SerializedName(value = "convertible")
    public long convertible;

    @SerializedName(value = "total_revenue")
    public long totalRevenue;

    @SerializedName(value = "today_revenue")
    public long todayRevenue;

    @SerializedName(value = "paypal_id")
    public String paypalId;

    @SerializedName(value = "facebook_id")
    public String facebookId;

    @SerializedName(value = "google_id")
    public String googleId;

    @SerializedName(value = "is_verified")
    public boolean verified;

    @SerializedName(value = "inviter_id")
    public String inviterId;

    public String note;
}
