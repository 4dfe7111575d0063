/*
 * Builds and runs SQL statements on a SQLiteDatabase: one drops a table if it is there, and one
 * creates a table from a map of columns. The names and types are pasted into the SQL text as
 * given.
 */
package com.dratazo.common.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DbUtils {

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /** Creates table with one column per entry: name to type (with its constraints). */
    public static void createTable(SQLiteDatabase db, String table, Map<String, String> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        // The flag puts a comma before every column except the first, so the map's iteration order
        // gives, for example, "id INTEGER, name TEXT".
        boolean first = true;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(column.getKey()).append(' ').append(column.getValue());
            first = false;
        }
        db.execSQL(sql.append(')').toString());
    }
}
