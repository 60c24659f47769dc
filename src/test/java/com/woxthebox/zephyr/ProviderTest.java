/*
 * Exercises the app's content provider through a ContentResolver under Robolectric. Sessions and
 * their heart-rate rows are inserted, queried, updated, bulk-inserted, batched and deleted, and
 * the MIME types and the refusals of unknown URIs are checked. Completed sessions also make a
 * round trip through ProviderUtils' JSON backup and restore. The helpers at the bottom build rows
 * with fixed values, so each test only varies state, end time and heart rate. The row counts
 * assume that each test starts with an empty database.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.woxthebox.zephyr.provider.ProviderContract;
import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;
import com.woxthebox.zephyr.provider.ProviderUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Every call in these tests goes through this resolver, which reaches the provider behind
     * ProviderContract.CONTENT_AUTHORITY.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storesQueriesUpdatesAndDeletesSessionsWithTheirHeartRates() {
        // A second session with its own heart rate lets the later delete show that only the
        // session named in the URI is affected.
        long session = insertSession(1, 1000);
        insertHeartRate(session, 1000, 70);
        long otherSession = insertSession(1, 5000);
        insertHeartRate(otherSession, 5000, 90);

        ContentValues finished = new ContentValues();
        finished.put(SessionContract.COLUMN_AVERAGE_HEART_RATE, 75);
        // An update through an item URI (collection URI plus id) must report exactly one changed
        // row.
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(SessionContract.CONTENT_URI, session), finished, null, null));
        try (Cursor cursor = mResolver.query(ContentUris.withAppendedId(SessionContract.CONTENT_URI, session), null, null, null, null)) {
            // A cursor starts before its first row, so it has to be moved before reading; a query
            // by id yields at most that one row.
            cursor.moveToFirst();
            assertEquals(75, cursor.getInt(cursor.getColumnIndex(SessionContract.COLUMN_AVERAGE_HEART_RATE)));
        }

        ContentValues[] more = {heartRate(session, 2000, 72), heartRate(session, 3000, 74)};
        assertEquals(2, mResolver.bulkInsert(HeartRateContract.CONTENT_URI, more));
        assertEquals(3, heartRateCount(session));

        // Deleting the session also removes its heart rates: the count drops from 3 to 0.
        // otherSession keeps its 1 heart rate, and one session remains.
        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(SessionContract.CONTENT_URI, session), null, null));
        assertEquals(0, heartRateCount(session));
        assertEquals(1, heartRateCount(otherSession));
        assertEquals(1, count(SessionContract.CONTENT_URI));
    }

    @Test
    public void appliesABatchAndNamesItsTypes() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // This insert's result sits at index 0 of the batch, which the next operation refers back
        // to.
        ops.add(ContentProviderOperation.newInsert(SessionContract.CONTENT_URI).withValue(SessionContract.COLUMN_STATE, 1).build());
        // withValueBackReference fills the session id with the id returned by operation 0, so the
        // heart rate is linked to the session created in the same batch.
        ops.add(ContentProviderOperation.newInsert(HeartRateContract.CONTENT_URI).withValue(HeartRateContract.COLUMN_HEART_RATE, 80)
                .withValueBackReference(HeartRateContract.COLUMN_SESSION_ID, 0).build());
        mResolver.applyBatch(ProviderContract.CONTENT_AUTHORITY, ops);
        try (Cursor cursor = mResolver.query(HeartRateContract.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(80, cursor.getInt(cursor.getColumnIndex(HeartRateContract.COLUMN_HEART_RATE)));
        }
        assertEquals(1, count(SessionContract.CONTENT_URI));

        // The collection URI gets a dir type and a URI with an id gets an item type. No heart rate
        // with id 3 is inserted here, so the type comes from the URI's form alone.
        assertEquals("vnd.android.cursor.dir/com.woxthebox.zephyr.session", mResolver.getType(SessionContract.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/com.woxthebox.zephyr.heart_rate",
                mResolver.getType(ContentUris.withAppendedId(HeartRateContract.CONTENT_URI, 3)));
    }

    @Test
    public void unknownUrisAreRefused() {
        // This URI uses the provider's authority but a path it does not serve.
        Uri unknown = Uri.parse("content://com.woxthebox.zephyr/unknown");
        assertThrows(UnsupportedOperationException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.insert(unknown, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.getType(unknown));
        // Only a single session can be deleted.
        assertThrows(UnsupportedOperationException.class, () -> mResolver.delete(SessionContract.CONTENT_URI, null, null));
        // Updating is refused on the heart-rate collection URI as well.
        assertThrows(UnsupportedOperationException.class, () -> mResolver.update(HeartRateContract.CONTENT_URI, new ContentValues(), null, null));
    }

    @Test
    public void backsUpCompletedSessionsAsJsonAndAppendsOnlyNewOnes() throws Exception {
        // One session with state 1 and two heart rates, plus one with state 0. Only the first
        // appears in the backup, so the test expects state-0 sessions to be left out.
        long session = insertSession(1, 2000);
        insertHeartRate(session, 1000, 70);
        insertHeartRate(session, 2000, 90);
        insertSession(0, 3000);
        String json = ProviderUtils.getDatabaseAsJson(RuntimeEnvironment.getApplication());
        // The backup is a JSON object whose "session" array nests each session's own "heart_rate"
        // array.
        JSONArray sessions = new JSONObject(json).getJSONArray("session");
        assertEquals(1, sessions.length());
        assertEquals(2, sessions.getJSONObject(0).getJSONArray("heart_rate").length());

        // The original is deleted so that restoring the backup has something to add. The return
        // value 1 is the number of sessions appended.
        mResolver.delete(ContentUris.withAppendedId(SessionContract.CONTENT_URI, session), null, null);
        assertEquals(1, ProviderUtils.appendJsonToDatabase(RuntimeEnvironment.getApplication(), json));
        // The restored session gets a new id, so it is found by its end time of 2000. The state-0
        // session ends at 3000 and does not match.
        try (Cursor cursor = mResolver.query(SessionContract.CONTENT_URI, null, "end_time=2000", null, null)) {
            cursor.moveToFirst();
            long restored = cursor.getLong(cursor.getColumnIndex(SessionContract._ID));
            assertEquals(2, heartRateCount(restored));
        }
        // Appending the same JSON again adds 0 sessions, because sessions already present are
        // skipped. The total stays at 2: the restored one and the state-0 one.
        assertEquals(0, ProviderUtils.appendJsonToDatabase(RuntimeEnvironment.getApplication(), json));
        assertEquals(2, count(SessionContract.CONTENT_URI));

        // An empty array gives -1 and truncated JSON gives -2. These keep "nothing to import"
        // apart from "unparseable".
        assertEquals(-1, ProviderUtils.appendJsonToDatabase(RuntimeEnvironment.getApplication(), "{\"session\":[]}"));
        assertEquals(-2, ProviderUtils.appendJsonToDatabase(RuntimeEnvironment.getApplication(), "{\"session\":"));
    }

    /**
     * Start time is endTime minus 1000 with a duration of 1000; for example, endTime 2000 gives
     * start 1000. The id is parsed from the last path segment of the URI that insert returns.
     */
    private long insertSession(int state, long endTime) {
        ContentValues values = new ContentValues();
        values.put(SessionContract.COLUMN_STATE, state);
        values.put(SessionContract.COLUMN_START_TIME, endTime - 1000);
        values.put(SessionContract.COLUMN_END_TIME, endTime);
        values.put(SessionContract.COLUMN_DURATION, 1000);
        values.put(SessionContract.COLUMN_AVERAGE_HEART_RATE, 80);
        values.put(SessionContract.COLUMN_MAX_HEART_RATE, 90);
        values.put(SessionContract.COLUMN_HEART_BEATS, 2);
        return ContentUris.parseId(mResolver.insert(SessionContract.CONTENT_URI, values));
    }

    private void insertHeartRate(long session, long time, int rate) {
        mResolver.insert(HeartRateContract.CONTENT_URI, heartRate(session, time, rate));
    }

    /**
     * Builds values only, without inserting. It is shared by insertHeartRate and the bulkInsert
     * array.
     */
    private static ContentValues heartRate(long session, long time, int rate) {
        ContentValues values = new ContentValues();
        values.put(HeartRateContract.COLUMN_SESSION_ID, session);
        values.put(HeartRateContract.COLUMN_TIME, time);
        values.put(HeartRateContract.COLUMN_HEART_RATE, rate);
        return values;
    }

    /**
     * The session id is bound to the ? placeholder as a string argument rather than joined into
     * the selection text.
     */
    private int heartRateCount(long session) {
        try (Cursor cursor = mResolver.query(HeartRateContract.CONTENT_URI, null, HeartRateContract.COLUMN_SESSION_ID + "=?",
                new String[]{String.valueOf(session)}, null)) {
            return cursor.getCount();
        }
    }

    /**
     * A query with no selection returns every row at the URI, so the cursor's count is the table
     * size.
     */
    private int count(Uri uri) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
