/*
 * Defines the shared names for the provider: its authority, the content URIs and MIME types of the
 * session and heart rate tables, and their column names. ProviderDBHelper builds the schema from
 * these columns, and HeartRate and ProviderUtils also use them as JSON keys.
 */
package com.woxthebox.zephyr.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {
    public static final String CONTENT_AUTHORITY = "com.woxthebox.zephyr";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static class SessionContract implements BaseColumns {
        public static final String PATH = "session";
        public static final String TABLE_NAME = "session";
        /**
         * Provider.getType returns this for the whole table, e.g.
         * vnd.android.cursor.dir/com.woxthebox.zephyr.session, and returns CONTENT_ITEM_TYPE for a
         * single row.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH;
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_END_TIME = "end_time";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_AVERAGE_HEART_RATE = "average_heart_rate";
        public static final String COLUMN_MAX_HEART_RATE = "max_heart_rate";
        public static final String COLUMN_HEART_BEATS = "heart_beats";
    }

    public static class HeartRateContract implements BaseColumns {
        public static final String PATH = "heart_rate";
        public static final String TABLE_NAME = "heart_rate";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH;
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        /**
         * Holds the _ID of the owning row in the session table; Provider.delete removes heart
         * rates by this column.
         */
        public static final String COLUMN_SESSION_ID = "session_id";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_HEART_RATE = "heart_rate";
    }
}
