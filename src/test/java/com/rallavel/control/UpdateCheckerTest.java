package com.rallavel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.example.downloads.DownloadsContract.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void upgradeCancelsTheNotificationOfADownloadedApk() throws Exception {
        // aapt's resource package holds this app's manifest, so it stands for a downloaded APK of this app.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app.apk", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(apk.length));
            exchange.sendResponseHeaders(200, head ? -1 : apk.length);
            if (!head) {
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        http.start();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences store = context.getSharedPreferences("update_store_file", 0);
        awaitSavedVersion(store); // the check of the app start
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1:" + http.getAddress().getPort() + "/app.apk");
        Uri row = context.getContentResolver().insert(DownloadStatus.CONTENT_URI, values);
        int id = (int) ContentUris.parseId(row);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification shown = null;
        for (int i = 0; i < 150 && (shown == null || (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0); i++) {
            Thread.sleep(100);
            shown = notifications.getNotification(id);
        }
        http.stop(0);
        Cursor cursor = context.getContentResolver().query(row, new String[]{"status"}, null, null, null);
        cursor.moveToFirst();
        assertEquals(200, cursor.getInt(0));
        cursor.close();
        assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);

        // The next start comes after an upgrade from version 0.
        store.edit().putInt("saved_version_code", 0).commit();
        UpdateChecker.checkUpdate(context);
        awaitSavedVersion(store);
        assertNull(notifications.getNotification(id));
    }

    private static void awaitSavedVersion(SharedPreferences store) throws InterruptedException {
        for (int i = 0; i < 100 && store.getInt("saved_version_code", 0) == 0; i++) {
            Thread.sleep(100);
        }
    }
}
