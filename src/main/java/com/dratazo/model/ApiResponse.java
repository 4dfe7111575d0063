/*
 * Generic envelope that Gson fills from status, msg and data; ResponseUtils treats status 0 as
 * success.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {
    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "msg")
    public String msg;

    @SerializedName(value = "data")
    public T data;
}
