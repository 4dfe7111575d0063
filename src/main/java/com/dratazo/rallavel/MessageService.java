package com.dratazo.rallavel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.rallavel.offers.MessageManager;

/**
 * Refreshes the messages, then arms the REFRESH_MESSAGE alarm to RewardReceiver, which works out
 * the next delay from extra_delay and starts this service again.
 */
public class MessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessageManager.getInstance().scheduleRefresh();
        // 300000 ms is the 5 minute start of RewardReceiver's back-off
        long delay = intent != null ? intent.getLongExtra("extra_delay", 300000L) : 300000L;
        Intent broadcast = new Intent(this, RewardReceiver.class);
        broadcast.setAction("com.dratazo.rallavel.REFRESH_MESSAGE");
        broadcast.putExtra("extra_delay", delay);
        // Fixed request code 1 with FLAG_UPDATE_CURRENT, so each run replaces the pending alarm
        // and its delay extra instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 1, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The elapsed-realtime clock keeps the delay unaffected by wall-clock changes, and it
        // wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                alarmIntent);
        // The work above is synchronous. stopSelf(startId) stops only if no newer start has
        // arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
