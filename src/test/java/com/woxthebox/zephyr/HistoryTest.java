/*
 * Checks the history screens against three sessions stored through the content provider before
 * launch. setUp opens History from the drawer and waits until the list holds five rows: two month
 * headers and three sessions. The tests then open a session, select and delete sessions, send them
 * as CSV files, and use the detail graph. They read results from the provider, the list's adapter
 * and private view fields taken by reflection. The default time zone is fixed to UTC, so month
 * headers, file names and clock times come out as asserted.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.woxthebox.zephyr.graph.GraphDataItem;
import com.woxthebox.zephyr.graph.GraphView;
import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;
import com.woxthebox.zephyr.ui.HistoryDetailViewFragment;
import com.woxthebox.zephyr.ui.HistoryListAdapter;
import com.woxthebox.zephyr.ui.HistoryListFragment;
import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyr.view.StickySectionsContainer;
import com.woxthebox.zephyrsensor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * 2026-11-10, 2026-11-20 and 2026-12-05, each at 10:00 UTC.
     */
    private static final long NOVEMBER_10 = 1794304800000L;
    private static final long NOVEMBER_20 = 1795168800000L;
    private static final long DECEMBER_5 = 1796464800000L;

    private final Context mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private MainActivity mMain;
    /**
     * Provider ids of the three stored sessions as returned by storeSession; adapter item ids are
     * compared against them.
     */
    private long mNovember10;
    private long mNovember20;
    private long mDecember5;

    @Before
    public void setUp() {
        // The zone is set before anything is stored or shown, so every date is formatted in UTC
        // whatever the machine's zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The sessions are stored before the app starts, so the history list's first query already
        // finds them.
        mNovember10 = storeSession(NOVEMBER_10, 70, 80, 90);
        mNovember20 = storeSession(NOVEMBER_20, 100, 110);
        mDecember5 = storeSession(DECEMBER_5, 60, 64, 68, 72);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MainActivity.PREF_FIRST_START, false).commit();
        mHost = new AppHost();
        mMain = (MainActivity) mHost.launch();
        mMain.findViewById(R.id.history_item).performClick();
        mHost.settleDrawer();
        // Five rows are two headers plus three sessions. More than three children means at least
        // the first four rows are laid out, which the tests read with getChildAt.
        mHost.waitFor(() -> list().getAdapter().getCount() == 5 && list().getChildCount() > 3);
    }

    @After
    public void tearDown() {
        // close stops the service's thread so the next test starts without it.
        mHost.close();
    }

    @Test
    public void listsSessionsNewestFirstUnderMonthHeadersAndOpensOne() {
        // Rows alternate header and sessions, newest first. Position 0 is the newest month's
        // header and 1 its only session. Position 2 is the older month's header, and 3 and 4 are
        // its two sessions.
        HistoryListAdapter adapter = (HistoryListAdapter) list().getAdapter();
        assertEquals("December 2026", text(list().getChildAt(0), R.id.section_text));
        assertEquals("1 session", text(list().getChildAt(0), R.id.section_text_items));
        assertEquals(mDecember5, adapter.getItemId(1));
        assertEquals("November 2026", text(list().getChildAt(2), R.id.section_text));
        assertEquals("2 sessions", text(list().getChildAt(2), R.id.section_text_items));
        // The fourth session row lies below the screen.
        assertEquals(mNovember20, adapter.getItemId(3));
        assertEquals(mNovember10, adapter.getItemId(4));
        // The shown average is the stored COLUMN_AVERAGE_HEART_RATE: (60 + 64 + 68 + 72) / 4 = 66.
        assertEquals("66", text(list().getChildAt(1), R.id.list_item_average_heart_rate));

        StickySectionsContainer container = mMain.findViewById(R.id.sticky_headers_container);
        // The sticky header is taken as the container's last child. With the list scrolled to its
        // top, it shows the first section.
        View stickyHeader = container.getChildAt(container.getChildCount() - 1);
        assertEquals(View.VISIBLE, stickyHeader.getVisibility());
        assertEquals("December 2026", text(stickyHeader, R.id.section_text));

        // Position 3 is the session with readings 100 and 110. It lasts 1000 ms, so its duration
        // reads 00:01, its average is 105 and its maximum 110.
        openSession(3);
        HistoryDetailViewFragment detail = (HistoryDetailViewFragment) AppStartTest.visibleFragment(mMain);
        View view = detail.getView();
        assertEquals("Duration: 00:01", text(view, R.id.duration));
        assertEquals("Average heart rate: 105", text(view, R.id.average_heart_rate));
        assertEquals("Max heart rate: 110", text(view, R.id.max_heart_rate));
        assertTrue(text(view, R.id.date).startsWith("11/20/2026"));
        // The graph's points arrive later than the text fields, so the test waits for both
        // readings.
        mHost.waitFor(() -> graphItems(view).size() == 2);

        // Back pops the detail screen.
        mMain.onBackPressed();
        // idle lets the main looper finish the pop before the container is read.
        mHost.idle();
        assertTrue(AppStartTest.visibleFragment(mMain) instanceof HistoryListFragment);
    }

    @Test
    public void selectedSessionsAreDeletedWithTheirHeartRates() {
        ListView list = list();
        // The listener is called directly with row 1's view and id, which starts the selection
        // action mode with that session checked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, mDecember5);
        mHost.idle();
        TextView title = mMain.findViewById(R.id.spinner_title);
        assertEquals("1 selected", title.getText().toString());

        // The title's popup selects every session, never a header.
        title.performClick();
        // The popup offers two entries. Clicking the first moves the count from one to three.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals(2, popup.getListView().getAdapter().getCount());
        popup.performItemClick(0);
        assertEquals("3 selected", title.getText().toString());
        assertFalse(list.isItemChecked(0));

        // Delete from the action mode's menu shows the confirm dialog once idle has run, and its
        // positive button starts the deletion.
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        mHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // Both tables must empty, because deleting a session also removes the heart-rate rows that
        // point to it.
        mHost.waitFor(() -> count(SessionContract.CONTENT_URI) == 0 && count(HeartRateContract.CONTENT_URI) == 0);

        // The menu, prepared for the empty list, offers delete again once a session is listed.
        mHost.waitFor(() -> !deleteItem().isVisible());
        // A session written straight to the provider must reach the list without any user action,
        // giving one header and one row.
        storeSession(DECEMBER_5, 60, 70);
        mHost.waitFor(() -> list().getAdapter().getCount() == 2);
        mHost.idle();
        // After idle the toolbar menu has been prepared again for the non-empty list.
        assertTrue(deleteItem().isVisible());
    }

    @Test
    public void sessionsAreSentAsCsvFiles() throws Exception {
        // Mounted external storage lets the app write the files into its folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView list = list();
        // The long click on row 1 starts selection, and the plain click on row 3 then adds the
        // middle session to it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, mDecember5);
        list.performItemClick(list.getChildAt(3), 3, mNovember20);
        actionMode().getMenu().performIdentifierAction(R.id.menu_send_as_csv, 0);
        // The user leaves the app while the files are written.
        mHost.activity.pause().saveInstanceState(new Bundle()).stop();
        // The chooser is started only after both files are written, so waiting for it also waits
        // for the files.
        mHost.waitFor(() -> shadowOf(mMain).peekNextStartedActivityForResult() != null);

        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        // The send intent is wrapped in a chooser. Its EXTRA_INTENT is a SEND_MULTIPLE with one
        // stream per selected session, two here.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        File folder = new File(Environment.getExternalStorageDirectory(), "ZephyrHxMHeartMonitor");
        // The file name comes from the session's start time in UTC. Each line holds elapsed time
        // and heart rate for one stored reading: 100 at second 0 and 110 at second 1.
        List<String> lines = Files.readAllLines(new File(folder, "2026-11-20_10-00-00.csv").toPath());
        assertEquals(List.of("Time,Heart rate", "00:00,100", "00:01,110"), lines);
        assertTrue(new File(folder, "2026-12-05_10-00-00.csv").exists());
    }

    @Test
    public void theDetailScreenDeletesItsSessionAndSwitchesToRealTime() {
        // Row 1 is the newest session, with four readings starting at DECEMBER_5.
        openSession(1);
        View view = AppStartTest.visibleFragment(mMain).getView();
        mHost.waitFor(() -> graphItems(view).size() == 4);
        // By default x values are offsets from the session start, so the first point sits at 0.
        assertEquals(0, graphItems(view).get(0).mValueX, 0);

        Toolbar toolbar = mMain.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_use_real_time, 0);
        assertTrue(Preferences.getInstance().isHistoryDetailUseRealTime());
        // With real time on, the first point's x is the reading's stored time, DECEMBER_5 itself.
        mHost.waitFor(() -> graphItems(view).get(0).mValueX == DECEMBER_5);
        // A tapped point then shows its clock time.
        GraphDataItem second = graphItems(view).get(1);
        // The second point was stored one second after a 10:00:00 start, so a tap on its screen
        // position shows 10:00:01 in real time.
        touch(view.findViewById(R.id.graph_view), SystemClock.uptimeMillis(), second.mScreenPosX, second.mScreenPosY);
        mHost.waitFor(() -> text(view, R.id.graph_toast_time).equals("10:00:01"));

        toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        mHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title shows that this is the single-session confirmation, not the one for a
        // selection.
        assertEquals(mApp.getString(R.string.dialog_delete_history_item_title), text(dialog.findViewById(R.id.dialog_title_panel), R.id.dialog_title));
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // Deleting returns to the list. The two remaining sessions share a month, so the list
        // holds one header plus two rows, three in all.
        mHost.waitFor(() -> AppStartTest.visibleFragment(mMain) instanceof HistoryListFragment
                && count(SessionContract.CONTENT_URI) == 2 && list().getAdapter().getCount() == 3);
        // The deleted session's heart rates must be gone too; the query filters on its id.
        try (Cursor heartRates = mApp.getContentResolver().query(HeartRateContract.CONTENT_URI, null,
                HeartRateContract.COLUMN_SESSION_ID + "=?", new String[]{String.valueOf(mDecember5)}, null)) {
            assertEquals(0, heartRates.getCount());
        }
    }

    @Test
    public void theSessionGraphShowsATappedPointAndZoomsOnDoubleTap() {
        openSession(1);
        View view = AppStartTest.visibleFragment(mMain).getView();
        mHost.waitFor(() -> graphItems(view).size() == 4);
        GraphView graph = view.findViewById(R.id.graph_view);
        GraphDataItem second = graphItems(view).get(1);

        long time = SystemClock.uptimeMillis();
        // A single tap on the second point shows its value 64 and its elapsed time 00:01.
        touch(graph, time, second.mScreenPosX, second.mScreenPosY);
        // The toast fades in and out; its texts stay.
        mHost.waitFor(() -> text(view, R.id.graph_toast_heart_rate).equals("64"));
        assertEquals("00:01", text(view, R.id.graph_toast_time));

        // mViewPort is private. Its width is the visible x range, read by reflection before and
        // after the zoom.
        Object viewPort = ReflectionHelpers.getField(graph, "mViewPort");
        double width = ReflectionHelpers.callInstanceMethod(viewPort, "getWidth");
        time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart on the same spot make a double tap, which halves the visible
        // width; the tolerance is 1.
        touch(graph, time, 10, 10);
        touch(graph, time + 100, 10, 10);
        mHost.idle();
        assertEquals(width / 2, (double) ReflectionHelpers.callInstanceMethod(viewPort, "getWidth"), 1);
    }

    private static void touch(View view, long downTime, float x, float y) {
        // Down and up share the down time and come 20 ms apart, short enough to count as a tap
        // rather than a press.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Stores a finished session and its readings one second apart, and returns the session's
     * provider id.
     */
    private long storeSession(long startTime, int... heartRates) {
        int sum = 0;
        int max = 0;
        for (int heartRate : heartRates) {
            sum += heartRate;
            max = Math.max(max, heartRate);
        }
        // n readings span n - 1 seconds; for example, 100 and 110 give a duration of 1000 ms.
        // Every call here passes at least two readings.
        long duration = (heartRates.length - 1) * 1000L;
        ContentValues session = new ContentValues();
        // This is the same state value that LiveScreenTest finds in a session completed by the
        // app.
        session.put(SessionContract.COLUMN_STATE, 1);
        session.put(SessionContract.COLUMN_START_TIME, startTime);
        session.put(SessionContract.COLUMN_END_TIME, startTime + duration);
        session.put(SessionContract.COLUMN_DURATION, duration);
        // Integer division: 70, 80 and 90 give 80, and 60, 64, 68 and 72 give 66.
        session.put(SessionContract.COLUMN_AVERAGE_HEART_RATE, sum / heartRates.length);
        session.put(SessionContract.COLUMN_MAX_HEART_RATE, max);
        session.put(SessionContract.COLUMN_HEART_BEATS, heartRates.length);
        // parseId takes the new row's id from the end of the URI that insert returns.
        long id = ContentUris.parseId(mApp.getContentResolver().insert(SessionContract.CONTENT_URI, session));
        for (int i = 0; i < heartRates.length; i++) {
            ContentValues heartRate = new ContentValues();
            heartRate.put(HeartRateContract.COLUMN_SESSION_ID, id);
            // Reading i is stored i seconds after the start, which gives the 00:00 and 00:01
            // elapsed times that the CSV and toast checks expect.
            heartRate.put(HeartRateContract.COLUMN_TIME, startTime + i * 1000L);
            heartRate.put(HeartRateContract.COLUMN_HEART_RATE, heartRates[i]);
            mApp.getContentResolver().insert(HeartRateContract.CONTENT_URI, heartRate);
        }
        return id;
    }

    private void openSession(int position) {
        // The click passes the row's view and its adapter id, as a touch on the row would.
        list().performItemClick(list().getChildAt(position), position, list().getAdapter().getItemId(position));
        mHost.idle();
    }

    private ListView list() {
        return mMain.findViewById(android.R.id.list);
    }

    private MenuItem deleteItem() {
        return ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_delete_heart_rates);
    }

    private ActionMode actionMode() {
        // mActionMode is a private field of the visible list fragment, set while selection mode is
        // on.
        return ReflectionHelpers.getField(AppStartTest.visibleFragment(mMain), "mActionMode");
    }

    private static List<GraphDataItem> graphItems(View detailView) {
        // mDataItems is the graph view's private list of plotted points.
        return ReflectionHelpers.getField(detailView.findViewById(R.id.graph_view), "mDataItems");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int count(Uri uri) {
        // Counts every row of the table. Tests poll it in waitFor because changes made by the app
        // show up only after its own work has run.
        try (Cursor cursor = mApp.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
