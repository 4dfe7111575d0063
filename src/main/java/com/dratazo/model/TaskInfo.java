/*
 * Task text and image URLs that convert to and from JSON through JsonUtil; this is how Offer keeps
 * its creative in a single string column. toString gives that JSON form, and fromJson turns it
 * back into an object.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;
import com.dratazo.common.util.JsonUtil;

public class TaskInfo {
    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "desc")
    public String description;

    @SerializedName(value = "icon_url")
    public String iconUrl;

    @SerializedName(value = "image_url")
    public String imageUrl;

    @SerializedName(value = "completion_text")
    public String completionText;

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }

    /**
     * Returns null whenever JsonUtil yields anything other than a TaskInfo, null included, so
     * callers get either a TaskInfo or null.
     */
    public static TaskInfo fromJson(String data) {
        Object obj = JsonUtil.fromJson(TaskInfo.class, data);
        return obj instanceof TaskInfo ? (TaskInfo) obj : null;
    }
}
