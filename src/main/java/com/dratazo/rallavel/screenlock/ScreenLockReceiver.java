package com.dratazo.rallavel.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.common.util.ThreadUtil;
import com.rallavel.control.GuideStore;
import com.rallavel.control.SettingsStore;

/**
 * Opens the lock screen when the screen turns off while "allow lock screen" is on. Registered once
 * the app start has its account (LoadingActivity), which also fetches the screen ads into
 * ScreenAdsStore and the lock-screen guide's status.
 */
public class ScreenLockReceiver extends BroadcastReceiver {
    /**
     * SCREEN_OFF reaches only receivers registered at runtime. The static field makes repeated
     * register calls add the receiver just once.
     */
    private static ScreenLockReceiver registered;

    public static void register(Context context) {
        // Registered on the application context, so it outlives the activity that called register.
        final Context app = context.getApplicationContext();
        if (registered == null) {
            registered = new ScreenLockReceiver();
            app.registerReceiver(registered, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        // Guide status and ads are refreshed on every call, even when the receiver is already
        // registered.
        GuideStore.getInstance().checkScreenGuideStatus(app);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = RallaVelApi.fetchScreenAds(app, 10, "");
                // A failed fetch keeps the stored ads and request time.
                if (ResponseUtils.isSuccess(response)) {
                    ScreenAdsStore.setScreenAds(app, JsonUtil.toJson(ResponseUtils.getData(response)));
                    ScreenAdsStore.setAdsRequestTime(app, System.currentTimeMillis());
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read on each screen-off, so turning the setting off needs no unregistering.
        if (SettingsStore.isLockScreenAllowed(context)) {
            Intent lock = new Intent(context, LockScreenActivity.class);
            // A receiver context can start an activity only in a new task.
            lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lock);
        }
    }
}
