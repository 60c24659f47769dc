package com.woxthebox.zephyr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.woxthebox.zephyrsensor.R;

/**
 * Asks before the selected sessions are deleted. The positive button hands their ids to the target
 * fragment's Callback.
 */
public class DeleteSelectedHistoryItemsConfirmDialog extends DialogFragment {
    private static final String ARG_SESSION_IDS = "sessionIds";

    public static DeleteSelectedHistoryItemsConfirmDialog newInstance(Fragment targetFragment, long[] sessionIds) {
        DeleteSelectedHistoryItemsConfirmDialog dialog = new DeleteSelectedHistoryItemsConfirmDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_SESSION_IDS, sessionIds);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogView view = (DialogView) View.inflate(getActivity(), R.layout.dialog_three_buttons, null);

        view.setTitle(R.string.dialog_delete_selected_history_items_title)
                .setMessage(R.string.dialog_delete_selected_history_items_text)
                .setPositiveButton(R.string.menu_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Callback) getTargetFragment()).onDeleteSelectedHistoryItemsConfirmOk(
                                getArguments().getLongArray(ARG_SESSION_IDS));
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

    public interface Callback {
        void onDeleteSelectedHistoryItemsConfirmOk(long[] sessionIds);
    }
}
