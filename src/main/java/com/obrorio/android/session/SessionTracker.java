/*
 * Tracks app sessions by persisting a start timestamp and a last-heartbeat timestamp in shared
 * preferences, so a session left open by a killed process is closed on the next launch. Starting a
 * session records the time and queues a creation-time command. Ending one queues a visit command
 * with its start and length, clears the start, and flushes the queue. Commands wait in a list
 * until a profile is set, and each flush runs them in order, then clears them.
 */
package com.obrorio.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.ActivityMonitor;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.util.WorkerThread;

import java.util.ArrayList;
import java.util.Date;

public final class SessionTracker {
    /**
     * Persists the two timestamps under fixed keys and uses -1 as the absent marker, so the
     * getters return null for a missing key and also for a stored value of -1.
     */
    public static class HeartbeatStore {
        private final SharedPreferences backingStore;

        public HeartbeatStore(Context context) {
            backingStore = context.getSharedPreferences("android_sdk3", Context.MODE_PRIVATE);
        }

        public Long getStartTimestamp() {
            long setVal = backingStore.getLong("heartbeat_start_ts", -1);
            return setVal == -1 ? null : setVal;
        }

        public void setStartTimestamp(Long val) {
            SharedPreferences.Editor e = backingStore.edit();
            if (val == null) {
                e.remove("heartbeat_start_ts");
            } else {
                e.putLong("heartbeat_start_ts", val);
            }
            // commit writes synchronously, so the value is stored before the setter returns.
            e.commit();
        }


        public Long getLastTimestamp() {
            long setVal = backingStore.getLong("heartbeat_last_ts", -1);
            return setVal == -1 ? null : setVal;
        }

        public void setLastTimestamp(Long val) {
            SharedPreferences.Editor e = backingStore.edit();
            if (val == null) {
                e.remove("heartbeat_last_ts");
            } else {
                e.putLong("heartbeat_last_ts", val);
            }
            e.commit();
        }
    }

    private HeartbeatStore store;
    /**
     * Null whenever no session is open; StartSessionTask and PauseSessionTask both test it to
     * avoid a double start or a double end.
     */
    Long startTime;
    private Long lastTime;
    /**
     * Commands waiting for a profile, run in insertion order.
     */
    private ArrayList pendingCommands = new ArrayList();
    UserProfile profile;
    boolean terminated = false;
    private ActivityMonitor monitor;
    private Logger logger = Logger.getInstance().forOwner(this);

    public SessionTracker(HeartbeatStore store, Context ctx) {
        this.store = store;
        TaskRunner.getInstance().checkThread();
        logger.log("init");
        startTime = store.getStartTimestamp();
        lastTime = store.getLastTimestamp();
        // The length comes from the last heartbeat, not from the current time, so time while the
        // app was not running is not counted; for example, start 1000 and last 61000 give 60000
        // ms.
        if (startTime != null && lastTime != null) {
            // A previous session was left open; close it first
            endSession();
        }
        startSession();

        // The heartbeat loop runs on its own thread and only posts pings back to the task runner.
        new WorkerThread(new HeartbeatLoop(this)).start();

        // Install lifecycle callbacks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below API 14 no listener is installed, so the session opened here stays open until a
            // later launch closes it.
            monitor = new ActivityMonitor(ctx);
            monitor.setListener(new LifecycleListener(this));
        }
    }

    final void startSession() {
        TaskRunner.getInstance().checkThread();
        logger.log("start session");
        TaskRunner.getInstance().checkThread();
        startTime = new Date().getTime();
        store.setStartTimestamp(startTime);
        // Setting lastTime at once keeps both timestamps non-null, so endSession can compute a
        // length even before any ping has run.
        touchHeartbeat();
        pendingCommands.add(new RecordCreationTime(this));
    }

    final void endSession() {
        TaskRunner.getInstance().checkThread();
        logger.log("close session");
        final long dispStartTime = startTime;
        // Length in milliseconds, narrowed to int; for example, a 90 second visit becomes 90000.
        final int dispLength = (int) (lastTime - startTime);
        pendingCommands.add(new RecordVisitCommand(this, dispStartTime, dispLength));
        TaskRunner.getInstance().checkThread();
        startTime = null;
        store.setStartTimestamp(null);
        applyCommands();
    }

    final void touchHeartbeat() {
        TaskRunner.getInstance().checkThread();
        lastTime = new Date().getTime();
        store.setLastTimestamp(lastTime);
    }

    private void applyCommands() {
        TaskRunner.getInstance().checkThread();
        // Without a profile the commands stay queued, and setProfile flushes them later.
        if (profile == null) {
            return;
        }
        logger.log("apply commands");
        logger.logValue("count", pendingCommands.size());
        for (Runnable cmd : (ArrayList<Runnable>) pendingCommands) {
            cmd.run();
        }
        pendingCommands.clear();
    }

    /**
     * Supplying the profile runs every command queued so far, including any from the constructor's
     * close-and-start sequence.
     */
    public final void setProfile(UserProfile profile) {
        TaskRunner.getInstance().checkThread();
        this.profile = profile;
        applyCommands();
    }
}
