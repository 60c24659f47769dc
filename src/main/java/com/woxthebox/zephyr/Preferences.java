package com.woxthebox.zephyr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.woxthebox.zephyrsensor.R;

/**
 * Singleton over the default SharedPreferences. initializeInstance must run before any getInstance
 * call.
 */
public class Preferences
{
    private static Preferences sInstance;

    private final SharedPreferences mSharedPreferences;

    public static synchronized void initializeInstance(final Context context)
    {
        if (sInstance == null) {
            sInstance = new Preferences(context.getApplicationContext());
        }
    }

    /**
     * Throws IllegalStateException if initializeInstance has not run yet.
     */
    public static Preferences getInstance()
    {
        if (sInstance == null) {
            throw new IllegalStateException(Preferences.class.getSimpleName()
                                            + " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    private Preferences(Context context)
    {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static final String KEY_LAST_KNOWN_BATTERY_LEVEL = "lastKnownBatteryLevel";
    private static final String KEY_LIVE_INTERVAL_SPINNER_POSITION = "liveIntervalSpinnerPosition";
    private static final String KEY_HISTORY_DETAIL_USE_REAL_TIME = "historyDetailUseRealTime";

    /**
     * Gets last known battery level as text.
     *
     * @return String on format "%" if known battery level otherwise "-" ex. 87%.
     */
    public CharSequence getLastKnownBatteryLevelText(final Context context)
    {
        // -1 marks that no level was ever stored, and it is shown as "-".
        final int batteryLevel = mSharedPreferences.getInt(KEY_LAST_KNOWN_BATTERY_LEVEL, -1);
        if (batteryLevel == -1) {
            return "-";
        }
        SpannableString batteryText = new SpannableString(batteryLevel + "%");
        // Levels at or below the warning level get the low battery color over the whole text. If
        // the level is 20, then 20 gives a colored "20%" and 21 gives plain text.
        if (batteryLevel <= context.getResources().getInteger(R.integer.low_battery_warning_level)) {
            batteryText.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.low_battery_text_color)),
                    0,
                    batteryText.length(),
                    0);
        }
        return batteryText;
    }

    /**
     * Sets last known battery level of the heart rate monitor.
     *
     * @param batteryLevel The last known battery level
     */
    public void setLastKnownBatteryLevel(final Context context, final int batteryLevel)
    {
        // While test mode is on, writes are skipped, so the stored level is left unchanged.
        if (!mSharedPreferences.getBoolean(context.getString(R.string.settings_key_test_mode), false)) {
            mSharedPreferences.edit().putInt(KEY_LAST_KNOWN_BATTERY_LEVEL, batteryLevel).apply();
        }
    }

    /**
     * Gets the position of the live tracking spinner.
     *
     * @return The position of the live tracking spinner
     */
    public int getLiveIntervalSpinnerPosition()
    {
        // Defaults to 0, the first position, when never set or after
        // clearLiveIntervalSpinnerPosition.
        return mSharedPreferences.getInt(KEY_LIVE_INTERVAL_SPINNER_POSITION, 0);
    }

    /**
     * Sets the position of the live tracking spinner.
     *
     * @param interval Position of the live tracking spinner
     */
    public void setLiveIntervalSpinnerPosition(final int interval)
    {
        // apply() writes to disk in the background, but later reads through this instance see the
        // new value.
        mSharedPreferences.edit().putInt(KEY_LIVE_INTERVAL_SPINNER_POSITION, interval).apply();
    }

    /**
     * Clears the position of the live tracking spinner.
     */
    public void clearLiveIntervalSpinnerPosition()
    {
        mSharedPreferences.edit().remove(KEY_LIVE_INTERVAL_SPINNER_POSITION).apply();
    }

    /**
     * Sets if history detail should be viewed in real time or time according to average speed.
     *
     * @param useRealTime true if history detail should be viewed in real time or false if time according to average speed.
     */
    public void setHistoryDetailUseRealTime(final boolean useRealTime)
    {
        mSharedPreferences.edit().putBoolean(KEY_HISTORY_DETAIL_USE_REAL_TIME, useRealTime).apply();

    }

    /**
     * Gets if history detail should be viewed in real time or time according to average speed.
     *
     * @return true if history detail should be viewed in real time or false if time according to average speed.
     */
    public boolean isHistoryDetailUseRealTime()
    {
        // Defaults to false, time according to average speed, when never set.
        return mSharedPreferences.getBoolean(KEY_HISTORY_DETAIL_USE_REAL_TIME, false);
    }

    /**
     * Gets the speech service setting.
     *
     * @return True if speech service is enabled
     */
    public boolean isHeartRateSpeechEnabled(final Context context)
    {
        return mSharedPreferences.getBoolean(context.getString(R.string.settings_key_heart_rate_speech), false);
    }
}
