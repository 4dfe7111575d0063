/*
 * Gson-mapped update notice: title, content, a download URL, a force flag read from is_force, and
 * an integer version code.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {
    @SerializedName(value = "title")
    public String title;
    @SerializedName(value = "content")
    public String content;
    @SerializedName(value = "download_url")
    public String downloadUrl;
    @SerializedName(value = "is_force")
    public boolean force;
    @SerializedName(value = "version_code")
    public int versionCode;

}
