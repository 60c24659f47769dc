/*
 * Builds the settings screen from XML and fills the summaries from the default SharedPreferences.
 * It keeps three colour-zone thresholds in rising order: green-to-yellow, then yellow-to-orange,
 * then orange-to-red. Each stored change is reported to analytics. The change listener is
 * registered only between onResume and onPause, so summaries, threshold adjustment and reporting
 * happen only while the screen is in front.
 */
package com.woxthebox.zephyr.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;

import androidx.appcompat.app.AppCompatActivity;

import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.Preferences;
import com.woxthebox.zephyrsensor.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private NumberPickerDialogPreference mGreenToYellow;
    private NumberPickerDialogPreference mYellowToOrange;
    private NumberPickerDialogPreference mOrangeToRed;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Heart-rate limits are stored as strings, and the summary shows the raw text. Text that
        // is not a whole number, such as an empty field, is not saved, since the graph and the
        // listener below parse it.
        Preference.OnPreferenceChangeListener integerOnly = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    Integer.parseInt((String) newValue);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
        Preference preference = findPreference(getString(R.string.settings_key_maximum_heart_rate_value));
        // The summary is filled once here and refreshed later by onSharedPreferenceChanged. Both
        // limit preferences share one validating listener.
        preference.setSummary(sharedPreferences.getString(preference.getKey(), ""));
        preference.setOnPreferenceChangeListener(integerOnly);

        preference = findPreference(getString(R.string.settings_key_minimum_heart_rate_value));
        preference.setSummary(sharedPreferences.getString(preference.getKey(), ""));
        preference.setOnPreferenceChangeListener(integerOnly);

        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.settings_title_battery_level));
        // The title is the fixed label followed by the last known battery text, built only when
        // the fragment is created.
        builder.append(Preferences.getInstance().getLastKnownBatteryLevelText(getActivity()));
        preference = findPreference(getString(R.string.settings_key_battery_level));
        preference.setTitle(builder);

        // These casts need the XML to declare the three threshold keys as
        // NumberPickerDialogPreference. A missing stored value shows as 0.
        mGreenToYellow = (NumberPickerDialogPreference) findPreference(getString(R.string.settings_key_green_to_yellow));
        mGreenToYellow.setSummary(String.valueOf(sharedPreferences.getInt(mGreenToYellow.getKey(), 0)));
        mYellowToOrange = (NumberPickerDialogPreference) findPreference(getString(R.string.settings_key_yellow_to_orange));
        mYellowToOrange.setSummary(String.valueOf(sharedPreferences.getInt(mYellowToOrange.getKey(), 0)));
        mOrangeToRed = (NumberPickerDialogPreference) findPreference(getString(R.string.settings_key_orange_to_red));
        mOrangeToRed.setSummary(String.valueOf(sharedPreferences.getInt(mOrangeToRed.getKey(), 0)));

        // The saved state is null only on a fresh creation, so recreating the fragment does not
        // send a second screen view.
        if (savedInstanceState == null) {
            GoogleAnalyticsHelper.getInstance().sendScreenView(GoogleAnalyticsHelper.SCREEN_SETTINGS);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String strValue;
        int value = 0;
        Preference preference = findPreference(key);
        // Compared by identity against the cached threshold preferences. When a neighbour is
        // pushed, it saves its new value, which comes back through this listener, so a push can
        // cascade to the next threshold.
        if (preference == mGreenToYellow) {
            value = sharedPreferences.getInt(key, 0);
            strValue = String.valueOf(value);
            preference.setSummary(strValue);
            // For example, raising green-to-yellow to 120 while yellow-to-orange is 115 moves
            // yellow-to-orange to 121.
            adjustThresholdValue(mYellowToOrange, value, true);
        } else if (preference == mYellowToOrange) {
            value = sharedPreferences.getInt(key, 0);
            strValue = String.valueOf(value);
            preference.setSummary(strValue);
            adjustThresholdValue(mGreenToYellow, value, false);
            adjustThresholdValue(mOrangeToRed, value, true);
        } else if (preference == mOrangeToRed) {
            value = sharedPreferences.getInt(key, 0);
            strValue = String.valueOf(value);
            preference.setSummary(strValue);
            adjustThresholdValue(mYellowToOrange, value, false);
        } else if (key.equals(getString(R.string.settings_key_maximum_heart_rate_value)) ||
                key.equals(getString(R.string.settings_key_minimum_heart_rate_value))) {
            strValue = sharedPreferences.getString(key, "");
            // The change listener set in onCreate lets only integers be stored.
            value = Integer.parseInt(strValue);
            preference.setSummary(strValue);
        } else if (key.equals(getString(R.string.settings_key_override_display_time_out)) ||
                key.equals(getString(R.string.settings_key_test_mode)) ||
                key.equals(getString(R.string.settings_key_heart_rate_speech))) {
            boolean boolValue = sharedPreferences.getBoolean(key, false);
            // Switch settings are reported as 1 or 0; any key not matched above reports 0.
            value = boolValue ? 1 : 0;
        }

        GoogleAnalyticsHelper.getInstance().sendEvent(GoogleAnalyticsHelper.CATEGORY_SETTINGS, GoogleAnalyticsHelper.ACTION_EDIT, key, value);
    }

    /**
     * With lower set to true, the preference must stay above checkValue; otherwise, it must stay
     * below it. An equal value also counts as out of order. For example, orange-to-red 125 against
     * 130 with lower set to true becomes 131. Values already in order are left alone.
     */
    private void adjustThresholdValue(NumberPickerDialogPreference dialogPreference, int checkValue, boolean lower) {
        if (lower) {
            if (dialogPreference.getSavedValue() <= checkValue) {
                dialogPreference.setSavedValue(checkValue + 1);
            }
        } else if (dialogPreference.getSavedValue() >= checkValue) {
            dialogPreference.setSavedValue(checkValue - 1);
        }
    }
}
