/*
 * Opens the settings screen from MainActivity through AppHost and drives its preferences as a user
 * would: tapping a row, setting the dialog and pressing OK. The tests check the stored defaults
 * shown as summaries, the storing of picked values, an Amplitude log line for each edit,
 * thresholds kept in rising order, and that an empty limit is not saved. setUp clears the
 * first-start flag before launching and sets the battery level before the settings item is
 * clicked.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.woxthebox.zephyr.settings.SettingsFragment;
import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyrsensor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private SettingsFragment mSettings;

    @Before
    public void setUp() {
        // With PREF_FIRST_START false, the launch does not take the first-start path.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MainActivity.PREF_FIRST_START, false).commit();
        mHost = new AppHost();
        MainActivity main = (MainActivity) mHost.launch();
        // This is stored before settings opens, so the battery preference's title shows 55%.
        Preferences.getInstance().setLastKnownBatteryLevel(mApp, 55);
        main.findViewById(R.id.settings_item).performClick();
        // Lets the drawer finish after the click, before the visible fragment is read.
        mHost.settleDrawer();
        mSettings = (SettingsFragment) AppStartTest.visibleFragment(main);
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void showsTheStoredValuesAndSendsEachEdit() {
        // Defaults: the zone thresholds are 120, 150 and 170, and the heart-rate limits are 200
        // and 40.
        assertEquals("120", summary(R.string.settings_key_green_to_yellow));
        assertEquals("150", summary(R.string.settings_key_yellow_to_orange));
        assertEquals("170", summary(R.string.settings_key_orange_to_red));
        assertEquals("200", summary(R.string.settings_key_maximum_heart_rate_value));
        assertEquals("40", summary(R.string.settings_key_minimum_heart_rate_value));
        // The title is the battery title string with the stored level and a percent sign appended.
        assertEquals(mApp.getString(R.string.settings_title_battery_level) + "55%",
                preference(R.string.settings_key_battery_level).getTitle().toString());

        pick(R.string.settings_key_green_to_yellow, 130);
        assertEquals("130", summary(R.string.settings_key_green_to_yellow));
        assertEquals(130, stored(R.string.settings_key_green_to_yellow));
        // The edit must log a message under the Amplitude tag that starts with "Settings " and
        // carries type Edit, the key suffix green_to_yellow and the value as the string "130".
        assertTrue(ShadowLog.getLogsForTag("Amplitude").stream().anyMatch(log -> log.msg.startsWith("Settings ")
                && log.msg.contains("\"Zephyr Type\":\"Edit\"") && log.msg.contains("\"Zephyr Info\":\"green_to_yellow\"")
                && log.msg.contains("\"Zephyr Value\":\"130\"")));
    }

    @Test
    public void thresholdsStayIncreasing() {
        // 175 lies above both higher thresholds (150 and 170), so each is pushed to one more than
        // the one below it: 176, then 177.
        pick(R.string.settings_key_green_to_yellow, 175);
        assertEquals(176, stored(R.string.settings_key_yellow_to_orange));
        assertEquals(177, stored(R.string.settings_key_orange_to_red));
        assertEquals("177", summary(R.string.settings_key_orange_to_red));

        // Going down works the same way: 100 pulls yellow_to_orange to 99 and green_to_yellow to
        // 98.
        pick(R.string.settings_key_orange_to_red, 100);
        assertEquals(99, stored(R.string.settings_key_yellow_to_orange));
        assertEquals(98, stored(R.string.settings_key_green_to_yellow));
        assertEquals("98", summary(R.string.settings_key_green_to_yellow));
    }

    @Test
    public void anEmptyHeartRateLimitIsNotSaved() {
        // The maximum limit is edited as text and stored as a string, unlike the int thresholds.
        AlertDialog dialog = open(R.string.settings_key_maximum_heart_rate_value);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        // After the empty text is confirmed, both the summary and the stored string are still
        // "200".
        assertEquals("200", summary(R.string.settings_key_maximum_heart_rate_value));
        assertEquals("200", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(mApp.getString(R.string.settings_key_maximum_heart_rate_value), null));
    }

    /**
     * Taps the preference's row, sets the number picker and presses OK.
     */
    private void pick(int keyId, int value) {
        AlertDialog dialog = open(keyId);
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-thread work, so the change is applied before the caller asserts.
        mHost.idle();
    }

    /**
     * Taps the preference's row and returns the dialog it opens.
     */
    private AlertDialog open(int keyId) {
        // The row is found by comparing adapter items with the Preference object by identity.
        ListView list = mSettings.getView().findViewById(android.R.id.list);
        Preference preference = preference(keyId);
        int position = 0;
        while (list.getAdapter().getItem(position) != preference) {
            position++;
        }
        // Clicks with no view, passing the position as the item id as well.
        list.performItemClick(null, position, position);
        // The latest dialog is the one this click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Preference preference(int keyId) {
        return mSettings.findPreference(mApp.getString(keyId));
    }

    private String summary(int keyId) {
        return preference(keyId).getSummary().toString();
    }

    private int stored(int keyId) {
        // Thresholds are stored as ints, and 0 is returned for a missing key.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getInt(mApp.getString(keyId), 0);
    }
}
