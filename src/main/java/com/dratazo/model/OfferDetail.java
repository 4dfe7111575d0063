/*
 * Offer extended with two more Gson fields: a size stored as a long and an array of screen
 * strings.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class OfferDetail extends Offer {
    @SerializedName(value = "size")
    public long size;

    @SerializedName(value = "screens")
    public String[] screens;

}
