package com.woxthebox.zephyr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.woxthebox.zephyr.view.ConnectionStateView;
import com.woxthebox.zephyrsensor.R;

/**
 * Warns that the sensor's battery is low before tracking starts. The positive button starts
 * tracking anyway through the target fragment, which must implement ConnectionStateView.Callback.
 */
public class StartTrackingLowBatteryDialog extends DialogFragment {

    public static StartTrackingLowBatteryDialog newInstance(Fragment targetFragment) {
        StartTrackingLowBatteryDialog dialog = new StartTrackingLowBatteryDialog();
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogView view = (DialogView) View.inflate(getActivity(), R.layout.dialog_three_buttons, null);

        view.setTitle(R.string.dialog_low_battery_title)
                .setMessage(R.string.dialog_low_battery_text)
                .setPositiveButton(R.string.dialog_low_battery_start, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The battery was just checked, so the target starts without asking again.
                        ((ConnectionStateView.Callback) getTargetFragment()).startTracking(false);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }
}
