/*
 * Stores cached lock screen ad data in the "preference_store" shared preferences: the time of the
 * last ad request, which defaults to 0, and a serialized ads string, which defaults to null. Each
 * setter uses commit, which writes to disk synchronously before returning.
 */
package com.dratazo.rallavel.screenlock;

import android.content.Context;

/**
 * 本地缓存的锁屏广告位
 */
public class ScreenAdsStore {

    public static long getAdsRequestTime(Context context) {
        return context.getSharedPreferences("preference_store", Context.MODE_PRIVATE)
                .getLong("screen_ads_request_time", 0);
    }

    public static void setAdsRequestTime(Context context, long time) {
        context.getSharedPreferences("preference_store", Context.MODE_PRIVATE)
                .edit()
                .putLong("screen_ads_request_time", time)
                .commit();
    }

    public static String getScreenAds(Context context) {
        return context.getSharedPreferences("preference_store", Context.MODE_PRIVATE)
                .getString("screen_ads", null);
    }

    public static void setScreenAds(Context context, String value) {
        context.getSharedPreferences("preference_store", Context.MODE_PRIVATE)
                .edit()
                .putString("screen_ads", value)
                .commit();
    }

}
