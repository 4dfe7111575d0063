/*
 * Persists app settings and flags in the app's default SharedPreferences, one key per getter and
 * setter pair. Each getter returns a fixed fallback when its key is unset. Each setter writes with
 * commit(), which saves to disk synchronously on the calling thread. Instances created from the
 * same context read and write the same store, so a value set through one is seen by the others.
 */
package com.dratazo.rallavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    /**
     * Default shared preferences of the context given to the constructor; every accessor below
     * reads or writes it.
     */
    SharedPreferences prefs;

    /**
     * Kept so getSystemLocale can read the current configuration locale as its fallback.
     */
    Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public String getCountryCode() {
        return prefs.getString("_country_code", "");
    }

    public void setCountryCode(String countryCode) {
        prefs.edit().putString("_country_code", countryCode).commit();
    }

    public String getChannel() {
        return prefs.getString("_channel", "");
    }

    public void setChannel(String channel) {
        prefs.edit().putString("_channel", channel).commit();
    }

    public boolean getUpdateChannel() {
        return prefs.getBoolean("_update_channel", false);
    }

    public void setUpdateChannel(boolean updateChannel) {
        prefs.edit().putBoolean("_update_channel", updateChannel).commit();
    }

    public boolean getUpdateChannelForTc() {
        return prefs.getBoolean("_update_channel_for_tc", false);
    }

    public void setUpdateChannelForTc(boolean updateChannel) {
        prefs.edit().putBoolean("_update_channel_for_tc", updateChannel).commit();
    }

    /**
     * Returns false until setFirstTimeLaunch stores a value, so a fresh install reads as not first
     * launch unless something writes true.
     */
    public boolean isFirstTimeLaunch() {
        return prefs.getBoolean("_first_time_launch", false);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        prefs.edit().putBoolean("_first_time_launch", isFirstTime).commit();
    }

    public boolean isNewBieDialogShown() {
        return prefs.getBoolean("_new_bie_dialog_has_been_shown", false);
    }

    public void setNewBieDialogShown(boolean newBieDialogShown) {
        prefs.edit().putBoolean("_new_bie_dialog_has_been_shown", newBieDialogShown).commit();
    }

    public void setAccessDialogShow(boolean isAccessDialogShow) {
        prefs.edit().putBoolean("_access_dialog_show", isAccessDialogShow).commit();
    }

    public boolean isAccessDialogShow() {
        return prefs.getBoolean("_access_dialog_show", false);
    }

    /**
     * Country code and channel fall back to an empty string, but an unset device id comes back as
     * null, so callers must check for null.
     */
    public String getDeviceId() {
        return prefs.getString("_device_id", null);
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString("_device_id", deviceId).commit();
    }

    public String getInvitationCode() {
        return prefs.getString("_invitation_code", null);
    }

    public void setInvitationCode(String code) {
        prefs.edit().putString("_invitation_code", code).commit();
    }

    /**
     * Stored under the key "_get_preset_time"; returns 0 when nothing was saved.
     */
    public long getPresetTime() {
        return prefs.getLong("_get_preset_time", 0);
    }

    public void setPresetTime(long time) {
        prefs.edit().putLong("_get_preset_time", time).commit();
    }

    public String getRewardEmail() {
        return prefs.getString("_reward_email", null);
    }

    public void setRewardEmail(String email) {
        prefs.edit().putString("_reward_email", email).commit();
    }

    public long getAppStartCount() {
        return prefs.getLong("_app_start_count", 0);
    }

    /**
     * Overwrites the stored count with the value given; nothing here increments it.
     */
    public void setAppStartCount(long count) {
        prefs.edit().putLong("_app_start_count", count).commit();
    }

    public boolean hasShownUpdate() {
        return prefs.getBoolean("_has_shown_update", false);
    }

    public void setHasShownUpdate(boolean hasShown) {
        prefs.edit().putBoolean("_has_shown_update", hasShown).commit();
    }

    /**
     * Falls back to "en" when no language was chosen; LanguageDialog compares this value with its
     * language codes to preselect an item.
     */
    public String getAppLanguage() {
        return prefs.getString("_app_language", "en");
    }

    public void setAppLanguage(String appLanguage) {
        prefs.edit().putString("_app_language", appLanguage).commit();
    }

    /**
     * With no stored value, the fallback is computed at call time from the current resource
     * configuration, so the result follows the device locale until setSystemLocale saves one.
     */
    public String getSystemLocale() {
        return prefs.getString("_system_locale", context.getResources().getConfiguration().locale.toString());
    }

    public void setSystemLocale(String locale) {
        prefs.edit().putString("_system_locale", locale).commit();
    }

    public String getAppDatabasePath() {
        return prefs.getString("_app_database_path", "");
    }

    public void setAppDatabasePath(String path) {
        prefs.edit().putString("_app_database_path", path).commit();
    }
}
