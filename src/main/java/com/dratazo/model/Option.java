/*
 * Gson-mapped pair of a code and a name; SelectionConfig matches options by code.
 */
package com.dratazo.model;

import com.google.gson.annotations.SerializedName;

public class Option {
    @SerializedName(value = "code")
    public String code;

    @SerializedName(value = "name")
    public String name;

}
