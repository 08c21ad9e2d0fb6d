/*
 * Opens and versions the app's SQLite file, creates the three tables SQLiteDAO defines, and runs
 * SQLiteDAO's migration when upgrading from version 1. getDatabase keeps one static writable
 * handle, which every Context-built SQLiteDAO shares.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    // 資料庫名稱
    private static final String DB_NAME = "MySQLite.db";
    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    private static final int DB_VERSION = 2;

    /**
     * The single shared handle, opened by the first getDatabase call that finds it missing or
     * closed.
     */
    private static SQLiteDatabase database;

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // Reopens the handle when it is missing or closed, for example after SQLiteDAO.close.
        if (database == null || !database.isOpen()) {
            database = new SQLiteHelper(context).getWritableDatabase();
        }

        return database;
    }

    // 當第一次建立資料庫時呼叫
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteDAO.INSTRUMENT_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_LIST_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_DATA_TABLE_CREATE_SQL_STRING);
    }

    // 當 DB_VERSION 變更的時候，就會執行這個函式
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the upgrade from version 1 is handled, through a DAO wrapping the handle being
        // upgraded.
        if (oldVersion == 1 && newVersion > oldVersion) {
            new SQLiteDAO(db).updateInstrumentDatabase(oldVersion);
        }
    }
}
