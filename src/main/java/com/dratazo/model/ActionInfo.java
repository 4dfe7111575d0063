/*
 * Gson-mapped pair of a command string and an image string.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class ActionInfo {
    @SerializedName(value = "command")
    public String command;

    @SerializedName(value = "image")
    public String image;
}
