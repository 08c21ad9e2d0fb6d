/*
 * Reads and writes one SQLite database holding three tables: instruments found by Bluetooth
 * address, record lists identified by their SQLite rowid, and readings linked to a list through
 * ListID. The Context constructor takes the shared handle from SQLiteHelper.getDatabase, while the
 * SQLiteDatabase constructor wraps the handle the helper is upgrading. The rowid returned by
 * createNewRecord is the ID that attachRecordReading, getListReading, updateRecord* and
 * removeRecord take. Query methods return null rather than an empty collection when no row
 * matches.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SQLiteDAO {
    private static final String TAG = "SQLiteDAO";

    /**
     * The implicit SQLite row ID. The tables declare no primary key, so each record list's ID is
     * this rowid.
     */
    public static final String KEY_ID = "rowid";

    public static final String INSTRUMENT_TABLE_NAME = "InstrumentTable";
    public static final String COLUMN_INSTRUMENT_BT_ADDRESS = "BTAddress";
    public static final String COLUMN_INSTRUMENT_NAME = "Name";
    public static final String COLUMN_INSTRUMENT_MODEL = "Model";
    public static final String COLUMN_INSTRUMENT_STATUS = "Status";

    /**
     * Includes the Status column, which updateInstrumentDatabase adds to databases created at
     * version 1.
     */
    public static final String INSTRUMENT_TABLE_CREATE_SQL_STRING =
            "CREATE TABLE " + INSTRUMENT_TABLE_NAME + " (" +
                    COLUMN_INSTRUMENT_BT_ADDRESS + " TEXT, " +
                    COLUMN_INSTRUMENT_NAME + " TEXT, " +
                    COLUMN_INSTRUMENT_MODEL + " INTEGER, " +
                    COLUMN_INSTRUMENT_STATUS + " INTEGER)";

    public static final String RECORD_LIST_TABLE_NAME = "RecordingListTable";
    public static final String COLUMN_RECORD_LIST_ID = "ListID";
    public static final String COLUMN_RECORD_LIST_NAME = "Name";
    public static final String COLUMN_RECORD_LIST_TYPE = "Type";
    public static final String COLUMN_RECORD_LIST_DATE = "Date";
    public static final String COLUMN_RECORD_TIMEOFFSET = "TimeOffset";

    /**
     * There is no ListID column here: the list's rowid is its ID, and reading rows store it in
     * their own ListID column.
     */
    public static final String RECORD_LIST_TABLE_CREATE_SQL_STRING =
            "CREATE TABLE " + RECORD_LIST_TABLE_NAME + " (" +
                    COLUMN_RECORD_LIST_NAME + " TEXT, " +
                    COLUMN_RECORD_LIST_TYPE + " INTEGER, " +
                    COLUMN_RECORD_LIST_DATE + " TEXT, " +
                    COLUMN_RECORD_TIMEOFFSET + " INTEGER)";

    public static final String RECORD_DATA_TABLE_NAME = "RecordingDataTable";
    public static final String COLUMN_RECORD_READING = "Reading";
    public static final String COLUMN_RECORD_UNIT = "Unit";
    public static final String COLUMN_RECORD_SCALE = "Scale";
    public static final String COLUMN_RECORD_FUNCTION = "Function";

    /**
     * Each reading row points to its list through ListID; the other columns hold the integer value
     * and indexes taken from ReadingInfo.
     */
    public static final String RECORD_DATA_TABLE_CREATE_SQL_STRING =
            "CREATE TABLE " + RECORD_DATA_TABLE_NAME + " (" +
                    COLUMN_RECORD_LIST_ID + " INTEGER, " +
                    COLUMN_RECORD_READING + " INTEGER, " +
                    COLUMN_RECORD_UNIT + " INTEGER, " +
                    COLUMN_RECORD_SCALE + " INTEGER, " +
                    COLUMN_RECORD_FUNCTION + " INTEGER)";

    public static final int INSTRUMENT_STATUS_SUPPORTED = 1;
    public static final int INSTRUMENT_STATUS_NOT_SUPPORTED = 0;

    public static final int RECORD_IS_OL = 1;
    public static final int RECORD_IS_NOT_OL = 0;

    /**
     * The only list types createNewRecord accepts.
     */
    public static final int LIST_TYPE_APP_RECORDED = 0;
    public static final int LIST_TYPE_DMM_DATA_LOG = 1;
    public static final int LIST_TYPE_DMM_AUTO_SAVE = 2;

    private SQLiteDatabase db;

    /**
     * Every DAO built from a Context shares the single handle held by SQLiteHelper.
     */
    public SQLiteDAO(Context context) {
        db = SQLiteHelper.getDatabase(context);
    }

    /**
     * Used by SQLiteHelper.onUpgrade, so that the migration runs on the handle being upgraded.
     */
    public SQLiteDAO(SQLiteDatabase sqLiteDatabase) {
        db = sqLiteDatabase;
    }

    /**
     * Closes the shared handle for every DAO using it; the next SQLiteHelper.getDatabase call
     * opens a new one.
     */
    public void close() {
        db.close();
    }


    // Record list

    public long createNewRecord(final String listName, int listType, int timeOffset, final String listDate) {
        // Returns -1 when the input is rejected, and also when insert fails, since
        // SQLiteDatabase.insert reports failure as -1.
        long index = -1;
        ContentValues cv = new ContentValues();

        if (listType != LIST_TYPE_APP_RECORDED && listType != LIST_TYPE_DMM_DATA_LOG && listType != LIST_TYPE_DMM_AUTO_SAVE) {
            return index;
        }
        // A negative offset is rejected; zero is accepted.
        if (timeOffset < 0) {
            return index;
        }

        if (listName == null || listName.equals("") || listDate == null || listDate.equals("")) {
            return index;
        }

        cv.put(COLUMN_RECORD_LIST_NAME, listName);
        cv.put(COLUMN_RECORD_LIST_TYPE, listType);
        cv.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
        cv.put(COLUMN_RECORD_LIST_DATE, listDate);

        // The new rowid becomes the list ID used with the readings table.
        index = db.insert(RECORD_LIST_TABLE_NAME, null, cv);

        return index;
    }

    /**
     * Returns true only when a row with that rowid was changed, so an unknown index gives false.
     */
    public boolean updateRecordName(long index, String new_Name) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_RECORD_LIST_NAME, new_Name);

        // where 子句
        String where = KEY_ID + "=" + index;

        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(RECORD_LIST_TABLE_NAME, cv, where, null) > 0;
    }

    /**
     * Same rowid match as updateRecordName; returns false when no list has that index.
     */
    public boolean updateRecordTimeOffset(long index, int newOffset) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_RECORD_TIMEOFFSET, newOffset);

        // where 子句
        String where = KEY_ID + "=" + index;

        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(RECORD_LIST_TABLE_NAME, cv, where, null) > 0;
    }

    /**
     * Deletes the list's reading rows by ListID, then the list row by rowid, so no readings are
     * left for the removed ID.
     */
    public void removeRecord(long index) {
        db.delete(RECORD_DATA_TABLE_NAME, COLUMN_RECORD_LIST_ID + "=" + index, null);

        String where = KEY_ID + "=" + index;

        db.delete(RECORD_LIST_TABLE_NAME, where, null);
    }

    public void removeAllRecord() {
        // Passing -1 makes getRecordLists return every list.
        ArrayList<RecordInfo> listInfoList = getRecordLists(-1);

        // getRecordLists returns null when there are no records
        if (listInfoList == null) {
            return;
        }

        for (RecordInfo info : listInfoList) {
            removeRecord(info.mID);
        }
    }

    /**
     * In-memory form of one record list. When it comes from getRecordLists, mDate holds the date
     * already reformatted for display.
     */
    public static class RecordInfo {
        public String mName = "";
        public String mDate = "";
        public int mType = LIST_TYPE_APP_RECORDED;
        public long mID = -1;
        public int mTimeOffset = 0;

        RecordInfo() {
        }

        /**
         * Null name or date is stored as an empty string; interval becomes mTimeOffset.
         */
        RecordInfo(final String name, final String date, int type, long id, int interval) {
            mName = (name == null) ? "" : name;
            mDate = (date == null) ? "" : date;
            mType = type;
            mID = id;
            mTimeOffset = interval;
        }
    }

    // listID == -1, 取得全部 item 即 RecordInfo
    public ArrayList<RecordInfo> getRecordLists(long listID) {
        String[] columns = {KEY_ID, COLUMN_RECORD_LIST_NAME, COLUMN_RECORD_LIST_TYPE, COLUMN_RECORD_LIST_DATE, COLUMN_RECORD_TIMEOFFSET};

        String where = KEY_ID + "=" + listID;
        if (listID == -1) {
            // select all records
            where = null;
        }

        // Newest lists come first, because rows are ordered by rowid descending.
        Cursor cursor = db.query(RECORD_LIST_TABLE_NAME, columns, where, null, null, null, KEY_ID + " DESC", null);

        ArrayList<RecordInfo> record = null;

        if (cursor.moveToFirst()) {
            record = new ArrayList<>();

            // The stored date text is parsed with the pattern of Date.toString and the locale from
            // SystemReference.SQLITE_DATE_LOCALE. It is then reformatted in the device's default
            // date-time style.
            SimpleDateFormat myFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", SystemReference.SQLITE_DATE_LOCALE);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();

            do {
                ParsePosition pos = new ParsePosition(0);
                // Cursor indexes follow the columns array: 0 is rowid, 1 is name, 2 is type, 3 is
                // date and 4 is time offset.
                Date recordDateSrc = myFormat.parse(cursor.getString(3), pos);
                String date = dateFormat.format(recordDateSrc);
                record.add(new RecordInfo(cursor.getString(1),
                        date,
                        cursor.getInt(2),
                        cursor.getLong(0),
                        cursor.getInt(4)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return record;
    }

    // List data

    public void attachRecordReading(long listID, ArrayList<ReadingInfo> readingInfoList) {
        // One ContentValues serves every insert: ListID is put once, and each reading's put calls
        // overwrite the previous reading's values.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RECORD_LIST_ID, listID);

        for (ReadingInfo info : readingInfoList) {
            cv.put(COLUMN_RECORD_READING, info.getReading());
            cv.put(COLUMN_RECORD_UNIT, info.getUnitIndex());
            cv.put(COLUMN_RECORD_SCALE, info.getScaleIndex());
            cv.put(COLUMN_RECORD_FUNCTION, info.getFunctionIndex());

            while (db.inTransaction()) {
                Log.e(TAG, "The database is in transaction!");
            }

            db.insert(RECORD_DATA_TABLE_NAME, null, cv);
        }
    }

    /**
     * Inserts a single reading under listID, with the same columns as the list form.
     */
    public void attachRecordReading(long listID, ReadingInfo readingInfo) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RECORD_LIST_ID, listID);
        cv.put(COLUMN_RECORD_READING, readingInfo.getReading());
        cv.put(COLUMN_RECORD_UNIT, readingInfo.getUnitIndex());
        cv.put(COLUMN_RECORD_SCALE, readingInfo.getScaleIndex());
        cv.put(COLUMN_RECORD_FUNCTION, readingInfo.getFunctionIndex());

        db.insert(RECORD_DATA_TABLE_NAME, null, cv);
    }

    // using list id to query reading info list
    public ArrayList<ReadingInfo> getListReading(long listID) {
        String[] columns = {COLUMN_RECORD_READING, COLUMN_RECORD_UNIT, COLUMN_RECORD_SCALE, COLUMN_RECORD_FUNCTION};

        String where;

        // A list ID of -1 returns null without querying.
        if (listID == -1)
            return null;

        where = COLUMN_RECORD_LIST_ID + "=" + listID;

        Cursor cursor = db.query(RECORD_DATA_TABLE_NAME, columns, where, null, null, null, null);

        ArrayList<ReadingInfo> readingInfoList = null;

        // Returns null when the list has no readings; otherwise it returns one ReadingInfo per
        // stored row.
        if (cursor.moveToFirst()) {
            readingInfoList = new ArrayList<>();

            do {
                ReadingInfo readingInfo = new ReadingInfo();
                readingInfo.setReading(cursor.getInt(0));
                readingInfo.setUnitIndex(cursor.getInt(1));
                readingInfo.setScale(cursor.getInt(2));
                readingInfo.setFunctionIndex(cursor.getInt(3));
                readingInfoList.add(readingInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return readingInfoList;
    }


    // instrument

    public void addInstrument(String bt_addr, String name, int model, int status) {
        // Inserts without checking whether a row with the same address exists; getInstruments then
        // returns each matching row.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_BT_ADDRESS, bt_addr);
        cv.put(COLUMN_INSTRUMENT_NAME, name);
        cv.put(COLUMN_INSTRUMENT_MODEL, model);
        cv.put(COLUMN_INSTRUMENT_STATUS, status);

        db.insert(INSTRUMENT_TABLE_NAME, null, cv);
    }

    /**
     * Matches the address as a bound argument and updates every row with it; returns true if at
     * least one row changed.
     */
    public boolean updateInstrumentName(String bt_addr, String name) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_NAME, name);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

        return db.update(INSTRUMENT_TABLE_NAME, cv, where, new String[]{String.valueOf(bt_addr)}) > 0;
    }

    /**
     * Removes every instrument row with this address.
     */
    public void removeInstrument(String bt_addr) {
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        db.delete(INSTRUMENT_TABLE_NAME, where, new String[]{String.valueOf(bt_addr)});
    }

    public boolean updateInstrumentStatus(String bt_addr, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_STATUS, status);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

        return db.update(INSTRUMENT_TABLE_NAME, cv, where, new String[]{String.valueOf(bt_addr)}) > 0;
    }

    /**
     * Setting a model also marks the instrument as supported, in the same update.
     */
    public boolean updateInstrumentModelID(String bt_addr, int modelID) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_MODEL, modelID);
        cv.put(COLUMN_INSTRUMENT_STATUS, INSTRUMENT_STATUS_SUPPORTED);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

        return db.update(INSTRUMENT_TABLE_NAME, cv, where, new String[]{String.valueOf(bt_addr)}) > 0;
    }

    /**
     * Migrates from version 1 only: it adds the Status column, then sets each stored address's
     * status to supported. Any other oldVersion does nothing.
     */
    public void updateInstrumentDatabase(int oldVersion) {
        if (oldVersion == 1) {
            // version 1 upgrade to version 2
            // 增加 Status 欄位
            db.execSQL("ALTER TABLE InstrumentTable ADD COLUMN Status Integer");

            // 以舊有的儀器名稱，補填 Status 欄位值 (為支援狀態)
            String[] columns = {COLUMN_INSTRUMENT_BT_ADDRESS};
            // Reads only the addresses, since the status is updated per address through
            // updateInstrumentStatus.
            Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    updateInstrumentStatus(cursor.getString(0), INSTRUMENT_STATUS_SUPPORTED); // default is supported
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    public static class Instrument {
        public String mBTAddress;
        public String mName;
        public int mModel;
        public int mStatus;
    }

    /**
     * A null address returns all instruments; otherwise it returns only rows with that address.
     * The result is null when nothing matches, or else an array sized to the cursor's row count.
     */
    public Instrument[] getInstruments(String bt_addr) {
        String[] columns = {COLUMN_INSTRUMENT_BT_ADDRESS, COLUMN_INSTRUMENT_NAME, COLUMN_INSTRUMENT_MODEL, COLUMN_INSTRUMENT_STATUS};

        String where;
        String[] whereArgs;
        if (bt_addr == null) {
            where = null;
            whereArgs = null;
        } else {
            where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
            whereArgs = new String[]{bt_addr};
        }

        Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, where, whereArgs, null, null, null);

        Instrument[] instruments = null;

        if (cursor.moveToFirst()) {
            instruments = new Instrument[cursor.getCount()];

            int i = 0;
            do {
                instruments[i] = new Instrument();
                instruments[i].mBTAddress = cursor.getString(0);
                instruments[i].mName = cursor.getString(1);
                instruments[i].mModel = cursor.getInt(2);
                instruments[i].mStatus = cursor.getInt(3);
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();

        return instruments;
    }
}
