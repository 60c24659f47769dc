/*
 * Models one heart-rate recording session and maps it to rows of the sessions content provider.
 * startNewSession inserts a tracking row and keeps the generated id. Each updateHeartRateData call
 * folds one reading into the running maximum, sum and count, recomputes duration and average, and
 * rewrites the row. completeSession then either marks the row complete or deletes it. Static
 * helpers query, count and load completed sessions, delete rows by id, and export each session's
 * readings as CSV files that can be shared through a chooser intent.
 */
package com.woxthebox.zephyr.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.Toast;

import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;
import com.woxthebox.zephyrsensor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public static final int STATE_TRACKING = 0;
    public static final int STATE_COMPLETE = 1;
    /**
     * Sessions still tracking stay out of lists and counts.
     */
    public static final String COMPLETE_SESSIONS_SELECTION = SessionContract.COLUMN_STATE + "=" + STATE_COMPLETE;

    /**
     * Columns read by list and loader consumers; state, end time and beat count are not fetched.
     */
    private static final String[] ALL_SESSIONS_PROJECTION = {
            SessionContract._ID,
            SessionContract.COLUMN_START_TIME,
            SessionContract.COLUMN_DURATION,
            SessionContract.COLUMN_AVERAGE_HEART_RATE,
            SessionContract.COLUMN_MAX_HEART_RATE};
    private static final String ORDER_BY_DATE_DESC = SessionContract.COLUMN_START_TIME + " DESC";
    /**
     * Makes the provider return one row whose column 0 holds the number of matching rows;
     * getSessionsCount reads it from there.
     */
    private static final String[] COUNT_COLUMNS = {"count(*)"};

    public int mAverageHeartRate;
    public int mMaxHeartRate;
    public int mState;
    /**
     * Not written by toContentValues or read by createFromJson, so it exists only in this object
     * and feeds the average in updateSession.
     */
    private int mTotalHeartRatesSum;
    public long mEndTime;
    public long mDuration;
    public int mHeartBeats;
    /**
     * -1 means no row yet: saveToProvider inserts while it is -1 and updates by id afterwards.
     */
    public long mId = -1;
    public long mStartTime;

    /**
     * Each getInt or getLong throws JSONException when its key is absent or not numeric. mId stays
     * -1 and the running sum stays 0, so saving the result inserts a new row.
     */
    public static Session createFromJson(JSONObject jSession) throws JSONException {
        Session session = new Session();
        session.mState = jSession.getInt(SessionContract.COLUMN_STATE);
        session.mStartTime = jSession.getLong(SessionContract.COLUMN_START_TIME);
        session.mEndTime = jSession.getLong(SessionContract.COLUMN_END_TIME);
        session.mDuration = jSession.getLong(SessionContract.COLUMN_DURATION);
        session.mAverageHeartRate = jSession.getInt(SessionContract.COLUMN_AVERAGE_HEART_RATE);
        session.mMaxHeartRate = jSession.getInt(SessionContract.COLUMN_MAX_HEART_RATE);
        session.mHeartBeats = jSession.getInt(SessionContract.COLUMN_HEART_BEATS);
        return session;
    }

    /**
     * Returns null when the insert yields no URI. The stored row holds zeros in every column but
     * state.
     */
    public static Session startNewSession(Context context) {
        Session session = new Session();
        session.mState = STATE_TRACKING;
        return session.saveToProvider(context.getContentResolver()) ? session : null;
    }

    public static Cursor getAllSessions(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(ProviderContract.SessionContract.CONTENT_URI, ALL_SESSIONS_PROJECTION, COMPLETE_SESSIONS_SELECTION, null,
                ORDER_BY_DATE_DESC);
    }

    /**
     * Returns 0 when the query gives a null or empty cursor; the cursor is closed in finally even
     * if reading fails.
     */
    public static long getSessionsCount(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ProviderContract.SessionContract.CONTENT_URI, COUNT_COLUMNS, COMPLETE_SESSIONS_SELECTION, null, null);

        long count = 0;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Same URI, projection, selection and order as getAllSessions, but the query runs through a
     * CursorLoader.
     */
    public static Loader<Cursor> createAllSessionsLoader(Context context) {
        return new CursorLoader(context, ProviderContract.SessionContract.CONTENT_URI, ALL_SESSIONS_PROJECTION, COMPLETE_SESSIONS_SELECTION, null,
                ORDER_BY_DATE_DESC);
    }

    /**
     * Runs on the calling thread; the row is chosen only by the id appended to the URI, and the
     * deleted-row count is dropped.
     */
    public static void deleteSessionById(Context context, long sessionId) {
        Uri uri = ContentUris.withAppendedId(ProviderContract.SessionContract.CONTENT_URI, sessionId);
        context.getContentResolver().delete(uri, null, null);
    }

    public static void deleteSessionsByIdAsync(final Context context, final long[] sessionsId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One delete operation per id, all sent in a single applyBatch call; an empty
                // array gives an empty batch.
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                for (long id : sessionsId) {
                    Uri uri = ContentUris.withAppendedId(ProviderContract.SessionContract.CONTENT_URI, id);
                    ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).build();
                    ops.add(operation);
                }
                try {
                    // Failures are only logged, and the caller gets no result.
                    context.getContentResolver().applyBatch(ProviderContract.CONTENT_AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns at once; the delete happens on a new thread and its outcome never reaches the
     * caller.
     */
    public static void deleteSessionByIdAsync(final Context context, final long sessionId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteSessionById(context, sessionId);
            }
        }).start();
    }

    /**
     * On insert the id comes from the last path segment of the returned URI, so a URI ending in
     * /42 sets mId to 42. On update, success means at least one row changed.
     */
    public boolean saveToProvider(final ContentResolver contentResolver) {
        if (mId == -1) {
            Uri uri = contentResolver.insert(ProviderContract.SessionContract.CONTENT_URI, toContentValues());
            if (uri != null) {
                mId = Integer.parseInt(uri.getLastPathSegment());
            }
            return uri != null;
        } else {
            Uri uri = ContentUris.withAppendedId(ProviderContract.SessionContract.CONTENT_URI, mId);
            int rowsUpdated = contentResolver.update(uri, toContentValues(), null, null);
            return rowsUpdated > 0;
        }
    }

    public boolean completeSession(Context context) {
        // Zero or one beat deletes the row and reports true. This branch also keeps updateSession
        // from dividing by a beat count of 0.
        if (mHeartBeats <= 1) {
            //If only 1 heart beat we don't want to save this session, just delete it
            deleteSessionById(context, mId);
            return true;
        }
        mState = STATE_COMPLETE;
        return updateSession(context);
    }

    /**
     * The first reading sets both start and end, and later readings move only the end. Example:
     * (1000, 80) then (4000, 100) gives start 1000, end 4000, max 100, sum 180 and 2 beats, so
     * updateSession stores a duration of 3000 and an average of 90. The max starts at 0, so the
     * first positive reading always replaces it. The save result is ignored.
     */
    public void updateHeartRateData(Context context, long timestamp, int heartRate) {
        if (mHeartBeats == 0) {
            mStartTime = timestamp;
            mEndTime = timestamp;
        } else {
            mEndTime = timestamp;
        }

        if (heartRate > mMaxHeartRate) {
            mMaxHeartRate = heartRate;
        }
        mTotalHeartRatesSum += heartRate;
        mHeartBeats += 1;

        updateSession(context);
    }

    private boolean updateSession(Context context) {
        // Integer division truncates, so a sum of 181 over 2 beats gives 90. mHeartBeats must be
        // above 0; both callers ensure this before calling.
        mDuration = mEndTime - mStartTime;
        mAverageHeartRate = mTotalHeartRatesSum / mHeartBeats;
        return saveToProvider(context.getContentResolver());
    }

    /**
     * Matches on end time alone: any row with the same end time counts as existing, whatever its
     * other columns.
     */
    public boolean alreadyExistsInProvider(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ProviderContract.SessionContract.CONTENT_URI, null, SessionContract.COLUMN_END_TIME +
                "=" + mEndTime, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Computed from the two timestamps rather than read from mDuration; the two agree after
     * updateSession.
     */
    public long getDuration() {
        return mEndTime - mStartTime;
    }

    /**
     * Always builds an insert, even when mId is set, and does not update mId, so the caller
     * applies it in a batch.
     */
    public ContentProviderOperation getSaveOperation() {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderContract.SessionContract.CONTENT_URI);
        builder.withValues(toContentValues());
        return builder.build();
    }

    /**
     * The id and the running sum are not included.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(SessionContract.COLUMN_STATE, mState);
        values.put(SessionContract.COLUMN_START_TIME, mStartTime);
        values.put(SessionContract.COLUMN_END_TIME, mEndTime);
        values.put(SessionContract.COLUMN_DURATION, mDuration);
        values.put(SessionContract.COLUMN_AVERAGE_HEART_RATE, mAverageHeartRate);
        values.put(SessionContract.COLUMN_MAX_HEART_RATE, mMaxHeartRate);
        values.put(SessionContract.COLUMN_HEART_BEATS, mHeartBeats);
        return values;
    }

    /**
     * Returns null when no file was written or storage was unavailable. The subject and chooser
     * title pick their plural form from the number of ids requested, not the number of files
     * written.
     */
    public static Intent createSendAsCSVIntent(Context context, long[] sessions) {
        ArrayList<Uri> uris = saveToDiskAsCSV(context, sessions, false);
        if (uris != null && uris.size() > 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            String subject = context.getResources().getQuantityString(R.plurals.history_send_csv_file_subject, sessions
                    .length);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.setType("text/csv");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            String chooserTitle = context.getResources().getQuantityString(R.plurals.history_send_csv_file, sessions.length);
            return Intent.createChooser(shareIntent, chooserTitle);
        }
        return null;
    }

    /**
     * Sessions with no readings are skipped. The file name is the first reading's time formatted
     * in the US locale, so two sessions starting in the same second write to the same file.
     */
    public static ArrayList<Uri> saveToDiskAsCSV(Context context, long[] sessions, boolean showToast) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (long session : sessions) {
            Cursor cursor = HeartRate.getHeartRatesForSession(context, session);
            if (cursor != null && cursor.getCount() > 0) {
                FileOutputStream fOut = null;
                OutputStreamWriter writer = null;
                try {
                    cursor.moveToFirst();
                    final long startTime = cursor.getLong(HeartRate.PROJECTION_INDEX_TIME);
                    // Every row's time is offset against this first row's time.
                    String filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(startTime)) + ".csv";
                    File file = Utils.getFileForZephyrDir(filename);
                    if (file != null) {
                        fOut = new FileOutputStream(file);
                        writer = new OutputStreamWriter(fOut);
                        String newLine = System.getProperty("line.separator");
                        writer.append("Time" + "," + "Heart rate" + newLine);
                        StringBuilder stringBuilder = new StringBuilder(25);
                        // Rewinds to before row 0 so the loop's first moveToNext lands on the
                        // first reading and writes it too.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            long timeMillis = cursor.getLong(HeartRate.PROJECTION_INDEX_TIME);
                            // Elapsed time is truncated to whole seconds: a reading 65,500 ms
                            // after the first passes 65. The one StringBuilder is reused for every
                            // row.
                            writer.append(Utils.formatElapsedTime(stringBuilder, (timeMillis - startTime) / 1000) + "," +
                                    cursor.getInt(HeartRate.PROJECTION_INDEX_HEART_RATE) + newLine);
                        }
                        writer.flush();
                        fOut.flush();
                        Uri uri = Uri.fromFile(file);
                        uris.add(uri);
                        // Asks the media scanner to index the new file.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        context.sendBroadcast(mediaScanIntent);
                        if (showToast) {
                            Toast.makeText(context, "Saved to storage as " + filename, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Storage not accessible at this moment", Toast.LENGTH_SHORT).show();
                        // Returns null at once and discards any URIs already collected; finally
                        // still closes the writer, stream and cursor.
                        return null;
                    }
                } catch (IOException e) {
                    // An IOException is only logged; this session's URI is not added, and the loop
                    // moves on to the next session.
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                        }
                    }
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return uris;
    }
}
