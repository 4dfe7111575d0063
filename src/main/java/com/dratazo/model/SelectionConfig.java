/*
 * Holds a list of Options and the code of the default one, read from the JSON key default.
 */
package com.dratazo.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectionConfig {
    @SerializedName(value = "default")
    public String defaultCode;

    @SerializedName(value = "list")
    public List<Option> options;

    /**
     * False for a null option or an empty default code. Otherwise the codes must match exactly, so
     * a default of "en" matches code "en" but not "EN" or a null code.
     */
    public boolean isDefault(Option option) {
        return (option != null && !TextUtils.isEmpty(defaultCode)) ? TextUtils.equals(defaultCode, option.code) : false;
    }
}
