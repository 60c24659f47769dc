/*
 * Shows a titled message dialog with a single close button, built from two string resources.
 * newInstance resolves the resources into plain strings in the arguments bundle, and
 * onCreateDialog rebuilds the view from them. The strings are looked up through the target
 * fragment's activity, so that fragment must be attached when newInstance runs.
 */
package com.woxthebox.zephyr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.woxthebox.zephyrsensor.R;

public class InfoDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";

    public static InfoDialog newInstance(Fragment targetFragment, int titleResId, int textResId) {
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, targetFragment.getActivity().getResources().getString(titleResId));
        args.putString(ARG_TEXT, targetFragment.getActivity().getResources().getString(textResId));
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root must be a DialogView for this cast to hold. Only the positive button
        // is set, so the other two keep whatever visibility the layout gives them.
        DialogView view = (DialogView) View.inflate(getActivity(), R.layout.dialog_three_buttons, null);

        view.setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_TEXT))
                .setPositiveButton(R.string.dialog_button_close, new View.OnClickListener() {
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
