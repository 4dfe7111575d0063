/*
 * Groups ExchangeInfo entries under one integer unit, with the entries read from the JSON key
 * list.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExchangeGroup {
    @SerializedName(value = "unit")
    public int unit;

    @SerializedName(value = "list")
    public List<ExchangeInfo> items;
}
