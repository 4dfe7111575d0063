/*
 * Checks only the shape of user input: emails against a pattern, codes as letters and digits, and
 * text as non-blank. Each check trims first and returns false for null.
 */
package com.dratazo.common.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isValidEmail(String email) {
        return isValid(email);
    }

    /** An invitation or verification code: letters and digits only. */
    public static boolean isValidCode(String code) {
        return code != null && code.trim().matches("[A-Za-z0-9]+");
    }

    public static boolean isValidText(String text) {
        return !TextUtils.isEmpty(text) && text.trim().length() > 0;
    }
}
