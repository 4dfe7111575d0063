/*
 * Count of finished tasks, together with the TaskItem list read from the key list.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskProgress {
    @SerializedName(value = "finished")
    public int finished;

    @SerializedName(value = "list")
    public List<TaskItem> tasks;
}
