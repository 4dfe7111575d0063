/*
 * Reads facts about the running app from PackageManager and from its own permissions, and takes
 * the package name out of a package broadcast. It also starts activities so that a missing target
 * is logged instead of crashing the caller. Both version getters share one package lookup, which
 * gives null for an unknown package, and each getter turns that null into its own default.
 */
package com.dratazo.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppVersionInfo {

    /**
     * Looks up the app's own package with no extra flags; the result is null when PackageManager
     * does not know the name.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The package a package broadcast (e.g. ACTION_PACKAGE_ADDED) is about: its "package:" data. */
    public static String getPackageName(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // For the data "package:com.example" the scheme-specific part is "com.example"; a null
        // intent or an intent with no data gives null.
        return data == null ? null : data.getSchemeSpecificPart();
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("AppVersionInfo", "startActivitySafely", e);
        }
    }
}
