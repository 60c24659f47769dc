/*
 * Represents one heart rate sample (session id, capture time, value) and moves it between JSON,
 * ContentValues and the provider's heart rate table. Samples built in code are saved directly with
 * saveToProvider. Samples read from JSON are instead queued as batch insert operations whose
 * session id is filled in from an earlier operation in the same batch. Both read paths share one
 * projection, selection and ordering, so the PROJECTION_INDEX constants hold for cursors from the
 * direct query and from the loader.
 */
package com.woxthebox.zephyr.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;

import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRate {
    /**
     * These indices match the order of HEART_RATES_FOR_SESSION_PROJECTION and are only valid for
     * cursors built with that projection.
     */
    public static final int PROJECTION_INDEX_SESSION_ID = 0; // Session this heart rate belongs to
    public static final int PROJECTION_INDEX_TIME = 1; // Time when the heart rate was captured
    public static final int PROJECTION_INDEX_HEART_RATE = 2; // The heart rate

    private static final String[] HEART_RATES_FOR_SESSION_PROJECTION = new String[]{
            HeartRateContract.COLUMN_SESSION_ID,
            HeartRateContract.COLUMN_TIME,
            HeartRateContract.COLUMN_HEART_RATE};

    private static final String SESSION_SELECTION = HeartRateContract.COLUMN_SESSION_ID + "=?";
    private static final String ORDER_BY_TIME_ASC = HeartRateContract.COLUMN_TIME + " ASC";

    /**
     * -1 marks a sample that has not been inserted yet; saveToProvider replaces it with the row id
     * taken from the insert URI.
     */
    public long mId = -1;
    public long mSessionId;
    public long mTime;
    public int mHeartRate;

    /**
     * The JSON keys are the column names, so objects written by ProviderUtils.getDatabaseAsJson
     * read back here; mId stays -1, and a missing key throws JSONException.
     */
    public static HeartRate createFromJson(final JSONObject json) throws JSONException {
        HeartRate heartRate = new HeartRate();
        heartRate.mSessionId = json.getLong(HeartRateContract.COLUMN_SESSION_ID);
        heartRate.mTime = json.getLong(HeartRateContract.COLUMN_TIME);
        heartRate.mHeartRate = json.getInt(HeartRateContract.COLUMN_HEART_RATE);
        return heartRate;
    }

    // Creates a new heart rate and saves it to the provider
    public static boolean saveNewHeartRate(final Context context, final long sessionId, final long time, final int heartRate) {
        HeartRate hr = new HeartRate();
        hr.mSessionId = sessionId;
        hr.mTime = time;
        hr.mHeartRate = heartRate;
        return hr.saveToProvider(context.getContentResolver());
    }

    /**
     * Returns the session's rows oldest first; the result may be null, and the caller owns the
     * cursor and must close it.
     */
    public static Cursor getHeartRatesForSession(final Context context, final long sessionId) {
        String[] args = new String[]{
                String.valueOf(sessionId)
        };
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(HeartRateContract.CONTENT_URI, HEART_RATES_FOR_SESSION_PROJECTION,
                SESSION_SELECTION, args, ORDER_BY_TIME_ASC);
    }

    /**
     * Same query as getHeartRatesForSession, but run by a CursorLoader off the main thread.
     */
    public static Loader<Cursor> createHeartRatesForSessionLoader(final Context context, final long sessionId) {
        String[] args = new String[]{
                String.valueOf(sessionId)
        };
        return new CursorLoader(context, HeartRateContract.CONTENT_URI, HEART_RATES_FOR_SESSION_PROJECTION,
                SESSION_SELECTION, args, ORDER_BY_TIME_ASC);
    }

    /**
     * Updates the row by id when mId is set and otherwise inserts; returns false when no row was
     * updated or the insert returned null.
     */
    public boolean saveToProvider(final ContentResolver contentResolver) {
        if (mId != -1) {
            Uri uri = ContentUris.withAppendedId(HeartRateContract.CONTENT_URI, mId);
            int updated = contentResolver.update(uri, toContentValues(), null, null);
            return updated > 0;
        } else {
            Uri uri = contentResolver.insert(HeartRateContract.CONTENT_URI, toContentValues());
            if (uri != null) {
                // The provider returns content_uri/id, so the last path segment is the new row id.
                mId = Integer.parseInt(uri.getLastPathSegment());
            }
            return uri != null;
        }
    }

    /**
     * sessionFirstInsertIndex is the position, within the same batch, of the operation that
     * inserts this sample's session. The back reference replaces the session id from
     * toContentValues with the id that operation produced.
     */
    public ContentProviderOperation getSaveOperation(int sessionFirstInsertIndex) {
        ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(HeartRateContract.CONTENT_URI);
        op.withValues(toContentValues());
        op.withValueBackReference(HeartRateContract.COLUMN_SESSION_ID, sessionFirstInsertIndex);
        return op.build();
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(HeartRateContract.COLUMN_SESSION_ID, mSessionId);
        values.put(HeartRateContract.COLUMN_TIME, mTime);
        values.put(HeartRateContract.COLUMN_HEART_RATE, mHeartRate);
        return values;
    }
}
