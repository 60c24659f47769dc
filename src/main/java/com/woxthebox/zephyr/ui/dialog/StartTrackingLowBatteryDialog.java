package com.woxthebox.zephyr.ui.dialog;

import android.app.Fragment;

import com.woxthebox.zephyr.view.ConnectionStateView;
import com.woxthebox.zephyrsensor.R;

/**
 * Warns that the sensor's battery is low before tracking starts. The positive button starts
 * tracking anyway through the target fragment, which must implement ConnectionStateView.Callback.
 */
public class StartTrackingLowBatteryDialog extends ConfirmDialog {

    public StartTrackingLowBatteryDialog() {
        super(R.string.dialog_low_battery_title, R.string.dialog_low_battery_text, R.string.dialog_low_battery_start);
    }

    public static StartTrackingLowBatteryDialog newInstance(Fragment targetFragment) {
        StartTrackingLowBatteryDialog dialog = new StartTrackingLowBatteryDialog();
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    void onConfirmed() {
        // The battery was just checked, so the target starts without asking again.
        ((ConnectionStateView.Callback) getTargetFragment()).startTracking(false);
    }
}
