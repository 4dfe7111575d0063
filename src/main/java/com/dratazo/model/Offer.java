/*
 * Offer record that Gson fills from JSON and that is saved to and read from a database row.
 * toContentValues and fillFromCursor must agree on every column name, and the creative TaskInfo is
 * kept as one JSON string column. offerStatus, action and startTime carry no SerializedName and
 * are filled from the row's offer_status, action and start_time columns.
 */
package com.dratazo.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Offer {
    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "price_model")
    public int priceModel;

    @SerializedName(value = "offer_type")
    public int offerType;

    @SerializedName(value = "price")
    public int price;

    @SerializedName(value = "convert_price")
    public float convertPrice;

    @SerializedName(value = "impress_price")
    public int impressPrice;

    @SerializedName(value = "convert_impress_price")
    public float convertImpressPrice;

    @SerializedName(value = "package_name")
    public String packageName;

    @SerializedName(value = "click_url")
    public String clickUrl;

    @SerializedName(value = "impression_url")
    public String impressionUrl;

    @SerializedName(value = "download_url")
    public String downloadUrl;

    @SerializedName(value = "creative")
    public TaskInfo creative;

    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "impress_status")
    public int impressStatus;

    @SerializedName(value = "tag")
    public String tag;

    /**
     * Local state with no JSON key, saved to the offer_status column.
     */
    public int offerStatus;

    public int action;

    /**
     * Filled from start_time on read; toContentValues writes the current clock to that column, not
     * this field.
     */
    public long startTime;

    /**
     * Only status 1 is active, so the default 0 and any other value count as inactive.
     */
    public boolean isActive() {
        return status == 1;
    }

    public boolean isImpressionActive() {
        return impressStatus == 1;
    }

    /**
     * A passed-in ContentValues is cleared before filling, so keys from a previous offer cannot
     * survive; a null argument gets a fresh instance.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        else
            values.clear();

        values.put("_id", id);
        values.put("price_model", priceModel);
        values.put("offer_type", offerType);
        values.put("price", price);
        // The float prices are written as floats, but fillFromCursor reads them back as strings
        // and parses them.
        values.put("convert_price", convertPrice);
        values.put("impress_price", impressPrice);
        values.put("convert_impress_price", convertImpressPrice);
        values.put("package_name", packageName);
        values.put("click_url", clickUrl);
        values.put("impression_url", impressionUrl);
        values.put("download_url", downloadUrl);
        // A null creative is stored as NULL; fillFromCursor leaves it null if the stored JSON fails
        // to parse.
        values.put("creative", creative == null ? null : creative.toString());
        values.put("tag", tag);
        values.put("offer_status", offerStatus);
        values.put("action", action);
        // Stamped with the clock in milliseconds at each call, so every save records when it
        // happened.
        values.put("start_time", System.currentTimeMillis());

        return values;
    }

    public static Offer fromCursor(Cursor cursor) {
        return new Offer().fillFromCursor(cursor);
    }

    /**
     * Returns null for a null cursor, which fromCursor passes on. Columns are read by name, so the
     * order here need not match toContentValues.
     */
    protected Offer fillFromCursor(Cursor cursor) {
        if (cursor != null) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            priceModel = cursor.getInt(cursor.getColumnIndex("price_model"));
            offerType = cursor.getInt(cursor.getColumnIndex("offer_type"));
            price = cursor.getInt(cursor.getColumnIndex("price"));
            packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            clickUrl = cursor.getString(cursor.getColumnIndex("click_url"));
            impressionUrl = cursor.getString(cursor.getColumnIndex("impression_url"));
            downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
            creative = TaskInfo.fromJson(cursor.getString(cursor.getColumnIndex("creative")));
            tag = cursor.getString(cursor.getColumnIndex("tag"));
            offerStatus = cursor.getInt(cursor.getColumnIndex("offer_status"));
            impressPrice = cursor.getInt(cursor.getColumnIndex("impress_price"));
            // Float.valueOf needs the column text to be a number such as "1.5"; a NULL column
            // throws instead of giving 0.
            convertPrice = Float.valueOf(cursor.getString(cursor.getColumnIndex("convert_price")));
            convertImpressPrice = Float
                    .valueOf(cursor.getString(cursor.getColumnIndex("convert_impress_price")));
            action = cursor.getInt(cursor.getColumnIndex("action"));
            startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        } else
            return null;
        return this;
    }
}
