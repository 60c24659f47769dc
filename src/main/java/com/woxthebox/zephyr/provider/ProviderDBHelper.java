/*
 * Creates and versions the SQLite file that Provider reads and writes, with one table for sessions
 * and one for heart rate samples linked by session_id.
 */
package com.woxthebox.zephyr.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;

public class ProviderDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zephyr.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * database.
     */
    private static final int DATABASE_VERSION = 4;

    public ProviderDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // LONG is not a SQLite type keyword; under SQLite's affinity rules it gets NUMERIC
        // affinity, which still stores whole-number times as integers.
        String sessionTable = "CREATE TABLE " + SessionContract.TABLE_NAME + " ("
                + SessionContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SessionContract.COLUMN_STATE + " INTEGER, "
                + SessionContract.COLUMN_START_TIME + " LONG, "
                + SessionContract.COLUMN_END_TIME + " LONG, "
                + SessionContract.COLUMN_DURATION + " LONG, "
                + SessionContract.COLUMN_AVERAGE_HEART_RATE + " INTEGER, "
                + SessionContract.COLUMN_MAX_HEART_RATE + " INTEGER, "
                + SessionContract.COLUMN_HEART_BEATS + " INTEGER);";
        database.execSQL(sessionTable);

        String heartRateTable = "CREATE TABLE " + HeartRateContract.TABLE_NAME + " ("
                + HeartRateContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HeartRateContract.COLUMN_SESSION_ID + " INTEGER, "
                + HeartRateContract.COLUMN_TIME + " LONG, "
                + HeartRateContract.COLUMN_HEART_RATE + " INTEGER);";
        database.execSQL(heartRateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so all stored sessions
        // and heart rates are lost on upgrade.
        database.execSQL("DROP TABLE IF EXISTS " + SessionContract.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS " + HeartRateContract.TABLE_NAME);
        onCreate(database);
    }
}
