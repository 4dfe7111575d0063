/*
 * Notification record that Gson fills from JSON and that round-trips through a database row.
 * toContentValues writes each field to a named column and fillFromCursor reads the same names
 * back, so renaming a column in one method means renaming it in the other. NotificationExtra has
 * no columns of its own; it is kept as a single JSON string in the extend column and parsed again
 * on read.
 */
package com.dratazo.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.dratazo.common.util.JsonUtil;

public class NotifyMessage {
    @SerializedName(value = "id")
    public long id;
    @SerializedName(value = "notify_type")
    public int notifyType;
    @SerializedName(value = "show_type")
    public int showType;
    @SerializedName(value = "status")
    public int status;
    @SerializedName(value = "title")
    public String title;
    @SerializedName(value = "content")
    public String content;
    @SerializedName(value = "created_at")
    public long createdAt;
    @SerializedName(value = "extend")
    public NotificationExtra extra;

    /**
     * A passed-in ContentValues is reused but cleared first, so keys left from an earlier row
     * cannot end up in this one.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();
        else
            cv.clear();

        cv.put("_id", id);
        cv.put("notify_type", notifyType);
        cv.put("show_type", showType);
        cv.put("status", status);
        cv.put("title", title);
        cv.put("content", content);
        // The column is create_at, unlike the created_at JSON key, and fillFromCursor reads the
        // same create_at name.
        cv.put("create_at", createdAt);
        // A null extra, which fillFromCursor can produce, is stored as NULL.
        cv.put("extend", extra == null ? null : extra.toString());

        return cv;
    }

    public static NotifyMessage fromCursor(Cursor cursor) {
        return new NotifyMessage().fillFromCursor(cursor);
    }

    /**
     * Returns this for chaining, or null for a null cursor, which fromCursor passes straight on.
     * The cursor must already be on a row, and getColumnIndex gives -1 for a column the query did
     * not select.
     */
    protected NotifyMessage fillFromCursor(Cursor cursor) {
        if (cursor != null) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            notifyType = cursor.getInt(cursor.getColumnIndex("notify_type"));
            showType = cursor.getInt(cursor.getColumnIndex("show_type"));
            status = cursor.getInt(cursor.getColumnIndex("status"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            createdAt = cursor.getLong(cursor.getColumnIndex("create_at"));

            Object obj = JsonUtil.fromJson(NotificationExtra.class,
                    cursor.getString(cursor.getColumnIndex("extend")));
            // Any parser result other than a NotificationExtra, null included, leaves extra null.
            extra = obj instanceof NotificationExtra ? (NotificationExtra) obj : null;
        } else
            return null;
        return this;
    }

    public static class NotificationExtra {
        @SerializedName(value = "type")
        public int type;
        @SerializedName(value = "code")
        public String code;
        @SerializedName(value = "amount")
        public int amount;
        @SerializedName(value = "expiration")
        public long expiration;
        @SerializedName(value = "pin")
        public String pin;

        @Override
        public String toString() {
            return JsonUtil.toJson(this);
        }
    }
}
