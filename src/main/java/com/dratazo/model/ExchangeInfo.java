/*
 * Gson-mapped exchange option: a type code, a list of SkuPrice rewards, and a description with
 * icon and image URLs read from desc, icon_url and image_url.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExchangeInfo {
    @SerializedName(value = "exchange_type")
    public int exchangeType;

    @SerializedName(value = "rewards")
    public List<SkuPrice> rewards;

    @SerializedName(value = "desc")
    public String description;

    @SerializedName(value = "icon_url")
    public String iconUrl;

    @SerializedName(value = "image_url")
    public String imageUrl;

}
