/*
 * Asks before the selected sessions are deleted. newInstance puts the id array in the arguments
 * and sets the target fragment, and onConfirmed reads the array back and passes it to the target
 * cast to Callback. An empty array is not rejected: the dialog still shows and the callback
 * receives whatever array the arguments hold.
 */
package com.woxthebox.zephyr.ui.dialog;

import android.app.Fragment;
import android.os.Bundle;

import com.woxthebox.zephyrsensor.R;

/**
 * Asks before the selected sessions are deleted. The positive button hands their ids to the target
 * fragment's Callback.
 */
public class DeleteSelectedHistoryItemsConfirmDialog extends ConfirmDialog {
    private static final String ARG_SESSION_IDS = "sessionIds";

    public DeleteSelectedHistoryItemsConfirmDialog() {
        super(R.string.dialog_delete_selected_history_items_title, R.string.dialog_delete_selected_history_items_text,
                R.string.menu_delete);
    }

    /**
     * The array is kept in the arguments so that a recreated dialog still deletes the same
     * sessions.
     */
    public static DeleteSelectedHistoryItemsConfirmDialog newInstance(Fragment targetFragment, long[] sessionIds) {
        DeleteSelectedHistoryItemsConfirmDialog dialog = new DeleteSelectedHistoryItemsConfirmDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_SESSION_IDS, sessionIds);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    /**
     * getLongArray returns null if the key was never set, which can only happen when the dialog is
     * built without newInstance.
     */
    @Override
    void onConfirmed() {
        ((Callback) getTargetFragment()).onDeleteSelectedHistoryItemsConfirmOk(getArguments().getLongArray(ARG_SESSION_IDS));
    }

    public interface Callback {
        void onDeleteSelectedHistoryItemsConfirmOk(long[] sessionIds);
    }
}
