package com.woxthebox.zephyr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.woxthebox.zephyrsensor.R;

/**
 * Asks before one session is deleted. The positive button hands the session id to the target
 * fragment's Callback.
 */
public class DeleteHistoryItemConfirmDialog extends DialogFragment {
    private static final String ARG_SESSION_ID = "sessionId";

    public static DeleteHistoryItemConfirmDialog newInstance(Fragment targetFragment, long sessionId) {
        DeleteHistoryItemConfirmDialog dialog = new DeleteHistoryItemConfirmDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SESSION_ID, sessionId);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogView view = (DialogView) View.inflate(getActivity(), R.layout.dialog_three_buttons, null);

        view.setTitle(R.string.dialog_delete_history_item_title)
                .setMessage(R.string.dialog_delete_history_item_text)
                .setPositiveButton(R.string.menu_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Callback) getTargetFragment()).onDeleteHistoryItemConfirmOk(getArguments().getLong(ARG_SESSION_ID));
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
        void onDeleteHistoryItemConfirmOk(long id);
    }
}
