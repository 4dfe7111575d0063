/*
 * Looks up the row named by the intent's data URI and does nothing if the row is missing or its
 * status is below 198. For DOWNLOAD_OPEN it opens the file with its MIME type. Whatever the
 * action, a row still marked visible is set to visibility 0 and its notification is cancelled.
 */
package com.example.downloads;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Handles the notifications of {@link DownloadNotifications}: DOWNLOAD_OPEN opens the
 * finished file; each of DOWNLOAD_OPEN, DOWNLOAD_LIST and DOWNLOAD_HIDE dismisses the
 * notification of a finished download (visibility 1 becomes 0, so it is not shown again).
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{"_data", "mimetype", "status", "visibility"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Statuses below 198, such as pending 190 and running 192, are still in progress, so
            // taps on them are ignored.
            if (!cursor.moveToFirst() || cursor.getInt(2) < 198) {
                return;
            }
            if ("android.intent.action.DOWNLOAD_OPEN".equals(intent.getAction()) && cursor.getString(0) != null) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                // The file opens with the stored MIME type; when no app can handle it, the error
                // is only printed.
                view.setDataAndType(Uri.fromFile(new File(cursor.getString(0))), cursor.getString(1));
                view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(view);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The update goes through the provider, so it also triggers the scheduler. The
            // notification id is the row id cast to int, the same cast DownloadScheduler uses when
            // posting.
            if (cursor.getInt(3) == 1) {
                ContentValues values = new ContentValues();
                values.put("visibility", 0);
                context.getContentResolver().update(uri, values, null, null);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel((int) ContentUris.parseId(uri));
            }
        } finally {
            // The cursor is closed on every path, including the early returns above.
            cursor.close();
        }
    }
}
