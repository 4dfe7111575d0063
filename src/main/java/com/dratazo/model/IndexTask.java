package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of the home list; command uses CommandUtil's "N#arg" form.
 */
public class IndexTask {
    /**
     * Each field takes the JSON key named in SerializedName. Gson leaves a missing key null, and
     * point stays text.
     */
    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "desc")
    public String description;

    @SerializedName(value = "icon_url")
    public String iconUrl;

    @SerializedName(value = "point")
    public String point;

    @SerializedName(value = "tag")
    public String tag;

    @SerializedName(value = "command")
    public String command;
}
