/*
 * Runs one-time upgrade work when the installed version code is higher than the last one recorded.
 * checkUpdate compares the two on the calling thread. A background thread then cancels
 * notifications for matching downloads, resets the rating state and clears the update-shown flag,
 * and only afterwards stores the new code. A fresh install reads 0 as the saved version, so the
 * work also runs on first launch.
 */
package com.rallavel.control;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.dratazo.rallavel.AppPreferences;
import com.dratazo.common.util.AppVersionInfo;
import com.example.downloads.DownloadsContract;
import com.dratazo.offers.ApkInfoUtil;
import com.rallavel.offers.RateManager;

public class UpdateChecker {
    private static int getSavedVersion(Context context) {
        return context.getSharedPreferences("update_store_file", Context.MODE_PRIVATE).getInt("saved_version_code", 0);
    }

    private static void saveVersion(Context context, int version) {
        context.getSharedPreferences("update_store_file", Context.MODE_PRIVATE).edit().putInt("saved_version_code", version).commit();
    }

    /**
     * The version is saved only after runUpdate returns, so if runUpdate throws, the old code
     * stays stored and the work runs again on a later check.
     */
    public static void checkUpdate(final Context context) {
        final int savedVersion = getSavedVersion(context);
        final int cur = AppVersionInfo.getVersionCode(context);
        if (savedVersion < cur) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runUpdate(context, savedVersion, cur);
                    saveVersion(context, cur);
                }
            }).start();
        }
    }

    private static void runUpdate(Context context, int savedVersion, int cur) {
        cancelDownloadNotifications(context);
        new RateManager(context).resetRateState();
        new AppPreferences(context).setHasShownUpdate(false);
    }

    /**
     * Scans every row of the downloads provider. A row whose APK package name contains this app's
     * package name has the notification with the row's _id cancelled. Any exception ends the scan
     * early, and the finally block still closes the cursor.
     */
    private static void cancelDownloadNotifications(Context context) {
        Cursor cursor = context.getContentResolver().query(
                DownloadsContract.DownloadStatus.CONTENT_URI,
                null, null, null, null);
        if (cursor!=null)
        try {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                String packageName = ApkInfoUtil.getPackageName(filePath);
                if (packageName.contains(context.getPackageName())) {
                    int id = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    manager.cancel(id);
                }
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }

    }
}
