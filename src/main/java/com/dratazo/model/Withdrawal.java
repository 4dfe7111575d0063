/*
 * Gson-mapped withdrawal record: exchange type, account id, an integer amount and price, a status
 * code, a creation time as a long, and a title with an icon URL, with snake_case keys such as
 * exchange_type and account_id.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class Withdrawal {
    @SerializedName(value = "exchange_type")
    public int exchangeType;

    @SerializedName(value = "account_id")
    public String accountId;

    @SerializedName(value = "amount")
    public int amount;

    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "created_at")
    public long createdAt;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "icon_url")
    public String iconUrl;

    @SerializedName(value = "price")
    public int price;

}
