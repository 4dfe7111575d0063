package com.dratazo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dratazo.common.util.AppVersionInfo;
import com.dratazo.rallavel.AppPreferences;

import java.util.Locale;
import java.util.UUID;

/**
 * The device and locale values sent with each request. None returns null: a value that can't be
 * read is an empty string (the network type is "-1", no network).
 */
public class LocaleInfo {

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        // Without READ_PHONE_STATE, getDeviceId would throw, so this returns early.
        if (!AppVersionInfo.hasReadPhoneStatePermission(context)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return orEmpty(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The device's identity the account is registered under; empty until it can be read. */
    public static String getToken(Context context) {
        // Same value as getImei, so it is empty whenever the permission is missing.
        return getImei(context);
    }

    public static String getAnid(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** An id made on first use and kept in the app's preferences. */
    public static String getDid(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        String did = prefs.getDeviceId();
        // An empty stored id counts as unset, just like null, and is replaced.
        if (TextUtils.isEmpty(did)) {
            did = UUID.randomUUID().toString();
            prefs.setDeviceId(did);
        }
        return did;
    }

    /** The advertising id: Play services are not here, so one made per install and kept. */
    public static String getGaid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("locale_info", Context.MODE_PRIVATE);
        String gaid = prefs.getString("gaid", null);
        if (TextUtils.isEmpty(gaid)) {
            gaid = UUID.randomUUID().toString();
            // commit writes before returning, so the id is stored before it is handed out.
            prefs.edit().putString("gaid", gaid).commit();
        }
        return gaid;
    }

    public static String getOsVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    /**
     * getLocale and getLocaleCode both read through here, so they agree on the locale.
     */
    private static Locale locale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? Locale.getDefault() : locale;
    }

    /** e.g. "en_US" */
    public static String getLocale(Context context) {
        return locale(context).toString();
    }

    /** The language alone, e.g. "en" */
    public static String getLocaleCode(Context context) {
        return locale(context).getLanguage();
    }

    public static String getMcc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // The operator string starts with the three-digit MCC, e.g. "310260" gives "310"; a
        // shorter or missing one falls back to the configuration.
        if (operator != null && operator.length() >= 3) {
            return operator.substring(0, 3);
        }
        int mcc = context.getResources().getConfiguration().mcc;
        // Configuration.mcc is 0 when unknown, which becomes an empty string.
        return mcc == 0 ? "" : String.valueOf(mcc);
    }

    /** The ConnectivityManager type of the active network, as a number. */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Other values are ConnectivityManager TYPE_ constants, e.g. TYPE_MOBILE is "0" and
        // TYPE_WIFI is "1".
        return info == null ? "-1" : String.valueOf(info.getType());
    }
}
