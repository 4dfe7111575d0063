/*
 * Has two paths through onStartCommand. A plain start fetches the server preset on a new thread,
 * copies three of its fields into the public static flags, stores the preset time and arms an
 * AlarmManager alarm for each notification time. An ACTION_SHOW start, which only those alarms
 * send, posts a notification built from the intent's title, description and command extras. Each
 * path stops the service with its own start id once its work is done.
 */
package com.dratazo.rallavel.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.Logger;
import com.dratazo.model.AppConfig;
import com.dratazo.model.NotifySchedule;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.rallavel.MainActivity;
import com.rallavel.control.SettingsStore;
import com.rallavel.fun.free.R;

import java.util.Calendar;

/**
 * Loads the server preset into the app-wide flags below and schedules the preset's local
 * notifications; a scheduled one comes back here as ACTION_SHOW and is posted.
 */
public class NotifyService extends Service {
    /**
     * setAlarm puts this action on every alarm intent, which is how onStartCommand tells a
     * scheduled display apart from a preset load.
     */
    public static final String ACTION_SHOW = "com.dratazo.rallavel.notify.SHOW";

    /** preset verify_limit: unverified users are sent to verification first */
    public static boolean verifyRequired;
    /** preset vpn_limit: VpnDetector checks for a VPN */
    public static boolean vpnCheckEnabled;
    /** preset index_game_url: the mini-game page */
    public static String miniGameUrl;

    /**
     * One day in milliseconds (86,400,000), used both to move a past time to tomorrow and as the
     * unit of a schedule's period.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent takes the preset-load branch.
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            showNotification(intent);
            stopSelf(startId);
        } else {
            // The preset request is a blocking network call, so it runs on its own thread;
            // stopSelf(startId) there stops the service only if no newer start has come in.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPreset();
                    stopSelf(startId);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void loadPreset() {
        HttpResponse response = RallaVelApi.fetchPreset(this, 0);
        // On a failed request the static flags keep their previous values and no alarms are armed.
        if (!ResponseUtils.isSuccess(response)) {
            return;
        }
        AppConfig config = (AppConfig) ResponseUtils.getData(response);
        verifyRequired = config.verifyLimit;
        vpnCheckEnabled = config.vpnLimit;
        miniGameUrl = config.indexGameUrl;
        new AppPreferences(this).setPresetTime(System.currentTimeMillis());
        if (config.notify != null) {
            // Request codes run 0, 1, 2, … across all schedules, so each alarm gets its own
            // PendingIntent. A later load starts again at 0, so its alarms replace the earlier
            // alarms that share those codes.
            int code = 0;
            for (NotifySchedule schedule : config.notify) {
                code = schedule(schedule, code);
            }
        }
        Logger.log("NotifyService", "preset loaded");
    }

    /**
     * Arms one alarm per "HH:mm" time (every period days, next one from now) and per absolute
     * time still ahead; returns the next free request code.
     */
    private int schedule(NotifySchedule schedule, int code) {
        long now = System.currentTimeMillis();
        if (schedule.times != null) {
            for (String time : schedule.times) {
                // Expects "HH:mm". A string without ':' throws ArrayIndexOutOfBoundsException and
                // a non-number throws NumberFormatException, and either one ends the loader
                // thread. Example: "08:30" at 09:00 is already past today, so the alarm moves to
                // 08:30 tomorrow.
                String[] hm = time.split(":");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
                // Milliseconds are not reset, so the alarm time keeps the current millisecond.
                calendar.set(Calendar.SECOND, 0);
                long at = calendar.getTimeInMillis();
                if (at <= now) {
                    at += DAY;
                }
                // A period below 1 counts as 1, so the alarm repeats at least daily; a period of 3
                // repeats every 3 × DAY.
                setAlarm(schedule, code++, at, Math.max(1, schedule.period) * DAY);
            }
        }
        if (schedule.notifyTimes != null) {
            for (Long at : schedule.notifyTimes) {
                // These are absolute epoch-millisecond times. Null or past entries are skipped and
                // use up no request code.
                if (at != null && at > now) {
                    setAlarm(schedule, code++, at, 0);
                }
            }
        }
        return code;
    }

    private void setAlarm(NotifySchedule schedule, int code, long at, long repeat) {
        Intent show = new Intent(this, NotifyService.class);
        show.setAction(ACTION_SHOW);
        show.putExtra("title", schedule.title);
        show.putExtra("description", schedule.description);
        show.putExtra("command", schedule.command);
        PendingIntent pending = PendingIntent.getService(this, code, show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A repeat of 0 makes a one-shot alarm. RTC_WAKEUP follows the wall clock, so a change of
        // the device time moves the alarms with it.
        if (repeat > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at, repeat, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    private void showNotification(Intent intent) {
        // The user's setting is checked when a notification is shown, not when it is scheduled, so
        // alarms stay armed while notifications are off.
        if (!SettingsStore.isNotificationEnabled(this)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // API 26 and later require a channel. Creating the "notify" channel again on each post
        // leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("notify",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "notify");
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setAction(MainActivity.ACTION_COMMAND);
        open.putExtra("extra_command", intent.getStringExtra("command"));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("description"))
                .setSmallIcon(R.mipmap.ic_infobar)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The title's hash is the notification id, so two posts with the same title replace each
        // other; a null title throws NullPointerException here.
        manager.notify(intent.getStringExtra("title").hashCode(), builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
