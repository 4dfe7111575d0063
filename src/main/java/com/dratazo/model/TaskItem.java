/*
 * Gson-mapped task entry with a title, an integer reward, a status code and a command string.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class TaskItem {
    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "reward")
    public int reward;

    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "command")
    public String command;
}
