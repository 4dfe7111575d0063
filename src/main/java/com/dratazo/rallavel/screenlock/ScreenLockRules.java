/*
 * Enforces a limit of 10 automatic lock screen openings per day, using a singleton that keeps the
 * current count in memory and persists it with a reset timestamp in its own shared preferences.
 * Callers check hasRemaining, which loads the count or resets it and then saves it. After that
 * they call decrementCount, which works only on the value that was last loaded.
 */
package com.dratazo.rallavel.screenlock;

import android.content.Context;

import java.util.Calendar;

/**
 * 锁屏广告触发规则：
 * 1. 每天最多触发十次
 * 2. 以0点作为一天的开始
 */
public class ScreenLockRules {

    private static ScreenLockRules INSTANCE = new ScreenLockRules();
    private int remainingCount;   // 仍然可以自动打开的次数

    public static ScreenLockRules getInstance() {
        return INSTANCE;
    }

    private void saveResetTime(Context context, long time) {
        context.getSharedPreferences("_screen_lock_rules", Context.MODE_PRIVATE)
                .edit()
                .putLong("_reset_time", time)
                .commit();
    }

    private long loadResetTime(Context context) {
        return context.getSharedPreferences("_screen_lock_rules", Context.MODE_PRIVATE)
                .getLong("_reset_time", 0);
    }

    private void saveLimitCount(Context context, int count) {
        context.getSharedPreferences("_screen_lock_rules", Context.MODE_PRIVATE)
                .edit()
                .putInt("_limit_count", count)
                .commit();
    }

    private int loadLimitCount(Context context) {
        return context.getSharedPreferences("_screen_lock_rules", Context.MODE_PRIVATE)
                .getInt("_limit_count", 0);
    }

    /**
     * 获取剩余次数，距上次重置满24小时则重置为10次
     *
     * @param context
     * @return
     */
    public int getRemainingCount(Context context) {
        // A stored time of 0 means no reset has happened yet. The reset branches set the count to
        // 10 without saving it, which leaves the save to hasRemaining.
        long resetTime = loadResetTime(context);
        if (resetTime == 0) {
            // first
            resetTime = startOfDay(System.currentTimeMillis());
            saveResetTime(context, resetTime);
            // reset
            remainingCount = 10;
        } else if (System.currentTimeMillis() - resetTime >= 86400000) {
            // do reset
            resetTime = startOfDay(System.currentTimeMillis());
            saveResetTime(context, resetTime);
            remainingCount = 10;
        } else {
            // An absent count reads as 0.
            remainingCount = loadLimitCount(context);
        }
        return remainingCount;
    }

    /**
     * 剩余次数减一并保存
     *
     * @param context
     */
    public void decrementCount(Context context) {
        // Stops at zero, and relies on remainingCount having been loaded by a prior
        // getRemainingCount or hasRemaining call.
        if (remainingCount > 0) {
            --remainingCount;
            saveLimitCount(context, remainingCount);
        }
    }

    /**
     * 是否还剩有自动播放次数
     *
     * @param context
     * @return
     */
    public boolean hasRemaining(Context context) {
        getRemainingCount(context);
        // force save in any case
        saveLimitCount(context, remainingCount);
        return remainingCount > 0;
    }

    /**
     * Subtracts the hours, minutes and seconds but not the milliseconds, so 10:30:15.250 maps to
     * 00:00:00.250 of the same day.
     */
    private long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        long hour = c.get(Calendar.HOUR_OF_DAY);
        long minute = c.get(Calendar.MINUTE);
        long second = c.get(Calendar.SECOND);
        long millis = c.getTimeInMillis();
        long rem = 3600L * 1000 * hour + 60L * 1000 * minute + 1000 * second;
        return millis - rem;
    }
}
