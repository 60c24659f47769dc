/*
 * Shows a title, a message and two buttons from three string resources that a subclass fixes in
 * its no-argument constructor. The positive button calls the subclass's onConfirmed and then
 * dismisses, and the negative button only dismisses. Because the ids come from the constructor and
 * not from saved state, a dialog that the fragment manager recreates through that constructor
 * shows the same texts.
 */
package com.woxthebox.zephyr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.woxthebox.zephyrsensor.R;

/**
 * A question in the style of InfoDialog: a title, a message, a positive button that runs
 * onConfirmed and a cancel button that only closes.
 */
abstract class ConfirmDialog extends DialogFragment {
    /**
     * Resource ids for the title, message and positive-button text. In the shown code they are set
     * only by the constructor and are not put in the arguments bundle.
     */
    private final int mTitleId;
    private final int mMessageId;
    private final int mPositiveTextId;

    ConfirmDialog(int titleId, int messageId, int positiveTextId) {
        mTitleId = titleId;
        mMessageId = messageId;
        mPositiveTextId = positiveTextId;
    }

    abstract void onConfirmed();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflated layout's root must be a DialogView, or this cast throws. Its setters return
        // the view itself, which is why the calls below can chain.
        DialogView view = (DialogView) View.inflate(getActivity(), R.layout.dialog_three_buttons, null);

        view.setTitle(mTitleId)
                .setMessage(mMessageId)
                .setPositiveButton(mPositiveTextId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The subclass acts first and the dialog closes after, so onConfirmed
                        // still runs inside the dialog fragment that holds the arguments and the
                        // target.
                        onConfirmed();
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
