/*
 * Gson-mapped holder for one integer read from the JSON key price.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class PriceInfo {
    @SerializedName(value = "price")
    public int price;
}
