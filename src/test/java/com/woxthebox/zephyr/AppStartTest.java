/*
 * Drives the app from launch through its first-start screen and its navigation drawer. The tests
 * check which fragment fills the container, whether the drawer is open and the colour of the
 * chosen drawer item. Each test builds an AppHost, which creates the service and launches the
 * launcher activity. Preferences written before that decide whether the first-start screen
 * appears.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.woxthebox.zephyr.settings.SettingsFragment;
import com.woxthebox.zephyr.ui.FirstStartActivity;
import com.woxthebox.zephyr.ui.HistoryListFragment;
import com.woxthebox.zephyr.ui.LiveHeartRateFragment;
import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyrsensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchGoesThroughFirstStartToLiveScreenWithDrawerOpen() {
        AppHost host = new AppHost();
        Activity first = host.launch();
        // No first-start flag is stored yet, so launch stops at FirstStartActivity.
        assertTrue(first instanceof FirstStartActivity);

        first.findViewById(R.id.start_app_button).performClick();
        // The button stores the flag as false, finishes this activity and asks for MainActivity,
        // which follow then starts.
        assertTrue(first.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(MainActivity.PREF_FIRST_START, true));

        MainActivity main = (MainActivity) host.follow();
        assertTrue(visibleFragment(main) instanceof LiveHeartRateFragment);
        // The first MainActivity after first start opens with its drawer showing over the live
        // screen.
        assertTrue(main.isNavigationDrawerVisible());

        // Once the user has closed the drawer, later starts leave it closed.
        host.closeDrawer();
        // The second AppHost shares the stored preferences but not the first host's activity or
        // service. Only what was persisted can carry the closed-drawer state over to the new
        // launch.
        host.close();
        assertFalse(((MainActivity) new AppHost().launch()).isNavigationDrawerVisible());
    }

    @Test
    public void drawerItemsReplaceTheScreenAndColourTheChosenItem() {
        // With first start skipped, launch lands on MainActivity showing the live screen.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MainActivity.PREF_FIRST_START, false).commit();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.launch();
        // The chosen item's text takes the theme colour, and each of the three clicks below is
        // checked against it.
        int themeColor = main.getResources().getColor(R.color.general_app_theme_color);

        main.findViewById(R.id.history_item).performClick();
        host.settleDrawer();
        assertTrue(visibleFragment(main) instanceof HistoryListFragment);
        assertEquals(themeColor, ((TextView) main.findViewById(R.id.history_item_text)).getCurrentTextColor());
        // Choosing an item also closes the drawer, which settleDrawer has let finish.
        assertFalse(main.isNavigationDrawerVisible());

        main.findViewById(R.id.settings_item).performClick();
        host.settleDrawer();
        assertTrue(visibleFragment(main) instanceof SettingsFragment);
        assertEquals(themeColor, ((TextView) main.findViewById(R.id.settings_item_text)).getCurrentTextColor());

        main.findViewById(R.id.live_heartbeat_item).performClick();
        host.settleDrawer();
        assertTrue(visibleFragment(main) instanceof LiveHeartRateFragment);
        assertEquals(themeColor, ((TextView) main.findViewById(R.id.live_heartbeat_item_text)).getCurrentTextColor());
    }

    static Fragment visibleFragment(Activity activity) {
        // The screens are framework fragments placed in R.id.container, so the framework
        // FragmentManager, not a support one, finds them.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
