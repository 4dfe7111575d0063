/*
 * Gson-mapped notification schedule: type, title, description and command, plus status codes, an
 * integer period, times given both as boxed longs in notify_times and as strings in times, and
 * start and end dates kept as strings.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class NotifySchedule {
    @SerializedName(value = "type")
    public int type;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "description")
    public String description;

    @SerializedName(value = "command")
    public String command;

    @SerializedName(value = "notify_status")
    public int[] notifyStatus;

    @SerializedName(value = "period")
    public int period;

    @SerializedName(value = "notify_times")
    public Long[] notifyTimes;

    @SerializedName(value = "times")
    public String[] times;

    @SerializedName(value = "start_date")
    public String startDate;

    @SerializedName(value = "end_date")
    public String endDate;
}
