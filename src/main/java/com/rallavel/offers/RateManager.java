/*
 * Decides when to show a rate-the-app dialog or an update dialog, keeping its flags and the last
 * prompt time in a private preferences file that is opened lazily. Before showing a rate dialog,
 * each tryShow method consults showUpdateDialogIfNeeded. That call shows the update dialog itself
 * when the stored flag is set, so a pending update takes the slot and suppresses the rate dialog
 * on that call. UpdateChecker sets the flag through setNeedUpdateOnGooglePlay, while the rated and
 * remind flags gate the first-offer, weekly and launch prompts.
 */
package com.rallavel.offers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.rallavel.control.DialogHelper;

public class RateManager {

    private Context context;
    private SharedPreferences preferences;

    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    final static Long ONE_DAY_MILLIS = 86400000L;

    public RateManager(Context context) {
        this.context = context;
    }

    SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("_rate_file",
                    Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private boolean isRated() {
        return getPreferences().getBoolean("_is_rate", false);
    }

    public void setRated(boolean rated) {
        // commit writes synchronously, so each setter blocks the calling thread until the
        // preference file is written.
        getPreferences().edit().putBoolean("_is_rate", rated).commit();
    }

    private boolean isRatedAfterFirstOffer() {
        return getPreferences().getBoolean("_is_rate_after_first_offer",
                false);
    }

    public void setRatedAfterFirstOffer(boolean isRate) {
        getPreferences().edit()
                .putBoolean("_is_rate_after_first_offer", isRate).commit();
    }

    private long getLastRateTime() {
        return getPreferences().getLong("_last_rate_time", 0);
    }

    private void setLastRateTime(long time) {
        getPreferences().edit().putLong("_last_rate_time", time)
                .commit();
    }

    public boolean needUpdateOnGooglePlay() {
        return getPreferences().getBoolean(
                "_need_update_on_google_play", false);
    }

    public void setNeedUpdateOnGooglePlay(boolean need) {
        getPreferences().edit()
                .putBoolean("_need_update_on_google_play", need)
                .commit();
    }

    public boolean needRemind() {
        // Defaults to true, so prompts are allowed until setNeedRemind(false) is stored.
        return getPreferences().getBoolean("_need_remind", true);
    }

    public void setNeedRemind(boolean needRemind) {
        getPreferences().edit().putBoolean("_need_remind", needRemind)
                .commit();
    }

    /**
     * 无需更新时弹出评分窗口
     *
     * @return 成功弹出返回true
     */
    public boolean tryShowRatePrompt() {
        boolean result = false;

        // Unlike the other prompts, this ignores the rated and remind flags: whenever no update is
        // pending, the rate dialog is shown.
        if (!showUpdateDialogIfNeeded()) {
            showRateDialog();
            result = true;
        }

        return result;
    }

    /**
     * 用于第一次领取Offer后弹出评分窗口。
     *
     * @return 弹出成功返回true
     */
    public boolean tryShowRatePromptAfterFirstOffer() {
        // 先弹出升级窗口
        if (showUpdateDialogIfNeeded()) {
            return false;
        }

        // Shown at most once until resetRateState clears the flag, which is set right after the
        // dialog appears.
        if (!isRated() && needRemind() && !isRatedAfterFirstOffer()) {
            showRateDialog();
            setRatedAfterFirstOffer(true);

            return true;
        }

        return false;
    }

    /**
     * 每隔7天提示一次用户评分
     *
     * @return 成功弹出窗口返回true
     */
    public boolean tryShowRatePromptWeekly() {
        boolean result = false;

        // 7天显示一次评分窗口
        if (!isRated() && needRemind()) {
            // 如果发现上次显示时间为0，则设置当前系统时间
            long lastTime = getLastRateTime();
            // The first eligible call only stamps the current time and shows nothing. Example:
            // stamp at day 0; a call at day 6 returns false, while a call at day 7 shows the
            // dialog and restarts the count.
            if (lastTime == 0) {
                setLastRateTime(System.currentTimeMillis());
            } else {
                // 判断是否超过一周
                if (System.currentTimeMillis() - lastTime >= 7 * ONE_DAY_MILLIS
                        && !showUpdateDialogIfNeeded()) {
                    showRateDialog();
                    result = true;

                    setLastRateTime(System.currentTimeMillis());
                }
            }
        }

        return result;
    }

    /**
     * 无需更新、未评分且需要提醒时弹出评分窗口
     *
     * @return 弹出成功返回true
     */
    public boolean tryShowRatePromptOnLaunch() {
        boolean result = false;

        // Order matters: the update dialog is attempted first, and when it is shown the rated and
        // remind flags are never read.
        if (!showUpdateDialogIfNeeded() && !isRated() && needRemind()) {
            showRateDialog();
            result = true;
        }

        return result;
    }

    private void showRateDialog() {
        DialogHelper.getInstance().showRateDialog(context);
    }

    /**
     * 检查更新，如果需要更新就弹出对话框
     */
    private boolean showUpdateDialogIfNeeded() {
        boolean result = needUpdateOnGooglePlay();
        if (result) {
            DialogHelper.getInstance().showUpdateDialog(context);
        }
        return result;
    }

    /**
     * 打开Google Play
     */
    public void openStore() {
        String appPackageName = context.getPackageName();
        try {
            // The market: scheme opens the store app. If no activity handles it, the same package
            // page is opened as a web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }

    }

    public void openStoreUrl(String url) {
        String appPackageName = context.getPackageName();
        try {
            // A non-empty URL outside the Play web path is opened as given. An empty URL, or a
            // Play web link, falls back to this app's own store page rather than the page in the
            // link.
            if (!TextUtils.isEmpty(url)
                    && !url.contains("https://play.google.com/store/apps/")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url)));
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + appPackageName)));
            }
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }

    }

    /**
     * Clears both rated flags and re-enables reminders. The last prompt time is kept, so the
     * weekly interval runs on from its previous stamp.
     */
    public void resetRateState() {
        setRated(false);
        setRatedAfterFirstOffer(false);
        setNeedRemind(true);
    }

}
