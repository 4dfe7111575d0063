/*
 * Turns system and app broadcasts into service starts. Boot starts both CheckerService and
 * MessageService, and a package install forwards the package name to CheckerService. CHECK_OFFER
 * runs CheckerService again. REFRESH_MESSAGE restarts MessageService with a next delay that
 * depends on whether MainActivity is open.
 */
package com.dratazo.rallavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rallavel.control.ActivityTracker;
import com.dratazo.common.util.AppVersionInfo;

public class RewardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context, CheckerService.class));
            context.startService(new Intent(context, MessageService.class));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Intent i = new Intent(context, CheckerService.class);
            i.setAction(Intent.ACTION_PACKAGE_ADDED);
            String packName = AppVersionInfo.getPackageName(intent);
            // Without a package name nothing is started, so CheckerService only receives
            // package-added intents that carry one.
            if (!TextUtils.isEmpty(packName)) {
                i.putExtra("extra_package_name", packName);
                context.startService(i);
            }
        } else if ("com.dratazo.rallavel.CHECK_OFFER".equals(action)) {
            context.startService(new Intent(context, CheckerService.class));
        } else if ("com.dratazo.rallavel.REFRESH_MESSAGE".equals(action)) {
            Intent i = new Intent(context, MessageService.class);
            // A missing extra counts as the 8-hour ceiling, which stays at 8 hours after doubling.
            long delay = intent.getLongExtra("extra_delay",
                    28800000L);
            // Refresh often while the main screen is open, otherwise back off up to 8 hours
            if (ActivityTracker.getInstance().hasActivity(MainActivity.class)) {
                delay = 300000L;
            } else {
                // Doubles the previous delay up to the cap. For example, 300000 ms becomes 600000,
                // then 1200000, and so on until 28800000 ms is reached and kept.
                long newDelay = delay * 2;
                if (newDelay > 28800000L) {
                    newDelay = 28800000L;
                }
                delay = newDelay;
            }
            i.putExtra("extra_delay", delay);
            context.startService(i);
        }
    }
}
