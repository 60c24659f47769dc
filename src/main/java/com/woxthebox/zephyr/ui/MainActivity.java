/*
 * Keeps one content fragment in the container under a shared tag and swaps it through
 * showFragment, which the drawer and notification intents both call without animation. The
 * retained connection fragment is found by tag or created before the drawer is set up. Because of
 * that order, a live heart rate screen can always be built from a non-null connection state. The
 * toolbar is installed before setUp, because setUp configures the support action bar. A true
 * first-start preference still runs all of this setup, then hands off to the first start screen
 * and finishes.
 */
package com.woxthebox.zephyr.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.woxthebox.zephyr.ControllerInterface;
import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyrsensor.R;

/**
 * Main Activity extending AppCompatActivity and implementing ControllerInterface.
 * The activity manages what Fragment is visible and has references to the different UI elements:
 * - NavigationDrawerFragment for navigation drawer
 * - ActionBar as a toolbar which is configured differently by the other UI elements
 * - ServiceConnectionFragment which is a headless fragment that binds to the SensorService and is handed out
 * as the sensor connection. Having this communication through a headless fragment makes configuration changes easier
 * <p>
 * When the MainActivity receives an intent from the notification it switches to the LiveHeartRateFragment.
 */
public class MainActivity extends AppCompatActivity implements ControllerInterface {

    /**
     * Read with a default of true, so a missing value also sends the user to FirstStartActivity
     * and finishes this activity.
     */
    public static final String PREF_FIRST_START = "first_start";

    /**
     * Only a true value of this extra makes onNewIntent switch screens; a missing extra counts as
     * false.
     */
    public static final String EXTRA_START_FROM_NOTIFICATION = "start_from_notification";

    /**
     * Lookup by this tag lets a recreated activity reuse the retained connection fragment instead
     * of adding and binding a second one.
     */
    private static final String TAG_CONNECTION_FRAGMENT = "connection_fragment";

    /**
     * Every fragment placed by showFragment gets this tag, so onNewIntent can find out which
     * screen is currently showing.
     */
    private static final String TAG_VISIBLE_FRAGMENT = "visible_fragment";

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private ServiceConnectionFragment mConnectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, the layout is laid out behind the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_main);

        // With readAgain false, defaults from the settings XML are applied only if they have not
        // been applied before, so user-changed values stay.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Must come before the drawer setUp below, which reads getSupportActionBar and would
        // otherwise get no action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        FragmentManager fm = getFragmentManager();

        mConnectionFragment = (ServiceConnectionFragment)fm.findFragmentByTag(TAG_CONNECTION_FRAGMENT);
        if (mConnectionFragment == null) {
            mConnectionFragment = new ServiceConnectionFragment();
            fm.beginTransaction().add(mConnectionFragment, TAG_CONNECTION_FRAGMENT).commit();
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment)fm.findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is declared in the layout, so its views already exist here and setUp
        // can attach it to the DrawerLayout.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));

        // On recreation the fragment manager restores the previous visible fragment, so adding one
        // again would replace the user's current screen.
        if (savedInstanceState == null) {
            showFragment(LiveHeartRateFragment.newInstance(mConnectionFragment.getConnectionState()), false);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(PREF_FIRST_START, true)) {
            startActivity(new Intent(this, FirstStartActivity.class));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switches only when the visible fragment is not already the live screen; otherwise the
        // drawer selection and open state stay as they are.
        if (intent.getBooleanExtra(EXTRA_START_FROM_NOTIFICATION, false)) {
            Fragment visibleFragment = getFragmentManager().findFragmentByTag(TAG_VISIBLE_FRAGMENT);
            if (!(visibleFragment instanceof LiveHeartRateFragment)) {
                showFragment(LiveHeartRateFragment.newInstance(mConnectionFragment.getConnectionState()), false);
                mNavigationDrawerFragment.setSelectedItem(NavigationDrawerFragment.SelectedItem.LIVE_HEARTBEAT);
                mNavigationDrawerFragment.closeNavigationDrawer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Entries exist only when showFragment was called with animate true, so back first returns
        // to the screen that was replaced.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showFragment(Fragment fragment, boolean animate) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The flag only decides back stack handling; no transition animation is set. For example,
        // after an animated show (count 1), a drawer selection pops that entry and replaces the
        // content, so back then leaves the activity.
        if (animate) {
            transaction.addToBackStack(null);
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }

        transaction.replace(R.id.container, fragment, TAG_VISIBLE_FRAGMENT).commit();
    }

    @Override
    public boolean isNavigationDrawerVisible() {
        return mNavigationDrawerFragment.isDrawerVisible();
    }

    @Override
    public SensorService.SensorConnection getSensorConnection() {
        // The retained headless fragment itself is the connection, so callers keep the same object
        // across activity recreation.
        return mConnectionFragment;
    }

    @Override
    public void setActionbarUpEnabled(boolean enabled) {
        // Enabling up hides the drawer indicator so the toggle shows the up arrow. The drawer's
        // onPrepareOptionsMenu turns the indicator back on.
        mNavigationDrawerFragment.setDrawerIndicatorEnabled(!enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including configuration changes, flushing queued analytics events
        // through the helper singleton.
        GoogleAnalyticsHelper.getInstance().flushMixpanel();
    }
}
