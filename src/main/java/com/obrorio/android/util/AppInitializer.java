/*
 * Reads the package name, version name, device id, SDK version and screen size once, in the
 * constructor, and returns them unchanged. OS version, model, locale and user agent are read on
 * each call, so a locale change shows in later requests.
 */
package com.obrorio.android.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The app and device facts the SDK sends with its requests, read once at startup.
 */
public final class AppInitializer {
    private final String packageName;
    private final String appVersion;
    private final String deviceId;
    private final String sdkVersion;
    private final String display;

    public AppInitializer(Activity activity, String deviceId, StartupGate gate, String sdkVersion) {
        this.packageName = activity.getPackageName();
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            // A missing versionName, or a package that is not found, gives "".
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        this.appVersion = version;
        // A null id becomes "", so DeviceInfo sends an empty device_id instead of leaving it out.
        this.deviceId = deviceId == null ? "" : deviceId;
        this.sdkVersion = sdkVersion;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The display size in pixels as "widthxheight", read once; for example 1080 by 1920 gives
        // "1080x1920".
        this.display = metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getDisplay() {
        return display;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getUserAgent() {
        String agent = System.getProperty("http.agent");
        // An unset http.agent property gives "", not null.
        return agent == null ? "" : agent;
    }
}
