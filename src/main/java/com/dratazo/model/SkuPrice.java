/*
 * Gson-mapped pair of a sku string and its integer price.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class SkuPrice {
    @SerializedName(value = "sku")
    public String sku;

    @SerializedName(value = "price")
    public int price;
}
