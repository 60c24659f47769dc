/*
 * Exports completed sessions with their heart rates to a JSON string, and imports such a string
 * back through the provider. Export walks the session cursor and, for each session, the
 * time-ordered heart rate cursor from HeartRate. Import skips sessions already present and queues
 * each new session insert, followed by its heart rate inserts, in one batch. Each heart rate takes
 * its session id by back reference to the session's position in that list, and Provider.applyBatch
 * applies the whole batch as one transaction.
 */
package com.woxthebox.zephyr.provider;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderUtils {
    /**
     * Exports only complete sessions, each with its heart rates ordered by time under
     * "heart_rate". The top-level "session" array is what appendJsonToDatabase reads back. If the
     * session query returns null, the result is "{}".
     */
    public static String getDatabaseAsJson(final Context context) throws JSONException {
        JSONObject database = new JSONObject();
        Cursor sessionCursor = context.getContentResolver().query(SessionContract.CONTENT_URI,
                null, SessionContract.COLUMN_STATE + "=" + Session.STATE_COMPLETE, null, null);
        if (sessionCursor != null) {
            try {
                // Rewinding to -1 makes the first moveToNext land on row 0.
                sessionCursor.moveToPosition(-1);
                JSONArray sessions = new JSONArray();
                while (sessionCursor.moveToNext()) {
                    // Add one session to json
                    JSONObject session = new JSONObject();
                    session.put(SessionContract.COLUMN_STATE, sessionCursor.getInt(sessionCursor.getColumnIndex(SessionContract.COLUMN_STATE)));
                    session.put(SessionContract.COLUMN_START_TIME, sessionCursor.getLong(sessionCursor.getColumnIndex(SessionContract.COLUMN_START_TIME)));
                    session.put(SessionContract.COLUMN_END_TIME, sessionCursor.getLong(sessionCursor.getColumnIndex(SessionContract.COLUMN_END_TIME)));
                    session.put(SessionContract.COLUMN_DURATION, sessionCursor.getLong(sessionCursor.getColumnIndex(SessionContract.COLUMN_DURATION)));
                    session.put(SessionContract.COLUMN_AVERAGE_HEART_RATE, sessionCursor.getInt(sessionCursor.getColumnIndex(SessionContract.COLUMN_AVERAGE_HEART_RATE)));
                    session.put(SessionContract.COLUMN_MAX_HEART_RATE, sessionCursor.getInt(sessionCursor.getColumnIndex(SessionContract.COLUMN_MAX_HEART_RATE)));
                    session.put(SessionContract.COLUMN_HEART_BEATS, sessionCursor.getInt(sessionCursor.getColumnIndex(SessionContract.COLUMN_HEART_BEATS)));

                    // Add the session's heart rates to json; sessions without a heart rate cursor are skipped
                    Cursor heartRateCursor = HeartRate.getHeartRatesForSession(context, sessionCursor.getInt(sessionCursor.getColumnIndex(SessionContract._ID)));
                    if (heartRateCursor != null) {
                        JSONArray heartRates;
                        try {
                            heartRates = new JSONArray();
                            heartRateCursor.moveToPosition(-1);
                            while (heartRateCursor.moveToNext()) {
                                // Add one heart rate to json
                                JSONObject heartRate = new JSONObject();
                                // Column indices come from HeartRate's fixed projection rather
                                // than getColumnIndex, since that query always selects these three
                                // columns in this order.
                                heartRate.put(HeartRateContract.COLUMN_SESSION_ID, heartRateCursor.getLong(HeartRate.PROJECTION_INDEX_SESSION_ID));
                                heartRate.put(HeartRateContract.COLUMN_TIME, heartRateCursor.getLong(HeartRate.PROJECTION_INDEX_TIME));
                                heartRate.put(HeartRateContract.COLUMN_HEART_RATE, heartRateCursor.getInt(HeartRate.PROJECTION_INDEX_HEART_RATE));
                                heartRates.put(heartRate);
                            }
                        } finally {
                            heartRateCursor.close();
                        }
                        session.put("heart_rate", heartRates);
                        sessions.put(session);
                    }
                }
                database.put("session", sessions);
            } finally {
                sessionCursor.close();
            }
        }
        return database.toString();
    }

    /**
     * @return Number of sessions saved, -1 if the json contains no sessions,
     *         -2 if there was an error parsing/saving
     */
    public static int appendJsonToDatabase(final Context context, final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "session" key throws JSONException, so input without it returns -2, not
            // -1.
            JSONArray sessions = jsonObject.getJSONArray("session");
            int numberOfSessions = sessions.length();
            if (numberOfSessions == 0) {
                return -1;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int numberOfSessionsSaved = 0;
            // Index in ops of the current session's insert; it is needed because back references
            // point at positions in the batch, not at row ids.
            int currentSessionStartPos = 0;
            for (int i = 0; i < numberOfSessions; i++) {
                JSONObject sessionJson = sessions.getJSONObject(i);
                Session session = Session.createFromJson(sessionJson);
                // Sessions already in the provider are skipped together with their heart rates and
                // do not advance currentSessionStartPos, since they add no operations.
                if (!session.alreadyExistsInProvider(context)) {
                    numberOfSessionsSaved++;
                    ops.add(session.getSaveOperation());
                    // Each new session must carry a heart_rate array; a missing key throws, and
                    // the whole import returns -2 before anything is applied.
                    JSONArray heartRates = sessionJson.getJSONArray("heart_rate");
                    int numberOfHeartRates = heartRates.length();
                    for (int y = 0; y < numberOfHeartRates; y++) {
                        HeartRate hr = HeartRate.createFromJson(heartRates.getJSONObject(y));
                        ops.add(hr.getSaveOperation(currentSessionStartPos));
                    }
                    // Moves past this session and its heart rates: a first session with 3 samples
                    // uses ops 0 to 3, so the next session insert sits at index 4.
                    currentSessionStartPos += numberOfHeartRates + 1;
                }
            }
            // If every session was skipped, ops is empty and the batch does nothing, so 0 is
            // returned.
            context.getContentResolver().applyBatch(ProviderContract.CONTENT_AUTHORITY, ops);
            return numberOfSessionsSaved;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        return -2;
    }
}
