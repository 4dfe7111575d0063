package com.example.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.downloads.DownloadsContract.DownloadStatus;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the downloads of the downloads table: each pending row (status 190) gets a
 * {@link DownloadThread}, and {@link DownloadNotifications} show their progress and their end.
 * Every change of the table brings the scheduler up to date, one change at a time.
 */
public class DownloadScheduler {

    private static final int MAX_THREADS = 3;

    private final Context context;
    private final StorageManager storage;
    private final DownloadNotifications notifier;
    private final NotificationManager notificationManager;
    /**
     * One thread runs every pass, so the downloads map needs no lock and table changes are handled
     * in the order they came.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Downloads started here whose end has not been shown yet, by row id. */
    private final Map<Long, DownloadInfo> downloads = new LinkedHashMap<Long, DownloadInfo>();

    public DownloadScheduler(Context context) {
        this.context = context;
        this.storage = new StorageManager(context);
        this.notifier = new DownloadNotifications(context, this);
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void addTask(DownloadTaskBase task) {
        task.start();
    }

    public void cancelNotification(long id) {
        notificationManager.cancel((int) id);
    }

    public void showNotification(long id, Notification notification) {
        notificationManager.notify((int) id, notification);
    }

    public void update() {
        // Returns at once; the provider calls this from inside its insert, update and delete, and
        // the query runs on the executor instead.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                updateNow();
            }
        });
    }

    private void updateNow() {
        Cursor cursor = context.getContentResolver().query(DownloadStatus.CONTENT_URI,
                null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                DownloadInfo info = downloads.get(id);
                // A row is marked 192 as its thread starts, so one at 190 is new or resumed by its
                // owner after a pause (193): a new thread goes on from the row's kept bytes.
                if (status == 190) {
                    info = new DownloadInfo(context, cursor);
                    // The row is set to 192 before its thread starts, so a later pass can't start
                    // a second thread for it. That write goes through the provider and queues one
                    // more pass, which finds 192 and only updates the info.
                    info.setStatus(192);
                    downloads.put(id, info);
                    ContentValues values = new ContentValues();
                    values.put("status", 192);
                    context.getContentResolver().update(info.getContentUri(), values, null, null);
                    new DownloadThread(context, this, info, storage, MAX_THREADS).startDownload();
                } else if (info != null) {
                    info.update(cursor);
                }
            }
        } finally {
            cursor.close();
        }
        // Nothing started here is waiting to be shown, so notifications are not refreshed.
        if (downloads.isEmpty()) {
            return;
        }
        notifier.refresh(downloads.values());
        // A finished download has had its one completion notice.
        for (Iterator<DownloadInfo> it = downloads.values().iterator(); it.hasNext(); ) {
            // Terminal rows are removed only after refresh has seen them.
            if (DownloadStatus.isTerminal(it.next().status)) {
                it.remove();
            }
        }
    }
}
