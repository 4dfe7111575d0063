package com.device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeviceInfo {

    /** Whether this app is installed as a system app. */
    public static boolean isSystemApp(Context context) {
        // FLAG_SYSTEM is one bit of flags; any other set bits are ignored.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
