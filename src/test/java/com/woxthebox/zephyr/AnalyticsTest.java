/*
 * Checks that each screen reports itself to the analytics client. The test launches straight into
 * the live screen, opens History and then Settings from the drawer, and looks in the log captured
 * under the client's tag for one exact message per screen.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyrsensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screensReportTheirViewsToTheAnalyticsClient() {
        // With the flag stored as false, launch lands on MainActivity and its live screen instead
        // of the first-start screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MainActivity.PREF_FIRST_START, false).commit();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.launch();
        main.findViewById(R.id.history_item).performClick();
        // settleDrawer runs the drawer's slide and the navigation that waits for it. Without it
        // the history screen would not be shown before the next click.
        host.settleDrawer();
        main.findViewById(R.id.settings_item).performClick();
        host.settleDrawer();

        // The history screen counts its sessions on a thread of its own.
        host.waitFor(() -> logged("HistoryListScreen {\"Zephyr Value\":\"0\"}"));
        // The live screen is open from launch, so its event is logged before any drawer click.
        assertTrue(logged("LiveHeartRateScreen"));
        assertTrue(logged("SettingsScreen"));
        host.close();
    }

    private static boolean logged(String event) {
        // Messages must match exactly, so an event logged with other properties does not count.
        return ShadowLog.getLogsForTag("Amplitude").stream().anyMatch(log -> log.msg.equals(event));
    }
}
