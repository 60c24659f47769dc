/*
 * Shows the live heart rate, battery level and connection state of the sensor, plus a graph of
 * recent readings. The host activity is taken as a ControllerInterface in onAttach, and that
 * interface supplies the sensor connection. onActivityCreated registers the fragment as its
 * listener, and onDestroy removes it. Connection changes pass through setConnectionState, which
 * switches the action bar between the title and the interval spinner, sets or clears the
 * keep-screen-on flag, and invalidates the options menu. When tracking starts,
 * LoadHeartRatesForSession reads the readings already stored for the session into the graph in the
 * background. The connection state, heart rate, battery level and session id are saved and
 * restored across recreation.
 */
package com.woxthebox.zephyr.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.woxthebox.zephyr.ControllerInterface;
import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.Preferences;
import com.woxthebox.zephyr.graph.GraphView;
import com.woxthebox.zephyr.provider.HeartRate;
import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyr.service.SensorService.ConnectionState;
import com.woxthebox.zephyr.ui.dialog.InfoDialog;
import com.woxthebox.zephyr.ui.dialog.StartTrackingLowBatteryDialog;
import com.woxthebox.zephyr.view.ConnectionStateView;
import com.woxthebox.zephyrsensor.R;

/**
 * The fragment receives the sensor callbacks, and it is handed to ConnectionStateView in
 * setConnectionState so that the view's start and connect actions call back into startTracking and
 * connectSensor.
 */
public class LiveHeartRateFragment extends Fragment implements SensorService.SensorListener, ConnectionStateView.Callback
{
    /**
     * These keys are shared by the arguments bundle and the saved state. The connection state is
     * stored by enum name and read back with valueOf, so renaming an enum constant breaks
     * restoring older state.
     */
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_HEART_RATE = "heart_rate";
    private static final String KEY_BATTERY_LEVEL = "battery_level";
    private static final String KEY_LIVE_SESSION_ID = "live_session_id";

    /**
     * Marks that there is no valid battery reading. onBatteryLevelChanged maps readings of zero or
     * below to it, startTracking skips the low-battery dialog while it is set, and
     * updateBatteryText shows "-" for it.
     */
    private static final int NOT_INITIALIZED = -1;

    private TextView mHeartRateText;
    private View mHeartRateBackground;
    private TextView mBatteryLevelTextView;
    private TextView mReconnectingText;
    private Spinner mActionbarSpinner;
    private SpinnerAdapter mSpinnerAdapter;
    private ConnectionState mConnectionState;
    private ConnectionStateView mConnectionStateView;

    private ControllerInterface mCallback;
    private GraphView mGraphView;
    private Drawable mHeartGreen;
    private Drawable mHeartYellow;
    private Drawable mHeartOrange;
    private Drawable mHeartRed;
    private Drawable mHeartGrey;
    /**
     * These are heart-rate thresholds read once in onCreate, each defaulting to 0. With all three
     * at 0, every positive rate maps to the red heart.
     */
    private int mGreenToYellow;
    private int mYellowToOrange;
    private int mOrangeToRed;
    private boolean mKeepScreenOnIfTracking;
    /**
     * Holds the last reading received, even while the fragment is not added, so that the saved
     * state keeps it.
     */
    private int mHeartRate;
    private int mBatteryLevel = NOT_INITIALIZED;

    /**
     * A value of -1 means there is no session to load. The id comes from the sensor connection on
     * TRACKING, is cleared on CONNECTED, and is saved so that onActivityCreated can reload the
     * graph after recreation.
     */
    private long mLiveSessionId = -1;

