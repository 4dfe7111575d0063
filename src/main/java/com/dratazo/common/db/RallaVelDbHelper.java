/*
 * Provides one process-wide SQLite helper for the database file, which creates two tables when the
 * file is first created and remembers the file's path in app preferences. init must run before
 * getInstance, which returns null until then. onCreate saves the path, then drops and rebuilds the
 * accept_offers and messages tables through DbUtils. getDbPath returns the cached path, or reads
 * it back from preferences when the field is empty.
 */
package com.dratazo.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dratazo.rallavel.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class RallaVelDbHelper extends SQLiteOpenHelper {

    private static final int db_version = 1;

    private static final String db_name = "cash_reward.db";

    /**
     * Set once by init and never cleared.
     */
    private static RallaVelDbHelper instance;

    private String dbPath;

    private Context context;

    private RallaVelDbHelper(Context context) {
        super(context, db_name, null, db_version);
        this.context = context;
    }


    /**
     * Only the first call builds the helper, so a later call with another Context keeps the first
     * context.
     */
    public static synchronized void init(Context context) {
        if(instance == null) {
            instance = new RallaVelDbHelper(context);
        }
    }


    public static synchronized RallaVelDbHelper getInstance() {
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created, so this is the one place the
        // dbPath field is filled directly.
        saveDbPath(db);
        createAcceptOffersTable(db);
        createMessagesTable(db);
    }

    private void saveDbPath(SQLiteDatabase db) {
        dbPath = db.getPath();
        new AppPreferences(context).setAppDatabasePath(dbPath);
    }

    /**
     * After a process restart onCreate does not run again for an existing file, so the field is
     * empty and the path comes from the value saved in preferences.
     */
    public String getDbPath() {
        if(TextUtils.isEmpty(dbPath)) {
            dbPath = new AppPreferences(context).getAppDatabasePath();
        }
        return dbPath;
    }

    private void createAcceptOffersTable (SQLiteDatabase database) {
        // Dropping first means the table is always built from this column list, even if a table
        // with that name already exists.
        DbUtils.dropTable(database, "accept_offers");
        Map<String, String> table = new HashMap<>();
        table.put("_id", "INTEGER PRIMARY KEY");
        table.put("price_model", "INTEGER DEFAULT 0");
        table.put("offer_type", "INTEGER DEFAULT 0");
        table.put("click_url", "TEXT");
        table.put("impression_url", "TEXT");
        table.put("download_url", "TEXT");
        table.put("creative", "TEXT");
        table.put("price", "INTEGER DEFAULT 0");
        table.put("convert_price","TEXT");
        table.put("impress_price", "INTEGER DEFAULT 0");
        table.put("convert_impress_price", "TEXT");
        table.put("package_name", "TEXT");
        table.put("tag", "TEXT");
        table.put("offer_status", "INTEGER DEFAULT 0");
        table.put("start_time", "INTEGER DEFAULT 0");
        table.put("action", "INTEGER DEFAULT 0");
        DbUtils.createTable(database, "accept_offers", table);
    }


    private void createMessagesTable(SQLiteDatabase database) {
        // Same drop-then-create order as accept_offers, so a leftover messages table is replaced
        // rather than causing the create to fail.
        DbUtils.dropTable(database, "messages");
        Map<String, String> message = new HashMap<>();
        message.put("_id", "INTEGER PRIMARY KEY");
        message.put("show_type", "INTEGER DEFAULT 0");
        message.put("notify_type", "INTEGER DEFAULT 0");
        message.put("status", "INTEGER DEFAULT 0");
        message.put("title", "TEXT");
        message.put("content", "TEXT");
        message.put("create_at", "INTEGER");
        message.put("extend", "TEXT");
        DbUtils.createTable(database, "messages", message);

    }

    /**
     * Raising db_version calls this method, but the empty body leaves the existing tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
     * downgrade, so a file with a higher version opens unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
