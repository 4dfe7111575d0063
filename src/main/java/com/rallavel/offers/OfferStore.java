/*
 * Keeps a local SQLite table, accept_offers, of offers the server has accepted and tracks each one
 * until it is finished. The server call always comes first: a row is written only after the accept
 * call succeeds, and rows are removed by package name only after the finish call succeeds;
 * otherwise offer_status is set to 3. Reads go through queryOffers, which the two price-model
 * getters narrow to offer_status 1, and deleteExpiredOffers prunes rows by start_time. Each method
 * fetches the database from the shared helper singleton on every call rather than holding one.
 */
package com.rallavel.offers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.db.RallaVelDbHelper;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.CloseUtil;
import com.dratazo.common.util.Logger;
import com.dratazo.model.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于从数据库中查询或更新已接受的offer的状态
 */
public class OfferStore {

    /**
     * 保存为已接受offer状态
     */
    public static void saveOfferIfAccepted(Context context, Offer offer) {
        if (offer != null) {
            // The local row is written only when the server reports success; a failed response
            // leaves the table unchanged, and a null offer does nothing at all.
            HttpResponse response = RallaVelApi.acceptOffer(context, offer.id,
                    offer.action, "");
            if (ResponseUtils.isSuccess(response)) {
                saveOffer(offer);
            }
        }
    }

    /**
     * 完成offer的报告
     */
    public static void processOffer(Context context, Offer offer) {
        if (offer != null) {
            HttpResponse response = RallaVelApi.finishOffer(context,
                    offer.id, offer.action, "");
            // On success the delete matches package_name, not id, so every row for that package
            // goes. One refresh is then scheduled now and another after 5*60*1000 = 300000 ms.
            if (ResponseUtils.isSuccess(response)) {
                // 完成后删除offer
                deleteOfferByPackage(offer.packageName);
                MessageManager.getInstance().scheduleRefresh();
                MessageManager.getInstance().scheduleRefreshDelayed(5*60*1000); // 5 minute later
            } else {
                // 标记offer状态为3
                if (offer.offerStatus != 3) {
                    updateOfferStatus(offer.packageName, 3);
                }
            }
        }
    }

    /**
     * 删除开始时间超过三天的offer
     */
    public static void deleteExpiredOffers() {
        // 3 * DAY_IN_MILLIS is 259200000 ms, so start_time is compared as epoch milliseconds. With
        // now = 1000000000000 the cutoff is 999740800000, and only rows started before it are
        // deleted.
        long DAY_3 = 3 * DateUtils.DAY_IN_MILLIS;
        long expire = System.currentTimeMillis() - DAY_3;
        SQLiteDatabase db = RallaVelDbHelper.getInstance().getReadableDatabase();
        try {
            db.delete("accept_offers",
                    String.format("%s<?", "start_time"),
                    new String[]{String.valueOf(expire)});
        } catch (Exception e) {
            Logger.error("CheckerService", "deleteAcceptOffersByPackageName", e);
        } finally {
            CloseUtil.close(null);
        }
    }

    /**
     * 删除对应包名的offer
     */
    public static boolean deleteOfferByPackage(String packageName) {
        // 删除
        SQLiteDatabase db = RallaVelDbHelper.getInstance().getReadableDatabase();
        try {
            // db.delete returns the number of rows removed. Any nonzero count, including several
            // rows for one package, yields true; no match or a thrown exception yields false.
            int count = db.delete("accept_offers",
                    String.format("%s=?", "package_name"),
                    new String[]{packageName});
            if (count != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("CheckerService", "deleteAcceptOffersByPackageName", e);
        } finally {
            CloseUtil.close(null);
        }
        return false;
    }

    /**
     * 根据offer的id更新数据，如果没有找到则插入
     */
    private static void saveOffer(Offer offer) {
        SQLiteDatabase db = RallaVelDbHelper.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        offer.toContentValues(cv);

        // 更新
        int rows = db.update("accept_offers", cv,
                String.format("%s=?", "_id"),
                new String[]{String.valueOf(offer.id)});
        if (rows > 0) {
            return;
        }

        // 插入
        db.insert("accept_offers", null, cv);
    }

    /**
     * 根据包名更新offer
     * @return 更新成功返回true
     */
    public static boolean updateOfferStatus(String packageName, int offerStatus) {
        SQLiteDatabase db = null;
        // Set only when the file was opened by path here, so that handle is closed again.
        SQLiteDatabase opened = null;
        boolean retValue = true;
        try {
            // If the helper cannot give a writable handle, the file is opened directly from its
            // path. With an empty path db stays null and the method returns false without touching
            // the table.
            db = RallaVelDbHelper.getInstance().getWritableDatabase();
        } catch (SQLiteException e) {
            String path = RallaVelDbHelper.getInstance().getDbPath();
            if (!TextUtils.isEmpty(path)) {
                db = opened = SQLiteDatabase.openDatabase(path, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        }
        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put("offer_status", offerStatus);
            int rows = db.update("accept_offers", cv,
                    String.format("%s=?", "package_name"),
                    new String[]{packageName});
            // Zero matched rows, such as an unknown package name, counts as failure.
            if (rows <= 0) {
                retValue = false;
            }
        } else {
            retValue = false;
        }
        CloseUtil.closeQuietly(opened);
        return retValue;
    }

    /**
     * 获得模式二的offer
     */
    public static List<Offer> getModelTwoOffers() {
        // Both getters bind their numbers as string arguments and return only rows with
        // offer_status 1; they differ only in the price_model value.
        return queryOffers(
                String.format("%s=? AND %s=?",
                        "price_model",
                        "offer_status"),
                new String[]{String.valueOf(2),
                        String.valueOf(1)});
    }

    /**
     * 获得模式一的offer
     */
    public static List<Offer> getModelOneOffers() {
        return queryOffers(
                String.format("%s=? AND %s=?",
                        "price_model",
                        "offer_status"),
                new String[]{String.valueOf(1),
                        String.valueOf(1)});
    }

    /**
     * 查询符合条件的offer
     *
     * @param selection  筛选列
     * @return 返回Offer列表
     */
    public static List<Offer> queryOffers(String selection,
                                          String[] selectionArgs) {
        // A null columns array selects every column, and a null selection returns the whole table.
        // Rows for which Offer.fromCursor yields null are skipped. A query or parse exception is
        // logged, and whatever was collected so far is returned, so callers get an empty or
        // partial list rather than an exception.
        List<Offer> result = new ArrayList<>();
        SQLiteDatabase db = RallaVelDbHelper.getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("accept_offers", null,
                    selection, selectionArgs,
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Offer model = Offer.fromCursor(cursor);
                    if (model != null) {
                        result.add(model);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("CheckerService", "getOffers", e);
        } finally {
            CloseUtil.close(cursor);
        }
        return result;
    }
}
