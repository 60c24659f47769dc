/*
 * Asks before one session is deleted. newInstance stores the session id in the arguments bundle
 * and makes the caller the target fragment. On confirmation the id is read back and handed to the
 * target, which is cast to Callback, so a target that lacks Callback fails with a
 * ClassCastException only when the user confirms.
 */
package com.woxthebox.zephyr.ui.dialog;

import android.app.Fragment;
import android.os.Bundle;

import com.woxthebox.zephyrsensor.R;

/**
 * Asks before one session is deleted. The positive button hands the session id to the target
 * fragment's Callback.
 */
public class DeleteHistoryItemConfirmDialog extends ConfirmDialog {
    private static final String ARG_SESSION_ID = "sessionId";

    public DeleteHistoryItemConfirmDialog() {
        super(R.string.dialog_delete_history_item_title, R.string.dialog_delete_history_item_text, R.string.menu_delete);
    }

    /**
     * The id travels in the arguments rather than in a field, so it is still there when the dialog
     * is recreated through the no-argument constructor. Request code 0 is not read here.
     */
    public static DeleteHistoryItemConfirmDialog newInstance(Fragment targetFragment, long sessionId) {
        DeleteHistoryItemConfirmDialog dialog = new DeleteHistoryItemConfirmDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SESSION_ID, sessionId);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    @Override
    void onConfirmed() {
        ((Callback) getTargetFragment()).onDeleteHistoryItemConfirmOk(getArguments().getLong(ARG_SESSION_ID));
    }

    public interface Callback {
        void onDeleteHistoryItemConfirmOk(long id);
    }
}
