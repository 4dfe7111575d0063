/*
 * Generic page of results: a total count, a total price and a page number, with that page's items
 * read from the JSON key list.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PageResult<T> {
    @SerializedName(value = "total_count")
    public int totalCount;

    @SerializedName(value = "total_price")
    public int totalPrice;

    @SerializedName(value = "page")
    public int page;

    @SerializedName(value = "list")
    public List<T> items;
}
