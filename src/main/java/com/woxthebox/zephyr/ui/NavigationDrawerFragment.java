/*
 * Shows three navigation rows, highlights the selected one, and on a click closes the drawer and
 * later asks the host ControllerInterface to show the matching fragment. The host must call setUp
 * after the views are inflated. setUp links the drawer toggle to the DrawerLayout and action bar,
 * and the toggle is used later without a null check. Until the user has closed the drawer once,
 * which is recorded in shared preferences, setUp opens the drawer automatically. The selected item
 * survives recreation through the saved state bundle as an enum name.
 */
package com.woxthebox.zephyr.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.woxthebox.zephyr.ControllerInterface;
import com.woxthebox.zephyr.settings.SettingsFragment;
import com.woxthebox.zephyrsensor.R;

/**
 * Fragment that is used in the navigation drawer and holds the views and click listeners for the navigation items.
 * The three items open LiveHeartrateFragment, HistoryListFragment and SettingsFragment.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Stays false until the drawer is first closed; while it is false, setUp opens the drawer on
     * start.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Holds SelectedItem.name(), which is read back with valueOf, so the stored string must match
     * a constant.
     */
    private static final String STATE_SELECTED_ITEM = "selecte_item";

    /**
     * Set in onAttach and cleared in onDetach; openItem does nothing while it is null.
     */
    private ControllerInterface mCallback;

    /**
     * Created in setUp; onPrepareOptionsMenu, onConfigurationChanged and onOptionsItemSelected use
     * it without a null check.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    /**
     * The activity view carrying the fragment id; DrawerLayout open, close and visibility calls
     * all target it.
     */
    private View mFragmentContainerView;

    private boolean mUserLearnedDrawer;

    /**
     * Starts on the live item, matching the screen MainActivity shows first.
     */
    private SelectedItem mSelectedItem = SelectedItem.LIVE_HEARTBEAT;

    private TextView mLiveHeartbeatItemText;

    private ImageView mLiveHeartbeatItemIcon;

    private TextView mHistoryItemText;

    private ImageView mHistoryItemIcon;

    private TextView mSettingsItemText;

    private ImageView mSettingsItemIcon;

    /**
     * Theme color marks the selected row; the text and icon colors are used for the other two. All
     * are resolved once in onCreate.
     */
    private int mThemeColor;

    private int mTextColor;

    private int mIconColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        mThemeColor = getResources().getColor(R.color.general_app_theme_color);
        mTextColor = getResources().getColor(R.color.general_text_color_dark);
        mIconColor = getResources().getColor(R.color.navigation_drawer_icon_color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mSelectedItem = SelectedItem.valueOf(savedInstanceState.getString(STATE_SELECTED_ITEM));
        }

        // The row views already exist because onCreateView runs before onActivityCreated.
        setSelectedItem(mSelectedItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigation_drawer, container, false);
        mLiveHeartbeatItemText = (TextView)v.findViewById(R.id.live_heartbeat_item_text);
        mLiveHeartbeatItemIcon = (ImageView)v.findViewById(R.id.live_heartbeat_item_icon);
        // Each row's click passes its enum value to onNavigationItemClicked; the text and icon
        // views are kept for recoloring.
        v.findViewById(R.id.live_heartbeat_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationItemClicked(SelectedItem.LIVE_HEARTBEAT);
            }
        });

        mHistoryItemText = (TextView)v.findViewById(R.id.history_item_text);
        mHistoryItemIcon = (ImageView)v.findViewById(R.id.history_item_icon);
        v.findViewById(R.id.history_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationItemClicked(SelectedItem.HISTORY);
            }
        });

        mSettingsItemText = (TextView)v.findViewById(R.id.settings_item_text);
        mSettingsItemIcon = (ImageView)v.findViewById(R.id.settings_item_icon);
        v.findViewById(R.id.settings_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationItemClicked(SelectedItem.SETTINGS);
            }
        });

        return v;
    }

    public boolean isDrawerVisible() {
        // Returns false until setUp has supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerVisible(mFragmentContainerView);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Does nothing before setUp has created the toggle.
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Alpha 102 of 255 gives a black shadow at about 40 percent opacity.
        ColorDrawable drawable = new ColorDrawable(Color.argb(102, 0, 0, 0));
        mDrawerLayout.setDrawerShadow(drawable, GravityCompat.START);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The home button must be enabled for the toggle to receive clicks through
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // After detach getActivity returns null, so the menu invalidation below is
                // skipped.
                if (!isAdded()) {
                    return;
                }

                // The menu is invalidated only in two cases: when a drawer whose container is
                // still INVISIBLE starts to move, and when the offset returns to 0 with the drawer
                // no longer visible. It is not redone on every slide frame.
                boolean wasHidden = slideOffset > 0
                                    && mFragmentContainerView.getVisibility() == View.INVISIBLE;
                boolean hiddenFinished = slideOffset == 0
                                         && !mDrawerLayout.isDrawerVisible(mFragmentContainerView);
                if (wasHidden || hiddenFinished) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The first close persists the learned flag, so later starts no longer open the
                // drawer automatically.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        };

        if (!mUserLearnedDrawer) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted to the view's message queue so the indicator is synced after the drawer has
        // settled its open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Routes slide, open and close events to the toggle, including the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void onNavigationItemClicked(final SelectedItem item) {
        // Before setUp nothing happens, because there is no drawer to close.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);

            // Open the item after the drawer has closed
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delay expires, so clicking the current item only closes the
                    // drawer; the 280 ms delay lets the close animation play before the content
                    // changes.
                    if (item != mSelectedItem) {
                        openItem(item);
                    }
                }
            }, 280);
        }
    }

    private void openItem(SelectedItem item) {
        if (mCallback != null) {
            Fragment f = null;
            switch (item) {
                case LIVE_HEARTBEAT:
                    // The live screen is created with the current connection state so it starts
                    // with the right status.
                    f = LiveHeartRateFragment.newInstance(mCallback.getSensorConnection().getConnectionState());
                    break;
                case HISTORY:
                    f = HistoryListFragment.newInstance();
                    break;
                case SETTINGS:
                    f = SettingsFragment.newInstance();
                    break;
            }

            // The selection and highlight change only when a fragment was built; a non-animated
            // show also drops a pushed back stack entry.
            if (f != null) {
                setSelectedItem(item);
                mCallback.showFragment(f, false);
            }
        }
    }

    public void setSelectedItem(SelectedItem selectedItem) {
        mSelectedItem = selectedItem;
        // Exactly one row gets the theme color. The views must already exist, which holds for
        // calls from onActivityCreated and the host's onNewIntent.
        switch (mSelectedItem) {
            case LIVE_HEARTBEAT:
                mLiveHeartbeatItemText.setTextColor(mThemeColor);
                mLiveHeartbeatItemIcon.setColorFilter(mThemeColor);
                mHistoryItemText.setTextColor(mTextColor);
                mHistoryItemIcon.setColorFilter(mIconColor);
                mSettingsItemText.setTextColor(mTextColor);
                mSettingsItemIcon.setColorFilter(mIconColor);
                break;
            case HISTORY:
                mLiveHeartbeatItemText.setTextColor(mTextColor);
                mLiveHeartbeatItemIcon.setColorFilter(mIconColor);
                mHistoryItemText.setTextColor(mThemeColor);
                mHistoryItemIcon.setColorFilter(mThemeColor);
                mSettingsItemText.setTextColor(mTextColor);
                mSettingsItemIcon.setColorFilter(mIconColor);
                break;
            case SETTINGS:
                mLiveHeartbeatItemText.setTextColor(mTextColor);
                mLiveHeartbeatItemIcon.setColorFilter(mIconColor);
                mHistoryItemText.setTextColor(mTextColor);
                mHistoryItemIcon.setColorFilter(mIconColor);
                mSettingsItemText.setTextColor(mThemeColor);
                mSettingsItemIcon.setColorFilter(mThemeColor);
                break;
        }
    }

    public void closeNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ControllerInterface)activity;
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails at attach time with this message.
            throw new ClassCastException("Activity must implement ControllerInterface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            // Each time the menu is prepared, the title is shown, custom views are hidden and the
            // drawer indicator is re-enabled. This undoes an earlier setActionbarUpEnabled(true).
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes to keep its indicator in step.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button click to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_ITEM, mSelectedItem.name());
    }

    public enum SelectedItem {
        LIVE_HEARTBEAT,
        HISTORY,
        SETTINGS,
    }
}
