/*
 * Keeps three on/off settings in the private preferences file setting_file, each with a static
 * getter and setter. Notifications and the lock-screen setting read as on until first set; the
 * system-lock-disabled setting reads as off.
 */
package com.rallavel.control;

import android.content.Context;

public class SettingsStore {
    private static final String FILE = "setting_file";

    private static final String KEY_NOTIFICATION = "key_notification";
    private static final String KEY_DISABLE_SYSTEM_LOCK = "key_disable_system_lock";
    private static final String KEY_ALLOW_LOCK_SCREEN = "key_allow_lock_screen";

    public static boolean isNotificationEnabled(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so each setter blocks the calling thread until the value is
        // stored, and a following getter sees the new value.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATION, enabled).commit();
    }

    public static boolean isSystemLockDisabled(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_DISABLE_SYSTEM_LOCK, false);
    }

    public static void setSystemLockDisabled(Context context, boolean disabled) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_DISABLE_SYSTEM_LOCK, disabled).commit();
    }

    public static boolean isLockScreenAllowed(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_LOCK_SCREEN, true);
    }

    public static void setLockScreenAllowed(Context context, boolean allowed) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALLOW_LOCK_SCREEN, allowed).commit();
    }
}
