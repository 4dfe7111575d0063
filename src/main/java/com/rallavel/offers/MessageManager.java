/*
 * Keeps a local SQLite table of notification messages in step with the server and publishes the
 * unread count to Observers. The public methods only post numbered messages to a Handler on a
 * dedicated worker thread, so database and network work run there one at a time, in the order
 * posted. A refresh saves new messages page by page and may queue an alert. Marking read changes
 * the local status and then reports to the server. Both end by queuing an unread recount, which
 * notifies observers on the UI thread when the count changes. getInstance returns null until init
 * runs.
 */
package com.rallavel.offers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.MessageDetailActivity;
import com.rallavel.control.ActivityTracker;
import com.rallavel.control.DialogHelper;
import com.rallavel.control.SettingsStore;
import com.rallavel.control.UserManager;
import com.dratazo.common.db.RallaVelDbHelper;
import com.dratazo.common.net.HttpClient;
import com.dratazo.common.util.CloseUtil;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.common.util.Logger;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.NotifyMessage;
import com.dratazo.model.PageResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MessageManager extends Observable {
    /**
     * Set by init. Each init call replaces it with a new manager that has its own worker thread.
     */
    private static MessageManager instance;
    private Context context;
    /**
     * Worker thread and its handler; all the private work below runs on this thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Number of status-0 rows found by the last recount. It is written on the worker thread and
     * read by getUnreadCount and addObserver from other threads.
     */
    private int unreadCount;

    public static MessageManager getInstance() {
        return instance;
    }

    private MessageManager(Context context) {
        this.context = context;
        workerThread = new HandlerThread("message");
        workerThread.start();
        workerHandler = new MessageHandler(workerThread.getLooper());
    }

    public static void init(Context context) {
        instance = new MessageManager(context);
    }

    @Override
    public void addObserver(final Observer observer) {
        super.addObserver(observer);
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                observer.update(MessageManager.getInstance(), unreadCount);
            }
        });
    }

    /**
     * Dispatches work codes: 1 refresh, 2 mark the given ids read, 3 mark all read, 4 recount
     * unread, 5 notify observers, 6 alert for one message. Other codes are ignored.
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshMessages(msg.obj);
                    break;
                case 2:
                    // Only markIdRead posts code 2, always with a List<Long>.
                    markIdsRead((List<Long>) msg.obj);
                    break;
                case 3:
                    markAllReadAndSync();
                    break;
                case 4:
                    updateUnreadCount();
                    break;
                case 5:
                    notifyChanged();
                    break;
                case 6:
                    showMessageAlert((NotifyMessage) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void scheduleRefresh() {
        // Posts a refresh only when none is queued, so repeated calls collapse into one.
        if (!workerHandler.hasMessages(1)) {
            workerHandler.sendEmptyMessage(1);
        }
    }

    public void scheduleRefreshDelayed(long delay) {
        if (!workerHandler.hasMessages(1)) {
            if (delay <= 2000) {
                workerHandler.removeMessages(1);
            }
        }
        // Unlike scheduleRefresh, this queues a new refresh after delay milliseconds even when one
        // is already pending.
        workerHandler.sendEmptyMessageDelayed(1, delay);
    }

    public void requestRefresh(RefreshListener listener) {
        // The listener travels in a WeakReference, so a queued refresh does not keep it alive. If
        // it is collected first, the refresh runs without callbacks.
        Message msg = workerHandler.obtainMessage(1,
                new WeakReference<>(listener));
        workerHandler.sendMessage(msg);
    }

    public void requestUnreadCountUpdate() {
        workerHandler.sendEmptyMessage(4);
    }

    public void markIdRead(long id) {
        // Wraps the single id in a list so it takes the same batch path as code 2.
        List<Long> idList = new ArrayList<>(1);
        idList.add(id);
        Message msg = workerHandler.obtainMessage(2, idList);
        workerHandler.sendMessage(msg);
    }

    public void requestMarkAllRead() {
        workerHandler.sendEmptyMessage(3);
    }

    // Local status: 0 unread, 1 read locally, 2 read state reported to the server.
    private void markAllReadAndSync() {
        // Sets every row to status 1 and then reports all status-1 ids. Only ids the server
        // accepts move to 2, so after a failed report they stay at 1 and are sent again by the
        // next mark-read call.
        int count = markAllReadInDb();
        List<Long> idList = queryIdsByStatus(1);
        List<Long> needUpdateMsgId = reportIdsRead(context, idList);
        updateLocalStatus(needUpdateMsgId, 2);
        // A recount is queued only when rows changed. count is 0 for an empty table or a failed
        // update.
        if (count > 0) {
            workerHandler.sendEmptyMessage(4);
        }
    }

    private void markIdsRead(List<Long> msgIds) {
        // Reports every status-1 id, not just the ones passed in, so ids left over from earlier
        // failed reports go along too.
        int count = updateLocalStatus(msgIds, 1);
        List<Long> idList = queryIdsByStatus(1);
        List<Long> needUpdateMsgId = reportIdsRead(context, idList);
        updateLocalStatus(needUpdateMsgId, 2);
        if (count > 0) {
            workerHandler.sendEmptyMessage(4);
        }
    }

    private void refreshMessages(Object obj) {
        Logger.log("MessageHelper", "message refresh");
        RefreshListener listener = null;
        // Only a WeakReference to a RefreshListener yields callbacks. The empty code-1 message
        // from scheduleRefresh has a null obj, so it runs without them.
        if (obj instanceof WeakReference) {
            WeakReference ref = ((WeakReference) obj);
            obj = ref.get();
            if (obj instanceof RefreshListener) {
                listener = (RefreshListener) obj;
            }
        }

        if (listener != null) {
            listener.onRefreshStart();
        }
        boolean needUpdate = false;
        // Largest stored _id, or 0 when the table is empty or the query fails.
        long msgId = queryNewestMessageId();
        NotifyMessage showMessage = null;
        while (true) {
            HttpClient.HttpResponse response;
            // Without local messages fetch the first page, otherwise fetch those newer than msgId.
            if (msgId == 0) {
                response = RallaVelApi.fetchNotifications(context, 1, 1, 20);
            } else {
                response = RallaVelApi.fetchNewNotifications(context, 1, msgId, 20);
            }
            if (ResponseUtils.isSuccess(response)) {
                PageResult<NotifyMessage> result = (PageResult<NotifyMessage>) ResponseUtils.getData(response);
                if (result != null && result.items != null && !result.items.isEmpty()) {
                    boolean hasMore = false;
                    // On a first-page fetch, hasMore stays false, so an empty table loads at most
                    // 20 messages in one refresh.
                    if (msgId != 0) {
                        // Example: a totalCount of 45 with 20 items means more remain, so the loop
                        // fetches again from the new largest id.
                        hasMore = result.totalCount > result.items.size();
                    }
                    // The ids are advanced only after a save succeeds; a failed save ends the
                    // refresh, as refetching the same range would not change it.
                    if (!saveMessages(result.items)) {
                        break;
                    } else {
                        for (NotifyMessage message : result.items) {
                            // msgId ends as the largest id in the page, which the next
                            // fetchNewNotifications call receives.
                            if (message.id > msgId) {
                                msgId = message.id;
                            }
                            // A message counts for an alert when bit 0x02 of showType is set and
                            // its status is 0. If several qualify, the last one met across all
                            // pages is the one alerted.
                            boolean isPopMessage = (message.showType & 0x02) == 0x02 && message.status == 0;
                            if (isPopMessage) {
                                showMessage = message;
                            }
                        }
                    }
                    if (!hasMore) {
                        needUpdate = true;
                        break;
                    } else {
                        needUpdate = true;
                    }
                } else {
                    // An empty page or a failed request ends the loop, while pages saved earlier
                    // still set needUpdate.
                    break;
                }
            } else {
                break;
            }
        }
        if (showMessage != null) {
            // The alert and the recount are queued behind this refresh rather than run inline.
            // They then run on the worker thread in that order.
            Message msg = workerHandler.obtainMessage(6, showMessage);
            workerHandler.sendMessage(msg);
        }
        if (needUpdate) {
            workerHandler.sendEmptyMessage(4);
        }
        if (listener != null) {
            // Reached after every break from the loop, so a listener that saw onRefreshStart also
            // sees this after a failed request or save.
            listener.onRefreshEnd();
        }
    }

    private void updateUnreadCount() {
        // A failed query gives an empty list and so reads as zero unread. Observers hear of the
        // count only when it differs from the cached value.
        List<Long> list = queryIdsByStatus(0);
        int localCount = list.size();
        if (localCount != unreadCount) {
            unreadCount = localCount;
            workerHandler.sendEmptyMessage(5);
        }
    }

    private void notifyChanged() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setChanged must come before notifyObservers, or Observable delivers nothing.
                // Both run on the UI thread.
                MessageManager.getInstance().setChanged();
                MessageManager.getInstance().notifyObservers();
            }
        });
    }

    private void showMessageAlert(final NotifyMessage message) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ActivityTracker tracker = ActivityTracker.getInstance();
                // In the foreground the message goes to a dialog; otherwise a system notification
                // is posted if the user's setting allows it. The user's status is fetched in both
                // cases.
                if (tracker.isForeground()) {
                    showDialog(context, message);
                } else {
                    if (SettingsStore.isNotificationEnabled(context)) {
                        showNotification(context, message);
                    }
                }

                UserManager.getInstance().fetchStatus(context, null);
            }
        });
    }

    /**
     * Both callbacks are called on the worker thread, not the UI thread.
     */
    public static interface RefreshListener {
        public void onRefreshStart();

        public void onRefreshEnd();
    }

    private static int markAllReadInDb() {
        int count = 0;
        RallaVelDbHelper dbHelper = RallaVelDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            // A null where clause updates every row. The result is the number of rows changed, or
            // 0 if the update throws.
            count = db.update("messages",
                    values, null,
                    null);
        } catch (Exception e) {
            Logger.error("MessageHelper", "markMessageRead", e);
        }
        return count;
    }

    /**
     * Returns ids in the order the query yields them. On an error it logs and returns the ids read
     * so far, possibly none.
     */
    private static List<Long> queryIdsByStatus(int status) {
        RallaVelDbHelper dbHelper = RallaVelDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            cursor = db.query("messages",
                    new String[]{"_id"},
                    String.format("%s=?", "status"),
                    new String[]{String.valueOf(status)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    ids.add(id);
                }
            }
        } catch (Exception e) {
            Logger.error("MessageHelper", "getMessageIdsByStatus", e);
        } finally {
            CloseUtil.close(cursor);
        }
        return ids;
    }

    // Reports the ids as read to the server; returns them only if that succeeded.
    private static List<Long> reportIdsRead(Context context, List<Long> msgIds) {
        if (msgIds == null || msgIds.isEmpty()) {
            // Empty input makes no network call.
            return new ArrayList<Long>(0);
        }
        HttpClient.HttpResponse response = RallaVelApi.markNotificationsRead(context, msgIds);
        if (ResponseUtils.isSuccess(response)) {
            return msgIds;
        }

        // A failed report returns an empty list, so the caller's status-2 update changes nothing.
        return new ArrayList<Long>(0);
    }

    /**
     * Updates one id at a time inside one transaction and returns the summed row counts; an id
     * with no row adds 0. If any update throws, the transaction is not marked successful and all
     * of its changes roll back.
     */
    private static int updateLocalStatus(List<Long> ids, int status) {
        int count = 0;

        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        RallaVelDbHelper dbHelper = RallaVelDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values2Update = new ContentValues();
            for (Long msgId : ids) {
                values2Update.put("status", status);
                count += db.update("messages", values2Update,
                        String.format("%s=?", "_id"),
                        new String[]{String.valueOf(msgId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("MessageHelper", "updateLocalMessageStatus", e);
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private static void showDialog(Context context, NotifyMessage message) {
        // Messages without extra data get no dialog at all while the app is in the foreground.
        if (message.extra != null) {
            DialogHelper.getInstance().showMessage(context, message);
        }
    }

    private static void showNotification(Context context, NotifyMessage message) {
        try {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(message.title);
            builder.setContentText(message.content);
            builder.setTicker(message.title);
            builder.setAutoCancel(true);
            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.ic_infobar);
            Drawable launcherIcon = context.getResources().getDrawable(R.mipmap.ic_launcher);
            // The launcher icon must be a BitmapDrawable. Any other kind throws here and, like any
            // failure in this method, is only logged.
            builder.setLargeIcon(((BitmapDrawable) launcherIcon).getBitmap());
            Intent detailIntent = new Intent(context, MessageDetailActivity.class);
            detailIntent.putExtra("extra_message", JsonUtil.toJson(message));
            // Tapping the notification starts MainActivity with the INNER_START action and carries
            // the detail intent nested as an extra, with the message serialized to JSON.
            Intent innerStartIntent = new Intent(context, MainActivity.class);
            innerStartIntent.setAction("com.dratazo.rallavel.INNER_START");
            innerStartIntent.putExtra("extra_inner_intent", detailIntent);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, innerStartIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Notification notification = builder.getNotification();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so each new alert replaces an earlier one that is still posted.
            notificationManager.notify(20160716, notification);
        } catch (Exception e) {
            Logger.error("MessageHelper", "showNotification", e);
        }
    }

    /**
     * Inserts a page in one transaction and returns true once the loop completes. db.insert
     * signals a row error by returning -1, not by throwing, so such a row is skipped and the save
     * still succeeds. A thrown exception rolls back the page and returns false, which ends the
     * refresh loop.
     */
    private static boolean saveMessages(List<NotifyMessage> messages) {
        RallaVelDbHelper dbHelper = RallaVelDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            db.beginTransaction();
            for (NotifyMessage message : messages) {
                ContentValues values = new ContentValues();
                message.toContentValues(values);

                db.insert("messages", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("MessageHelper", "saveMessages", e);
        } finally {
            db.endTransaction();
        }
        return false;
    }

    private static int queryNewestMessageId() {
        RallaVelDbHelper dbHelper = RallaVelDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Sorting _id descending with a limit of 1 yields the single largest id.
            cursor = db.query("messages", new String[]{
                            "_id"}, null, null, null, null,
                    String.format("%s DESC", "_id"),
                    String.valueOf(1));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            Logger.error("MessageHelper", "getNewestMessageId", e);
        } finally {
            CloseUtil.close(cursor);
        }
        return 0;
    }

}
