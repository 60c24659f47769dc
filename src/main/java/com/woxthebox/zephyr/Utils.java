package com.woxthebox.zephyr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.woxthebox.zephyrsensor.R;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;
import java.util.Set;

public class Utils
{
    private static final char TIME_PADDING = '0';
    private static final char TIME_SEPARATOR = ':';

    /**
     * Gets color as a string according to a predefined range.
     *
     * @param context   Any type of Context.
     * @param heartRate The heartRate to get the range to base the color from.
     * @return The String of the range it fits into.
     */
    public static String getTextForHeartRate(final Context context, final int heartRate)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();
        // Unset thresholds default to 0, so any non-negative heart rate is "Red" until they are
        // set.
        final int greenToYellow = sharedPreferences.getInt(resources.getString(R.string.settings_key_green_to_yellow), 0);
        final int yellowToOrange = sharedPreferences.getInt(resources.getString(R.string.settings_key_yellow_to_orange), 0);
        final int orangeToRed = sharedPreferences.getInt(resources.getString(R.string.settings_key_orange_to_red), 0);
        // Checked from the highest threshold down, assuming the thresholds ascend. With 120, 150
        // and 170: 110 gives Green, 130 gives Yellow, 160 gives Orange, 170 gives Red.
        if (heartRate >= orangeToRed) {
            return "Red";
        }
        else if (heartRate >= yellowToOrange) {
            return "Orange";
        }
        else if (heartRate >= greenToYellow) {
            return "Yellow";
        }
        return "Green";
    }

    /**
     * Formats elapsed seconds into hours:minutes:seconds.
     *
     * @param seconds Elapsed seconds to parse
     * @return Elapsed seconds represented as a string
     */
    public static String formatElapsedTime(long seconds)
    {
        return formatElapsedTime(null, seconds);
    }

    /**
     * Formats elapsed seconds into hours:minutes:seconds.
     *
     * @param recycle A recycled StringBuilder
     * @param seconds Elapsed seconds to parse
     * @return Elapsed seconds represented as a string
     */
    public static String formatElapsedTime(StringBuilder recycle, long seconds)
    {
        // A passed builder is cleared and reused. The returned String is separate from it. A
        // capacity of 8 fits "hh:mm:ss".
        StringBuilder stringBuilder = recycle != null ? recycle : new StringBuilder(8);
        stringBuilder.setLength(0);

        long hours = 0;
        long minutes = 0;
        // HOUR_IN_MILLIS / 1000 is 3600 seconds and MINUTE_IN_MILLIS / 1000 is 60.
        if (seconds >= DateUtils.HOUR_IN_MILLIS / 1000) {
            hours = seconds / (DateUtils.HOUR_IN_MILLIS / 1000);
            seconds -= hours * DateUtils.HOUR_IN_MILLIS / 1000;
        }
        if (seconds >= DateUtils.MINUTE_IN_MILLIS / 1000) {
            minutes = seconds / (DateUtils.MINUTE_IN_MILLIS / 1000);
            seconds -= minutes * DateUtils.MINUTE_IN_MILLIS / 1000;
        }

        // Hours appear only when above zero and are not padded. Minutes and seconds always have
        // two digits: 3725 gives "1:02:05" and 65 gives "01:05".
        if (hours > 0) {
            stringBuilder.append(hours);
            stringBuilder.append(TIME_SEPARATOR);
        }

        if (minutes < 10) {
            stringBuilder.append(TIME_PADDING);
        } else {
            stringBuilder.append(toDigitChar(minutes / 10));
        }
        stringBuilder.append(toDigitChar(minutes % 10));

        stringBuilder.append(TIME_SEPARATOR);

        if (seconds < 10) {
            stringBuilder.append(TIME_PADDING);
        } else {
            stringBuilder.append(toDigitChar(seconds / 10));
        }
        stringBuilder.append(toDigitChar(seconds % 10));

        return stringBuilder.toString();
    }

    /**
     * Formats milliseconds to date with weekday, day and month.
     *
     * @param context Any Context instance
     * @param milliseconds Milliseconds to format to date
     * @return Milliseconds as date with weekday, day and month.
     */
    public static String dateWithDayAndMonth(Context context, long milliseconds)
    {
        // A new builder per call, because formatDateRange writes into the Formatter's builder.
        StringBuilder sb = new StringBuilder(25);
        // Start and end are the same instant, so a single date is formatted.
        return DateUtils.formatDateRange(context, new Formatter(sb, Locale.US), milliseconds, milliseconds,
                                         DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                                         | DateUtils.FORMAT_SHOW_WEEKDAY).toString();
    }

    /**
     * Formats milliseconds to date with numbers ex. 01/03/2013
     *
     * @param context Any Context instance
     * @param milliseconds Milliseconds to format to date
     * @return Milliseconds as date with numbers.
     */
    public static String dateWithNumbers(Context context, long milliseconds)
    {
        StringBuilder sb = new StringBuilder(25);
        return DateUtils.formatDateRange(context, new Formatter(sb, Locale.US), milliseconds, milliseconds,
                                         DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
    }

    /**
     * Formats milliseconds to date with month and year
     *
     * @param context Any Context instance
     * @param milliseconds Milliseconds to format to date
     * @return Milliseconds as date with month and year
     */
    public static String dateWithMonthAndYear(Context context, long milliseconds)
    {
        StringBuilder sb = new StringBuilder(25);
        return DateUtils.formatDateRange(context, new Formatter(sb, Locale.US), milliseconds, milliseconds,
                                         DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                         | DateUtils.FORMAT_NO_MONTH_DAY).toString();
    }

    /**
     * Checks if a heart rate monitor is paired.
     *
     * @return true if a heart rate monitor is paired.
     */
    public static boolean isSensorPaired()
    {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth are reported as not paired.
        if (bluetoothAdapter == null) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                // Matching is by name prefix only. Bonded devices with no name are skipped.
                if (name != null && name.startsWith("HXM")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if bluetooth is enabled.
     *
     * @return true if bluetooth is enabled
     */
    public static boolean isBluetoothEnabled()
    {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Gets file object for a file name in the zephyr dir
     *
     * @param fileName The file name to get file object for
     * @return The file object for a file in the zephyr dir
     */
    public static File getFileForZephyrDir(String fileName)
    {
        // Returns null when external storage is not mounted, so callers must handle null. Only the
        // directory is created here, never the file.
        final String mediaState = Environment.getExternalStorageState();
        if (mediaState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            final File mediaStorageDirectory = Environment.getExternalStorageDirectory();
            File zephyrDir =
                    new File(mediaStorageDirectory.getAbsolutePath() + File.separator + "ZephyrHxMHeartMonitor");
            if (!zephyrDir.exists()) {
                zephyrDir.mkdir();
            }
            return new File(zephyrDir, fileName);
        }
        return null;
    }

    /**
     * Only 0 to 9 map to digits, e.g. 7 gives '7'.
     */
    public static char toDigitChar(long digit)
    {
        return (char) (digit + '0');
    }
}
