/*
 * Serves the session and heart rate tables over content URIs, backed by the SQLite database from
 * ProviderDBHelper. Every call first maps the URI through sURIMatcher to one of four codes and
 * throws for URIs outside that set. Each operation accepts only some codes: inserts take table
 * URIs, updates take row URIs, and deletes take only a single session. Writes that change rows
 * notify observers of the URI used, and cursors returned by query follow those notifications.
 * Deleting a session also removes its heart rates, and batches run inside one database
 * transaction.
 */
package com.woxthebox.zephyr.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;

import java.util.ArrayList;

public class Provider extends ContentProvider {
    private final static String TAG = "zephyrProvider";
    private final static boolean DEBUG = false;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Each code stands for one URI shape: the x00 codes address a whole table and the x01 codes a
     * single row by numeric id.
     */
    private static final int SESSION = 100;
    private static final int SESSION_ID = 101;
    private static final int HEART_RATE = 200;
    private static final int HEART_RATE_ID = 201;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(ProviderContract.CONTENT_AUTHORITY, SessionContract.PATH, SESSION);
        // '#' only matches a numeric segment, so getLastPathSegment on SESSION_ID and
        // HEART_RATE_ID URIs is always a number when it is concatenated into SQL below.
        matcher.addURI(ProviderContract.CONTENT_AUTHORITY, SessionContract.PATH + "/#", SESSION_ID);
        matcher.addURI(ProviderContract.CONTENT_AUTHORITY, HeartRateContract.PATH, HEART_RATE);
        matcher.addURI(ProviderContract.CONTENT_AUTHORITY, HeartRateContract.PATH + "/#", HEART_RATE_ID);
        return matcher;
    }

    private ProviderDBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        mDBHelper = new ProviderDBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SESSION:
                return SessionContract.CONTENT_TYPE;
            case SESSION_ID:
                return SessionContract.CONTENT_ITEM_TYPE;
            case HEART_RATE:
                return HeartRateContract.CONTENT_TYPE;
            case HEART_RATE_ID:
                return HeartRateContract.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = sURIMatcher.match(uri);
        switch (match) {
            case SESSION_ID:
                builder.setTables(SessionContract.TABLE_NAME);
                // appendWhere is ANDed with the caller's selection, so a row URI plus a selection
                // narrows the result further rather than replacing the id filter.
                builder.appendWhere(SessionContract._ID + "=" + uri.getLastPathSegment());
                break;
            case SESSION:
                builder.setTables(SessionContract.TABLE_NAME);
                break;
            case HEART_RATE_ID:
                builder.setTables(HeartRateContract.TABLE_NAME);
                builder.appendWhere(HeartRateContract._ID + "=" + uri.getLastPathSegment());
                break;
            case HEART_RATE:
                builder.setTables(HeartRateContract.TABLE_NAME);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        Cursor cursor = builder.query(mDBHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // Registers the cursor for change notifications on this URI, so loaders requery after
            // insert, update or delete call notifyChange.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri contentUri;
        String table;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case SESSION:
                table = SessionContract.TABLE_NAME;
                contentUri = SessionContract.CONTENT_URI;
                break;
            case HEART_RATE:
                table = HeartRateContract.TABLE_NAME;
                contentUri = HeartRateContract.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // insertOrThrow failures are caught and printed, leaving id at -1, so the caller receives
        // null instead of an exception.
        long id = -1;
        try {
            id = mDBHelper.getWritableDatabase().insertOrThrow(table, null, contentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse(contentUri + "/" + id);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        switch (match) {
            case SESSION_ID:
                SQLiteDatabase database = mDBHelper.getWritableDatabase();
                // Both deletes share one transaction: if either throws, setTransactionSuccessful
                // is skipped and endTransaction rolls back, so heart rates are never removed
                // without their session.
                database.beginTransaction();
                int value = 0;
                try {
                    // Delete related heart rates
                    String id = uri.getLastPathSegment();
                    database.delete(HeartRateContract.TABLE_NAME, HeartRateContract.COLUMN_SESSION_ID + "=" + id, null);

                    // Delete the session
                    value = database.delete(SessionContract.TABLE_NAME, SessionContract._ID + "=" + id, null);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                if (value > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                // Returns only the number of session rows deleted (0 or 1), not the heart rates
                // removed with it.
                return value;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        String table;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case SESSION_ID:
                table = SessionContract.TABLE_NAME;
                // The caller's selection is replaced by the id filter and selectionArgs are not
                // passed on, so only the addressed row can be updated.
                selection = SessionContract._ID + "=" + uri.getLastPathSegment();
                break;
            case HEART_RATE_ID:
                table = HeartRateContract.TABLE_NAME;
                selection = HeartRateContract._ID + "=" + uri.getLastPathSegment();
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        int value = mDBHelper.getReadableDatabase().update(table, contentValues, selection, null);
        if (value > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return value;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        int match = sURIMatcher.match(uri);
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        switch (match) {
            case HEART_RATE:
                // All rows go in one transaction. database.insert returns -1 on failure instead of
                // throwing, so failed rows are left out of count while the rest still commit; with
                // 5 values of which 1 fails, 4 is returned.
                database.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long rowId = database.insert(HeartRateContract.TABLE_NAME, null, value);
                        if (rowId != -1) {
                            count++;
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                // Other URIs fall back to the framework default, which calls insert once per row.
                return super.bulkInsert(uri, values);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        // super.applyBatch applies each operation through this provider's insert, update and
        // delete on the same database. The whole batch therefore commits together, or is rolled
        // back if any operation throws.
        database.beginTransaction();
        try {
            results = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return results;
    }
}
