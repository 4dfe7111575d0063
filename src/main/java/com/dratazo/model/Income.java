/*
 * Gson-mapped holder for one integer read from the JSON key income.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class Income {
    @SerializedName(value = "income")
    public int income;
}
