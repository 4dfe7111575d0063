/*
 * Sets up app-wide libraries when the application process is created: the database helper, the
 * Facebook and Mobile Ads SDKs, message handling, activity tracking, event tracking and an update
 * check. It also stores the system locale string in AppPreferences. MultiDex is installed in
 * attachBaseContext, before onCreate runs any of this setup.
 */
package com.dratazo.rallavel;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.rallavel.fun.free.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.rallavel.control.ActivityTracker;
import com.rallavel.control.UpdateChecker;
import com.dratazo.common.db.RallaVelDbHelper;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

/**
 * 提供一些初始化方法
 *
 */
public class RallaVelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initSdks();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so that classes in secondary dex files can load before onCreate uses
        // them.
        MultiDex.install(this);
    }

    private void initSdks() {
        RallaVelDbHelper.init(getApplicationContext());
        FacebookSdk.sdkInitialize(getApplicationContext());
        MobileAds.initialize(this, getString(R.string.admob_ad_app_id));

        MessageManager.getInstance();
        MessageManager.init(getApplicationContext());
        // Registering here lets ActivityTracker receive lifecycle events from the first activity
        // onward.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        EventTracker.init(getApplicationContext());
        com.b.a.a_2.a().a(getApplicationContext());
        UpdateChecker.checkUpdate(getApplicationContext());

        initLocale();
    }

    /**
     * 记录系统的语言环境
     */
    private synchronized void initLocale() {
        AppPreferences preferences = new AppPreferences(this);
        // Records the locale's toString form, for example "en_US", as it stood when the process
        // started.
        preferences.setSystemLocale(getResources().getConfiguration().locale.toString());
    }

}
