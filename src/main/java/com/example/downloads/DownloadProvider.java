/*
 * Keeps both tables in one SQLite database and maps four URI patterns to them by match code. Even
 * codes address a whole table; odd codes address one row whose id is the last path segment. Query,
 * update and delete fold that id into the selection, and insert accepts only table URIs. Writes to
 * the downloads table (codes 0 and 1) call scheduler.update(); writes to threads do not. onCreate
 * also makes the scheduler reachable through DownloadNotifier.
 */
package com.example.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The provider of <code>content://com.dratazo.downloads</code>: the downloads table at
 * {@link DownloadsContract.DownloadStatus#CONTENT_URI} (one row per download, status 190 when
 * inserted) and the segments of each download at {@link DownloadsContract.DownloadStatus#THREADS_URI}.
 * Each change of the downloads table is handed to the {@link DownloadScheduler}.
 */
public class DownloadProvider extends ContentProvider {

    private static final String AUTHORITY = "com.dratazo.downloads";
    /**
     * Indexed by match code: 0 and 1 are downloads, 2 and 3 are threads.
     */
    private static final String[] TABLES = {"downloads", "downloads", "threads", "threads"};
    /** Id column of the item URIs (odd codes); null for the table URIs. */
    private static final String[] ID_COLUMNS = {null, "_id", null, "id"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // '#' matches only digits, so "my_downloads/threads" gets code 2 and is never read as a
        // row id.
        MATCHER.addURI(AUTHORITY, "my_downloads", 0);
        MATCHER.addURI(AUTHORITY, "my_downloads/threads", 2);
        MATCHER.addURI(AUTHORITY, "my_downloads/threads/#", 3);
        MATCHER.addURI(AUTHORITY, "my_downloads/#", 1);
    }

    private SQLiteOpenHelper helper;
    private DownloadScheduler scheduler;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade, so any schema change needs a new version and upgrade
        // code.
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Inserted rows start at status 190, which DownloadScheduler picks up as pending;
                // total_bytes -1 marks a size not known yet.
                db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uri TEXT, referer TEXT, title TEXT, description TEXT, _data TEXT,"
                        + " mimetype TEXT, etag TEXT, errorMsg TEXT, destination INTEGER DEFAULT 0,"
                        + " visibility INTEGER DEFAULT 1, control INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT 190, numfailed INTEGER DEFAULT 0,"
                        + " method INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0,"
                        + " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
                        + " download_size INTEGER DEFAULT 0, download_time INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " download_id INTEGER, start_address INTEGER, downloaded_bytes INTEGER,"
                        + " total_bytes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        scheduler = new DownloadScheduler(getContext());
        DownloadNotifier.getInstance().scheduler = scheduler;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Example: my_downloads/7 gives code 1 (odd), so the type is
        // "vnd.android.cursor.item/downloads".
        return (match % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // An unknown URI throws IllegalArgumentException from match before the database is
        // touched.
        return helper.getReadableDatabase().query(TABLES[match(uri)], projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // Odd codes are single rows, which cannot be inserted into.
        if (match % 2 != 0) {
            throw new IllegalArgumentException("insert into an item URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1, and
        // the scheduler is still called.
        long id = helper.getWritableDatabase().insert(TABLES[match], null, values);
        changed(match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[match], values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        changed(match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(TABLES[match],
                where(uri, selection), whereArgs(uri, selectionArgs));
        changed(match);
        return count;
    }

    private void changed(int match) {
        // Only codes 0 and 1 (the downloads table) wake the scheduler; segment bookkeeping does
        // not.
        if (match < 2) {
            scheduler.update();
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
        return match;
    }

    private static String where(Uri uri, String selection) {
        String column = ID_COLUMNS[match(uri)];
        if (column == null) {
            return selection;
        }
        // Example: my_downloads/7 with selection "status = ?" gives "_id = ? AND (status = ?)".
        // The parentheses keep an OR in the caller's selection from bypassing the id.
        return TextUtils.isEmpty(selection) ? column + " = ?" : column + " = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (ID_COLUMNS[match(uri)] == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id placeholder comes first in where, so the id goes at index 0 and the caller's
        // arguments shift by one: {"190"} becomes {"7", "190"}.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