    /**
     * The initial state travels in the arguments and is used by onCreateView only when there is no
     * saved state.
     */
    public static LiveHeartRateFragment newInstance(ConnectionState connectionState)
    {
        LiveHeartRateFragment liveHeartRateFragment = new LiveHeartRateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CONNECTION_STATE, connectionState.name());
        liveHeartRateFragment.setArguments(bundle);
        return liveHeartRateFragment;
    }

    /**
     * Every later sensor call goes through mCallback, so a host that does not implement
     * ControllerInterface fails here, with its own name in the message, rather than later.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (ControllerInterface) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }

    /**
     * onDestroy runs before onDetach, so onDestroy can still use mCallback to unregister the
     * listener.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Builds the action bar spinner once per fragment instance rather than per view, because the
     * spinner must outlive view recreation. The colour thresholds and the screen-on setting are
     * read only here, so a changed setting takes effect only in a new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final CharSequence[] actionStrings = getActivity().getResources().getTextArray(
                R.array.action_list);
        mSpinnerAdapter = new DropDownAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, actionStrings);

        // The spinner is inflated without a parent because onActivityCreated installs it as the
        // action bar's custom view.
        mActionbarSpinner = (Spinner) LayoutInflater.from(getActivity()).inflate(
                R.layout.actionbar_spinner, null, false);
        mActionbarSpinner.setAdapter(mSpinnerAdapter);
        mActionbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Each selection resizes the graph window and stores the position.
                // setConnectionState for TRACKING and onCreateView after recreation both reselect
                // the stored position.
                mGraphView.setLiveDataWidth(getSpinnerValue(position));
                Preferences.getInstance().setLiveIntervalSpinnerPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mGreenToYellow = prefs.getInt(getString(R.string.settings_key_green_to_yellow), 0);
        mYellowToOrange = prefs.getInt(getString(R.string.settings_key_yellow_to_orange), 0);
        mOrangeToRed = prefs.getInt(getString(R.string.settings_key_orange_to_red), 0);
        mKeepScreenOnIfTracking = prefs.getBoolean(
                getString(R.string.settings_key_override_display_time_out), false);

        // A saved state is present only when the fragment is recreated, so the analytics view is
        // sent once per real visit.
        if (savedInstanceState == null)
        {
            GoogleAnalyticsHelper.getInstance().sendLiveHeartRateView();
        }

        mHeartRed = getResources().getDrawable(R.drawable.live_heartrate_red);
        mHeartOrange = getResources().getDrawable(R.drawable.live_heartrate_orange);
        mHeartYellow = getResources().getDrawable(R.drawable.live_heartrate_yellow);
        mHeartGreen = getResources().getDrawable(R.drawable.live_heartrate_green);
        mHeartGrey = getResources().getDrawable(R.drawable.live_heartrate_grey);
    }

    /**
     * Finds the views that setConnectionState and the update methods write to, then applies either
     * the saved state or the initial state from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.live_heart_rate, container, false);

        mHeartRateText = (TextView) root.findViewById(R.id.heart_rate_text);
        mReconnectingText = (TextView) root.findViewById(R.id.reconnecting_text);
        mHeartRateBackground = root.findViewById(R.id.heart_rate_background);
        mConnectionStateView = (ConnectionStateView) root.findViewById(R.id.status_layout);
        mGraphView = (GraphView) root.findViewById(R.id.graph_view);
        mGraphView.setTouchEnabled(false);
        mGraphView.setIsLiveGraph(true);

        // Some layouts have no battery view; in that case onCreateOptionsMenu may supply the menu
        // item's action view as the target instead.
        View batteryLevelTextView = root.findViewById(R.id.battery_level);
        if (batteryLevelTextView != null)
        {
            mBatteryLevelTextView = (TextView) batteryLevelTextView;
        }

        if (savedInstanceState != null)
        {
            String state = savedInstanceState.getString(KEY_CONNECTION_STATE);
            // This call must come after the findViewById calls above, since it writes to those
            // views. The rate and battery are then restored and redrawn to match the restored
            // state.
            setConnectionState(ConnectionState.valueOf(state));
            mActionbarSpinner.setSelection(Preferences.getInstance().getLiveIntervalSpinnerPosition());
            mHeartRate = savedInstanceState.getInt(KEY_HEART_RATE);
            mBatteryLevel = savedInstanceState.getInt(KEY_BATTERY_LEVEL);
            // This overwrites any session id that setConnectionState fetched for TRACKING with the
            // saved one, and onActivityCreated then loads the graph for it.
            mLiveSessionId = savedInstanceState.getLong(KEY_LIVE_SESSION_ID);
            updateBatteryText(mBatteryLevel);
            updateHeartRateText(mHeartRate);
        }
        else if (getArguments() != null)
        {
            String state = getArguments().getString(KEY_CONNECTION_STATE);
            setConnectionState(ConnectionState.valueOf(state));
        }

        return root;
    }

    /**
     * Runs once the activity exists, so the action bar can receive the spinner and the sensor
     * connection can receive this listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setCustomView(mActionbarSpinner);
        actionbar.setTitle(R.string.title_live_heart);

        mCallback.getSensorConnection().setSensorListener(this);

        // Readings that arrived while the fragment was being recreated are not lost, because the
        // graph is reloaded from stored data for the saved session.
        if (mLiveSessionId != -1)
        {
            new LoadHeartRatesForSession(getActivity(), mLiveSessionId).execute();
        }
    }

    @Override
    public void onDestroy()
    {
        // From here on, this fragment gets no more sensor callbacks, and mCallback is still set
        // because onDetach has not run yet.
        super.onDestroy();
        // Detach this listener
        mCallback.getSensorConnection().setSensorListener(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause cleared the display time-out override, so it is set again while tracking.
        if (mKeepScreenOnIfTracking && mConnectionState == ConnectionState.TRACKING)
        {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // If the display timeout has been override, we should remove it
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stores the same four values that onCreateView reads back. The connection state is saved by
     * name to match the valueOf call there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(KEY_CONNECTION_STATE, mConnectionState.name());
        outState.putInt(KEY_HEART_RATE, mHeartRate);
        outState.putInt(KEY_BATTERY_LEVEL, mBatteryLevel);
        outState.putLong(KEY_LIVE_SESSION_ID, mLiveSessionId);
    }

    /**
     * This is the single path for connection changes, used at view creation and by
     * onConnectionChanged. Each action bar and window call is guarded by isAdded because the
     * fragment may not yet be attached to a live activity when this runs.
     */
    private void setConnectionState(ConnectionState connectionState)
    {
        mConnectionState = connectionState;

        if (isAdded())
        {
            // TRACKING_RECONNECTING counts as tracking here, so the interval spinner stays in the
            // action bar while the sensor reconnects.
            boolean tracking = mConnectionState == ConnectionState.TRACKING
                    || mConnectionState == ConnectionState.TRACKING_RECONNECTING;
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionbar.setDisplayShowTitleEnabled(!tracking);
            actionbar.setDisplayShowCustomEnabled(tracking);
        }

        boolean keepDisplayOn = false;
        mConnectionStateView.setConnectionState(connectionState, this);
        // Visibility is reset to the default before the switch, and only TRACKING_RECONNECTING
        // turns it around.
        mReconnectingText.setVisibility(View.INVISIBLE);
        mHeartRateText.setVisibility(View.VISIBLE);
        switch (mConnectionState)
        {
        case DISCONNECTED:
            break;
        // CONNECTED means no session is running, so the id is cleared and the graph emptied before
        // the next session starts.
        case CONNECTED:
            mLiveSessionId = -1;
            mGraphView.resetGraph();
            break;
        // TRACKING reapplies the stored interval and fetches the current session id. It then loads
        // that session's recorded readings so that the graph includes data taken before this
        // fragment was shown.
        case TRACKING:
            int pos = Preferences.getInstance().getLiveIntervalSpinnerPosition();
            mActionbarSpinner.setSelection(pos);
            mLiveSessionId = mCallback.getSensorConnection().getTrackingSessionId();
            new LoadHeartRatesForSession(getActivity(), mLiveSessionId).execute();
            if (isAdded() && mKeepScreenOnIfTracking)
            {
                keepDisplayOn = true;
            }
            break;
        case TRACKING_RECONNECTING:
            mReconnectingText.setVisibility(View.VISIBLE);
            mHeartRateText.setVisibility(View.INVISIBLE);
            mReconnectingText.setText("Reconnecting...");
            break;
        // Any state not listed above shows a dash in place of the rate.
        default:
            mHeartRateText.setText("-");
            break;
        }

        // Every non-tracking state, and also TRACKING_RECONNECTING, clears the flag, so the screen
        // can time out again once tracking is no longer active.
        if (isAdded())
        {
            if (keepDisplayOn)
            {
                // Override display time out if user wants it and if tracking
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Checks from the highest threshold down, and each boundary is inclusive. For example, with
     * thresholds of 120, 150 and 170, a rate of 160 fails the 170 test but passes the 150 test and
     * gets orange, a rate of 150 also gets orange, and 119 gets green. If the thresholds are not
     * ascending, the first test that matches wins.
     */
    private Drawable getDrawableForHeartRate(int heartRate)
    {
        if (heartRate >= mOrangeToRed)
            return mHeartRed;
        else if (heartRate >= mYellowToOrange)
            return mHeartOrange;
        else if (heartRate >= mGreenToYellow)
            return mHeartYellow;
        return mHeartGreen;
    }

    /**
     * If the menu has a battery item, its action view replaces the layout's battery view as the
     * target and is filled with the current level straight away.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.live_heart_rate_menu, menu);
        if (menu.findItem(R.id.item_battery) != null)
        {
            mBatteryLevelTextView = (TextView) menu.findItem(R.id.item_battery).getActionView();
            updateBatteryText(mBatteryLevel);
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu call in setConnectionState. The title, spinner
     * and stop item follow the connection's isTracking, while the battery and help items follow
     * mConnectionState. The spinner is disabled while the navigation drawer is open.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (getActivity() != null)
        {
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            boolean tracking = mCallback.getSensorConnection().isTracking();
            actionbar.setDisplayShowTitleEnabled(!tracking);
            actionbar.setDisplayShowCustomEnabled(tracking);
            actionbar.setTitle(R.string.title_live_heart);
            actionbar.getCustomView().setEnabled(!mCallback.isNavigationDrawerVisible());

            final boolean drawerOpen = mCallback.isNavigationDrawerVisible();
            menu.findItem(R.id.item_stop).setVisible(
                    !drawerOpen && mCallback.getSensorConnection().isTracking());
            MenuItem item = menu.findItem(R.id.item_battery);
            if (item != null)
            {
                item.setVisible(!drawerOpen && (mConnectionState == ConnectionState.TRACKING
                        || mConnectionState == ConnectionState.TRACKING_RECONNECTING));
            }
            menu.findItem(R.id.item_help).setVisible(mConnectionState == ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both handled items log an analytics event and return true to consume the click. Any
        // other item goes to the superclass.
        if (item.getItemId() == R.id.item_stop)
        {
            mCallback.getSensorConnection().stopTracking();
            GoogleAnalyticsHelper.getInstance().sendLiveTrackingEvent(GoogleAnalyticsHelper.ACTION_STOP);
            return true;
        }
        if (item.getItemId() == R.id.item_help)
        {

            InfoDialog.newInstance(LiveHeartRateFragment.this, R.string.dialog_help_title,
                    R.string.dialog_help_text).show(getFragmentManager(), null);
            GoogleAnalyticsHelper.getInstance().sendLiveTrackingEvent(GoogleAnalyticsHelper.ACTION_HELP);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes that arrive before onCreateView has found the views are ignored, because
     * setConnectionState writes to those views.
     */
    @Override
    public void onConnectionChanged(ConnectionState connectionState)
    {
        if (mConnectionStateView != null)
        {
            setConnectionState(connectionState);
        }
    }

    /**
     * During TRACKING, the reading is added to the graph and the number pulses to 1.15 times its
     * size and back over 500 ms. The new number is shown only when the pulse ends, and it is read
     * from mHeartRate at that moment, so a newer reading that arrives during the pulse is the one
     * displayed. During TRACKING_RECONNECTING the text is left alone, and in any other state it
     * updates at once.
     */
    @Override
    public void onHeartRate(long timestamp, int heartRate)
    {
        mHeartRate = heartRate;
        if(isAdded())
        {
            if (mConnectionState == ConnectionState.TRACKING)
            {
                mGraphView.addLiveData(timestamp, heartRate);

                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mHeartRateText, "scaleX", 1f, 1.15f, 1f);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mHeartRateText, "scaleY", 1f, 1.15f, 1f);
                AnimatorSet animation = new AnimatorSet();
                animation.playTogether(scaleDownX, scaleDownY);
                animation.setDuration(500);
                animation.setInterpolator(new AccelerateInterpolator(1.1f));
                animation.start();
                // Adding the listener after start still catches the end, because onAnimationEnd
                // fires only when the 500 ms run completes.
                animation.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        updateHeartRateText(mHeartRate);
                    }
                });
            }
            else if(mConnectionState != ConnectionState.TRACKING_RECONNECTING)
            {
                updateHeartRateText(mHeartRate);
            }
        }
    }

    /**
     * The displayed level only ever goes down. For example, with 80 shown, a reading of 82 is
     * ignored and 78 is accepted. A reading of zero or below resets the level, after which any
     * positive reading is accepted. The level is stored in preferences only when it is valid and
     * an activity is attached.
     */
    @Override
    public void onBatteryLevelChanged(int newBatteryLevel)
    {
        if (newBatteryLevel <= 0)
        {
            // No valid reading: reset to "-1" and show "-"
            mBatteryLevel = NOT_INITIALIZED;
            updateBatteryText(mBatteryLevel);
        }
        else if (newBatteryLevel < mBatteryLevel || mBatteryLevel == NOT_INITIALIZED)
        {
            // Only update the UI on battery level
            // if the battery level is decreased or not already set
            mBatteryLevel = newBatteryLevel;
            updateBatteryText(mBatteryLevel);
        }

        if (getActivity() != null)
        {
            // Store the last known battery level in the preferences
            if (mBatteryLevel != NOT_INITIALIZED)
            {
                Preferences.getInstance().setLastKnownBatteryLevel(getActivity(), mBatteryLevel);
            }
        }
    }

    /**
     * While reconnecting, only visibility is switched and the old number stays hidden. Otherwise,
     * a rate of zero or below shows a dash and the grey heart.
     */
    private void updateHeartRateText(int heartrate)
    {
        if(mConnectionState == ConnectionState.TRACKING_RECONNECTING)
        {
            mReconnectingText.setVisibility(View.VISIBLE);
            mHeartRateText.setVisibility(View.INVISIBLE);
        }
        else
        {
            mReconnectingText.setVisibility(View.INVISIBLE);
            mHeartRateText.setVisibility(View.VISIBLE);
            if (heartrate > 0)
            {
                String heartRateText = Integer.toString(heartrate);
                mHeartRateText.setText(heartRateText);
                mConnectionStateView.setHeartRate(heartRateText);
                mHeartRateBackground.setBackground(getDrawableForHeartRate(heartrate));
            }
            else
            {
                mHeartRateText.setText("-");
                mConnectionStateView.setHeartRate("-");
                mHeartRateBackground.setBackground(mHeartGrey);
            }
        }
    }

    /**
     * Returns early when the fragment is not added, because the getString and getResources calls
     * need an attached fragment. A level at or below low_battery_warning_level is treated as low.
     */
    private void updateBatteryText(int batteryLevel)
    {
        if (!isAdded())
            return;

        if (batteryLevel > 0)
        {
            String batteryString = getString(R.string.battery_level, batteryLevel);
            String batteryIconText = getString(R.string.battery_level_status_icon, batteryLevel);

            int lowBatteryTextColor;
            int normalTextColor;
            // Above the warning level, both colours are the normal dark text colour. At or below
            // it, landscape uses the warning colour and portrait uses the inverted warning colour.
            if (batteryLevel > getResources().getInteger(R.integer.low_battery_warning_level))
            {
                lowBatteryTextColor = getResources()
                        .getColor(R.color.general_text_color_dark);
                normalTextColor = getResources().getColor(
                        R.color.general_text_color_dark);
            }
            else
            {
                lowBatteryTextColor = getResources()
                        .getColor(R.color.low_battery_text_color);
                normalTextColor = getResources().getColor(
                        R.color.low_battery_text_color_inverted);
            }

            int backgroundColor = getResources().getColor(R.color.general_background_color_dark);
            // This check is the exact complement of the one above, so the background switches at
            // the same level as the text colours.
            if (batteryLevel <= getResources().getInteger(R.integer.low_battery_warning_level))
            {
                backgroundColor = getResources().getColor(
                        R.color.low_battery_background_color_inverted);
            }

            if (mBatteryLevelTextView != null)
            {
                mBatteryLevelTextView.setText(batteryString);
                // In landscape the text is coloured with no background. In portrait it gets the
                // inverted colour on a coloured background. The status view always gets
                // lowBatteryTextColor.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    mBatteryLevelTextView.setTextColor(lowBatteryTextColor);
                    // Remove any set background colors
                    mBatteryLevelTextView.setBackground(null);
                }
                else
                {
                    mBatteryLevelTextView.setTextColor(normalTextColor);
                    mBatteryLevelTextView.setBackgroundColor(backgroundColor);
                }
            }
            mConnectionStateView.setBatteryText(batteryIconText, lowBatteryTextColor);
        }
        else
        {
            final int defaultTextColor = getResources().getColor(
                    R.color.general_text_color_dark);
            if (mBatteryLevelTextView != null)
            {
                mBatteryLevelTextView.setText("-");
                mBatteryLevelTextView.setTextColor(defaultTextColor);
            }

            mConnectionStateView.setBatteryText("-", defaultTextColor);
        }
    }

    /**
     * When checkBattery is false, tracking starts with no check. With a warning level of 15, for
     * example, a known level of 15 shows the dialog and 16 starts tracking directly. An unknown
     * level never shows the dialog.
     */
    @Override
    public void startTracking(boolean checkBattery)
    {
        boolean showLowBatteryDialog = checkBattery && mBatteryLevel != NOT_INITIALIZED
                && mBatteryLevel <= getResources().getInteger(
                R.integer.low_battery_warning_level);

        if (showLowBatteryDialog)
        {
            StartTrackingLowBatteryDialog.newInstance(LiveHeartRateFragment.this).show(getFragmentManager(), null);
        }
        else
        {
            mCallback.getSensorConnection().startTracking();
        }
    }

    @Override
    public void connectSensor()
    {
        mCallback.getSensorConnection().connectSensor();
    }

    /**
     * The query runs off the UI thread, and onPostExecute runs back on it. The graph is fed only
     * if the fragment is still added.
     */
    private class LoadHeartRatesForSession extends AsyncTask<Void, Void, Cursor>
    {
        private Context mContext;
        private long mSessionId;

        public LoadHeartRatesForSession(Context context, long id)
        {
            mContext = context;
            mSessionId = id;
        }

        @Override
        protected Cursor doInBackground(Void... params)
        {
            return HeartRate.getHeartRatesForSession(mContext, mSessionId);
        }

        @Override
        protected void onPostExecute(Cursor data)
        {
            if (isAdded())
            {
                mGraphView.setDataFromCursor(data);
                // The window width is set again after the data, from the spinner's current
                // position.
                mGraphView.setLiveDataWidth(getSpinnerValue(mActionbarSpinner.getSelectedItemPosition()));
            }

            // The cursor is closed right after setDataFromCursor returns, whether or not the graph
            // received it.
            if(data != null)
            {
                data.close();
            }
        }
    }

    /**
     * Maps a spinner position to a graph window in milliseconds. Position 0 gives 30000 (30 s) and
     * 1 gives 60000 (one minute). Positions 2 to 7 step by five minutes, so 4 gives 4*5*60000 =
     * 1200000 (20 min). Position 8 gives -1, and any other position falls back to one minute. The
     * positions must stay in the same order as R.array.action_list.
     */
    private int getSpinnerValue(int selectedItemPosition)
    {
        switch (selectedItemPosition)
        {
        case 0:
            return 30000;
        case 1:
            return 60000;
        case 2:
            return 1 * 5 * 60000; // 5 min
        case 3:
            return 2 * 5 * 60000; // 10 min
        case 4:
            return 3 * 5 * 60000; // 15 min
        case 5:
            return 4 * 5 * 60000; // 20 min
        case 6:
            return 5 * 5 * 60000; // 25 min
        case 7:
            return 6 * 5 * 60000; // 30 min
        case 8:
            return -1;

        default:
            return 60000;
        }
    }

    /**
     * Only getView is overridden, so the closed spinner uses the selected-item layout, while
     * dropdown rows use the layout passed to the constructor. A new view is inflated on every
     * call.
     */
    private static class DropDownAdapter extends ArrayAdapter<CharSequence>
    {
        public DropDownAdapter(Context context, int textViewResId, CharSequence[] text)
        {
            super(context, textViewResId, text);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View spinnerView = LayoutInflater.from(getContext()).inflate(
                    R.layout.actionbar_spinner_selected_item, parent, false);
            TextView spinnerText = (TextView) spinnerView
                    .findViewById(R.id.spinner_heart_rate_time_span);
            spinnerText.setText(getItem(position));
            return spinnerView;
        }
    }
}
