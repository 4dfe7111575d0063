/*
 * Static helpers that turn app events into one log line each, tagged EventTracker, through Logger.
 * Each public method passes a fixed event name and, where it has one, a value; track joins them
 * with a space, or logs the name alone when the value is null. init keeps the application context
 * and logs the package name; the other methods never read that context.
 */
package com.rallavel.offers;

import android.content.Context;

import com.dratazo.common.util.Logger;

/**
 * Records each app event it is told (screen taps, SDK results, switches) through Logger.
 */
public final class EventTracker {
    private static final String TAG = "EventTracker";
    private static Context appContext;

    private EventTracker() {
    }

    public static void init(Context context) {
        // The application context is kept, not the one passed in, so a passed activity is not held
        // by this static field.
        appContext = context.getApplicationContext();
        track("init", appContext.getPackageName());
    }

    private static void track(String event, Object value) {
        // For example, track("exchange", "2 4.99") logs "exchange 2 4.99" and track("rate_now",
        // null) logs "rate_now".
        Logger.log(TAG, value == null ? event : event + " " + value);
    }

    public static void trackRateNow() {
        track("rate_now", null);
    }

    public static void trackRateLater() {
        track("rate_later", null);
    }

    public static void trackUpdateNow() {
        track("update_now", null);
    }

    public static void trackUpdateLater() {
        track("update_later", null);
    }

    public static void trackDetailClick() {
        track("home_detail_click", null);
    }

    public static void trackRewardClick() {
        track("home_reward_click", null);
    }

    public static void trackInviteClick() {
        track("home_invite_click", null);
    }

    public static void logHomeClick() {
        track("menu_home_click", null);
    }

    public static void logIncomeClick() {
        track("menu_income_click", null);
    }

    public static void logRewardClick() {
        track("menu_reward_click", null);
    }

    public static void logInviteClick() {
        track("menu_invite_click", null);
    }

    public static void logSettingClick() {
        track("menu_setting_click", null);
    }

    public static void logAboutClick() {
        track("menu_about_click", null);
    }

    public static void logRateClick() {
        track("menu_rate_click", null);
    }

    public static void logExchange(int exchangeType, String price) {
        // Type and price are joined into one value, so the line reads "exchange 1 4.99" for type 1
        // and price "4.99"; a null price prints as null.
        track("exchange", exchangeType + " " + price);
    }

    public static void trackInit(String sdk, String result) {
        track("sdk_init", sdk + " " + result);
    }

    public static void trackShow(String sdk, String result) {
        track("sdk_show", sdk + " " + result);
    }

    public static void trackReward(String sdk, String detail) {
        track("sdk_reward", sdk + " " + detail);
    }

    public static void trackSwitch(String name, boolean on) {
        track("switch", name + " " + on);
    }

    public static void trackOfferClick(int offerType) {
        // The int is boxed and never null, so offer type 0 still logs "offer_click 0" rather than
        // the bare name.
        track("offer_click", offerType);
    }

    public static void onNewbieDialogClosed() {
        track("newbie_dialog_closed", null);
    }

    public static void onBindFacebookTaskClicked() {
        track("newbie_bind_facebook_click", null);
    }

    public static void onTask0Clicked() {
        track("newbie_task0_click", null);
    }

    public static void onTask3Clicked() {
        track("newbie_task3_click", null);
    }

    public static void onTask4Clicked() {
        track("newbie_task4_click", null);
    }
}
