/*
 * Runs in the background for each start intent, handled one at a time by IntentService, and skips
 * everything on an emulator. When a package-added intent names a package, it sets that package's
 * offer status to 1. It then checks app-usage tasks and deletes expired offers. If AppUsageChecker
 * reports a positive time slice, it arms a wakeup alarm that sends a CHECK_OFFER broadcast to
 * RewardReceiver after that slice.
 */
package com.dratazo.rallavel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.rallavel.control.AppUsageChecker;
import com.dratazo.common.emulator.EmulatorDetector;
import com.dratazo.common.util.Logger;
import com.rallavel.offers.OfferStore;

/**
 * 检查奖励任务的服务
 */
public class CheckerService extends IntentService {

    public CheckerService() {
        super("CheckerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (EmulatorDetector.isEmulator(this)) {
            return;
        }

        Logger.log("CheckerService","begin check");
        // Only a package-added action carries a package name to record, and other intents go
        // straight to the usage checks.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getStringExtra("extra_package_name");
            if (!TextUtils.isEmpty(packageName)) {
                OfferStore.updateOfferStatus(packageName,
                        1);
            }
        }

        AppUsageChecker.checkTasksCompleted(this);
        long timeSlice = AppUsageChecker.getUsageTimeSlice(this);
        Logger.log("CheckerService", "finish check");
        // With a zero or negative slice no new alarm is armed, and any alarm already pending is
        // not cancelled.
        if (timeSlice > 0) {
            scheduleNextCheck(timeSlice);
        }

        OfferStore.deleteExpiredOffers();
    }

    private void scheduleNextCheck(long timeSlice) {
        AlarmManager alarmManager = (AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);
        // Uses time since boot, so changes to the wall clock do not move the trigger. For example,
        // a slice of 60000 ms fires one minute from now.
        long triggerAtTime = SystemClock.elapsedRealtime() + timeSlice;

        Intent broadcast = new Intent(this, RewardReceiver.class);
        broadcast.setAction("com.dratazo.rallavel.CHECK_OFFER");
        // The same request code 0, target and action give a matching PendingIntent on every call,
        // so the cancel below removes the earlier alarm and at most one stays pending.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Wakes up the device after the time slice
        alarmManager.cancel(alarmIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
                alarmIntent);
    }

}
