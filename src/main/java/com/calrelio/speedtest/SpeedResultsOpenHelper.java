/*
 * Owns the SQLite database of speed-test results. onCreate makes a single wide table, but
 * insertSpeedResult fills only the connection type, the current time, the average and the maximum.
 * Both queries return id, type, timestamp and both speeds, newest id first and capped at 100 rows.
 * Each query or insert stores the database it opened in mSqlDb, so close can shut that database
 * before the helper's own close.
 */
package com.calrelio.speedtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class SpeedResultsOpenHelper extends SQLiteOpenHelper
{
    /**
     * onUpgrade does nothing, so raising this number leaves an existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "SpeedTestResultsDB";
    private static final String SPEEDTESTRESULT_TABLE_NAME = "SpeedTestResult";
    /**
     * Passed to SQLite as the LIMIT text, so a query returns at most 100 rows.
     */
    private static final String GET_LIMIT = "100";
    /**
     * Descending autoincrement id puts the most recently inserted result first.
     */
    private static final String GET_ORDERBY = "_id desc";

    public static final String KEY_ID = "_id";
    public static final String KEY_CONNTYPE = "conntype";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_AVGSPEED = "avgspeed";
    public static final String KEY_MAXSPEED = "maxspeed";
    public static final String KEY_PING = "ping";
    public static final String KEY_UPAVGSPEED = "upavgspeed";
    public static final String KEY_UPMAXSPEED = "upmaxspeed";
    public static final String KEY_CONNNAME = "connname";
    public static final String KEY_TOTALDL = "totaldl";
    public static final String KEY_TOTALUL = "totalul";
    public static final String KEY_TIMEPASSED = "timepassed";
    public static final String KEY_EXTRA_R1 = "extrar1";
    public static final String KEY_EXTRA_R2 = "extrar2";
    public static final String KEY_EXTRA_R3 = "extrar3";
    public static final String KEY_EXTRA_T1 = "extrat1";
    public static final String KEY_EXTRA_T2 = "extrat2";
    public static final String KEY_EXTRA_T3 = "extrat3";

    /**
     * Every query returns only these five columns, and the adapters and activities read them by
     * name.
     */
    private static final String[] GET_COLUMNS = {KEY_ID, KEY_CONNTYPE, KEY_TIMESTAMP, KEY_AVGSPEED, KEY_MAXSPEED};
    private static final String GET_SELECTION = null;
    private static final String[] GET_SELECTIONARGS = null;
    private static final String GET_GROUPBY = null;
    private static final String GET_HAVING = null;
    private static final String GET_SELECTION_FROMID = "_id=";

    /**
     * The timestamp column is REAL but receives a long from Date.getTime, and readers fetch it
     * with getLong.
     */
    private static final String SPEEDTESTRESULT_TABLE_CREATE = "CREATE TABLE " + SPEEDTESTRESULT_TABLE_NAME + " (" +
            KEY_ID + " integer primary key autoincrement, " +
            KEY_CONNTYPE + " TEXT, " +
            KEY_TIMESTAMP + " REAL, " +
            KEY_AVGSPEED + " REAL, " +
            KEY_MAXSPEED + " REAL, " +
            KEY_PING + " REAL, " +
            KEY_UPAVGSPEED + " REAL, " +
            KEY_UPMAXSPEED + " REAL, " +
            KEY_CONNNAME + " TEXT, " +
            KEY_TOTALDL + " REAL, " +
            KEY_TOTALUL + " REAL, " +
            KEY_TIMEPASSED + " REAL, " +
            KEY_EXTRA_R1 + " REAL, " +
            KEY_EXTRA_R2 + " REAL, " +
            KEY_EXTRA_R3 + " REAL, " +
            KEY_EXTRA_T1 + " TEXT, " +
            KEY_EXTRA_T2 + " TEXT, " +
            KEY_EXTRA_T3 + " TEXT" +
    ");";

    /**
     * The last database opened by a query or insert. close depends on it being set.
     */
    private SQLiteDatabase mSqlDb;
    private Context mContext;

    /**
     * Uses the fixed database name and version. The public constructor lets callers choose both.
     */
    SpeedResultsOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public SpeedResultsOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SPEEDTESTRESULT_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Nothing to do.
    }

    public Cursor getSpeedResults()
    {
        // getReadableDatabase opens or reuses the database, and the returned cursor reads from it.
        mSqlDb = getReadableDatabase();
        return mSqlDb.query(
                SPEEDTESTRESULT_TABLE_NAME,
                GET_COLUMNS,
                GET_SELECTION,
                GET_SELECTIONARGS,
                GET_GROUPBY,
                GET_HAVING,
                GET_ORDERBY,
                GET_LIMIT);
    }

    public Cursor getSpeedResult(int id)
    {
        mSqlDb = getReadableDatabase();
        // id is an int, so the clause is always a plain number, for example "_id=7". Ordering and
        // limit are kept even though the key matches at most one row.
        String selection = KEY_ID +"=" + id;
        return mSqlDb.query(
                SPEEDTESTRESULT_TABLE_NAME,
                GET_COLUMNS,
                selection,
                GET_SELECTIONARGS,
                GET_GROUPBY,
                GET_HAVING,
                GET_ORDERBY,
                GET_LIMIT);
    }

    public Long insertSpeedResult(String connType, double avgKBytesPerSec, double maxKBytesPerSec)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CONNTYPE, connType);
        // Milliseconds since the epoch, read back with getLong and formatted by DateUtils.
        contentValues.put(KEY_TIMESTAMP, new Date().getTime());
        contentValues.put(KEY_AVGSPEED, avgKBytesPerSec);
        contentValues.put(KEY_MAXSPEED, maxKBytesPerSec);

        mSqlDb = getWritableDatabase();
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return mSqlDb.insert(SPEEDTESTRESULT_TABLE_NAME, null, contentValues);
    }

    @Override
    public void close()
    {
        try {
            // If no query or insert has run, mSqlDb is null. The resulting exception is caught,
            // and super.close still runs.
            if (mSqlDb.isOpen()) {
                mSqlDb.close();
            }
        } catch (Exception e) {
        }

        super.close();
    }
}
