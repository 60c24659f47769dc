/*
 * Shows the details of one recorded session and graphs its heart rates. The header lines are built
 * from ready-formatted strings that newInstance puts into the arguments. The heart-rate samples
 * are loaded from the provider on a background AsyncTask and handed to the graph. The host
 * activity must implement ControllerInterface, which is asked whether the navigation drawer is
 * visible and told to enable up navigation. The menu can delete the session through a confirm
 * dialog, export it as CSV and launch the resulting intent, or toggle the real-time preference and
 * reload the graph.
 */
package com.woxthebox.zephyr.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.woxthebox.zephyr.ControllerInterface;
import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.Preferences;
import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.graph.GraphView;
import com.woxthebox.zephyr.provider.HeartRate;
import com.woxthebox.zephyr.provider.Session;
import com.woxthebox.zephyr.ui.dialog.DeleteHistoryItemConfirmDialog;
import com.woxthebox.zephyr.ui.dialog.ExportToCSVDialogFragment;
import com.woxthebox.zephyrsensor.R;

public class HistoryDetailViewFragment extends Fragment implements DeleteHistoryItemConfirmDialog.Callback,
        ExportToCSVDialogFragment.Callback {
    private static final String ARG_SESSION_ID = "sessionId";
    private static final String ARG_DATE = "arg_date";
    private static final String ARG_TIME = "arg_time";
    private static final String ARG_DURATION = "arg_duration";
    private static final String ARG_AVERAGE_HEART_RATE = "arg_average_heart_rate";
    private static final String ARG_MAX_HEART_RATE = "arg_max_heart_rate";

    private GraphView mGraphView;
    private long mSessionId;
    /**
     * Session start time as a long taken from ARG_DATE; onCreateView formats it into the date
     * line.
     */
    private long mStartDateTime;
    private ControllerInterface mCallback;

    /**
     * Only the session id and date are passed as longs. Time, duration and both heart rates arrive
     * as already formatted strings and are shown as given.
     */
    public static HistoryDetailViewFragment newInstance(long sessionId, long date, String time,
                                                        String duration, String averageHeartRate, String maxHeartRate) {
        HistoryDetailViewFragment fragment = new HistoryDetailViewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SESSION_ID, sessionId);
        args.putLong(ARG_DATE, date);
        args.putString(ARG_TIME, time);
        args.putString(ARG_DURATION, duration);
        args.putString(ARG_AVERAGE_HEART_RATE, averageHeartRate);
        args.putString(ARG_MAX_HEART_RATE, maxHeartRate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without ControllerInterface fails here at attach time, and the rethrown message
        // names the activity.
        try {
            mCallback = (ControllerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the menu callbacks check for null before using it.
        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
        mSessionId = getArguments().getLong(ARG_SESSION_ID);
        mStartDateTime = getArguments().getLong(ARG_DATE);

        // Sent only on a fresh creation, so a recreation such as after rotation does not count the
        // screen view again.
        if (savedInstanceState == null) {
            GoogleAnalyticsHelper.getInstance().sendScreenView(GoogleAnalyticsHelper.SCREEN_HISTORY_DETAIL_SCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_detail_view, container, false);

        Bundle args = getArguments();
        String date = Utils.dateWithNumbers(getActivity(), mStartDateTime);
        TextView textView = (TextView) rootView.findViewById(R.id.date);
        textView.setText(getString(R.string.history_detail_date_time, date, args.getString(ARG_TIME)));
        textView = (TextView) rootView.findViewById(R.id.duration);
        textView.setText(getString(R.string.history_detail_duration, args.getString(ARG_DURATION)));
        textView = (TextView) rootView.findViewById(R.id.average_heart_rate);
        textView.setText(getString(R.string.history_detail_average_heart_rate, args.getString(ARG_AVERAGE_HEART_RATE)));
        textView = (TextView) rootView.findViewById(R.id.max_heart_rate);
        textView.setText(getString(R.string.history_detail_max_heart_rate, args.getString(ARG_MAX_HEART_RATE)));

        mGraphView = (GraphView) rootView.findViewById(R.id.graph_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        // Loading starts after the view exists, so mGraphView is already set when the task
        // delivers its cursor.
        new LoadHeartRatesForSession(getActivity(), mSessionId).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added only while the drawer is hidden. With the drawer open, the delete,
        // export and real-time actions are absent.
        if (mCallback != null && !mCallback.isNavigationDrawerVisible()) {
            inflater.inflate(R.menu.history_detail_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mCallback != null) {
            mCallback.setActionbarUpEnabled(true);
        }

        // findItem returns null when the menu was not inflated because the drawer was visible.
        MenuItem menuItem = menu.findItem(R.id.menu_use_real_time);
        if (menuItem != null) {
            menuItem.setChecked(Preferences.getInstance().isHistoryDetailUseRealTime());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
            case R.id.menu_delete:
                // This fragment is the dialog's callback, so a confirmation comes back through
                // onDeleteHistoryItemConfirmOk.
                DeleteHistoryItemConfirmDialog.newInstance(HistoryDetailViewFragment.this, mSessionId)
                        .show(getFragmentManager(), "dialog");
                return true;
            case R.id.menu_send_as_csv:
                // The export takes an id array, here holding only this session, and reports back
                // through onExportFinished.
                ExportToCSVDialogFragment.newInstance(HistoryDetailViewFragment.this, new long[]{mSessionId})
                        .show(getFragmentManager(), null);
                return true;
            case R.id.menu_use_real_time:
                // Flips the stored preference, then reloads this session's heart rates so the
                // graph is rebuilt from a fresh cursor.
                Preferences.getInstance().setHistoryDetailUseRealTime(!Preferences.getInstance().isHistoryDetailUseRealTime());
                new LoadHeartRatesForSession(getActivity(), mSessionId).execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDeleteHistoryItemConfirmOk(long id) {
        // The delete runs asynchronously, and the fragment pops itself at once without waiting for
        // it.
        Session.deleteSessionByIdAsync(getActivity(), mSessionId);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onExportFinished(Intent intent) {
        // The export can finish after the fragment has detached; the intent is dropped then,
        // because startActivity needs an attached fragment.
        if (getActivity() != null) {
            startActivity(intent);
        }
    }

    /**
     * An inner class, so onPostExecute can reach the fragment's mGraphView and isAdded. It keeps
     * the context and session id given at construction.
     */
    private class LoadHeartRatesForSession extends AsyncTask<Void, Void, Cursor> {
        private Context mContext;
        private long mSessionId;

        public LoadHeartRatesForSession(Context context, long sessionId) {
            mContext = context;
            mSessionId = sessionId;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute receives the cursor and is responsible for
            // closing it.
            return HeartRate.getHeartRatesForSession(mContext, mSessionId);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // The task can finish after the fragment was removed, when mGraphView belongs to a
            // discarded view. The cursor is closed in both cases, since setDataFromCursor copies
            // what it needs.
            if (HistoryDetailViewFragment.this.isAdded()) {
                mGraphView.setDataFromCursor(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
