package com.woxthebox.zephyr.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.woxthebox.zephyr.provider.Session;

/**
 * Non-cancelable progress dialog. It builds the CSV send intent on a background thread and hands
 * the result to the target fragment.
 */
public class ExportToCSVDialogFragment extends DialogFragment {

    private static final String KEY_SESSION_IDS = "sessionIds";

    private Context mAppContext;
    private ExportAsyncTask mExportTask;
    private long[] mSessionIds;

    public static ExportToCSVDialogFragment newInstance(Fragment targetFragment, long[] sessionIds) {
        ExportToCSVDialogFragment dialog = new ExportToCSVDialogFragment();
        // The target is checked here so the Callback cast in onPostExecute cannot fail. A null
        // target throws NullPointerException from toString instead.
        if (targetFragment instanceof Callback) {
            dialog.setTargetFragment(targetFragment, 0);
            Bundle args = new Bundle();
            args.putLongArray(KEY_SESSION_IDS, sessionIds);
            dialog.setArguments(args);
        } else {
            throw new ClassCastException(targetFragment.toString() + " must implement Callback");
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Retaining the instance keeps mExportTask across configuration changes, so one export runs
        // instead of a new one per recreated activity.
        setRetainInstance(true);
        mSessionIds = getArguments().getLongArray(KEY_SESSION_IDS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The background task uses the application context, not the activity, which can be
        // destroyed while the export runs.
        mAppContext = getActivity().getApplicationContext();

        // After recreation the retained task is still set and keeps running; a second one is not
        // started.
        if (mExportTask == null) {
            mExportTask = new ExportAsyncTask();
            mExportTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Exporting to CSV");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private class ExportAsyncTask extends AsyncTask<Void, Void, Intent> {
        private long mStartTime;

        @Override
        protected Intent doInBackground(Void... params) {
            mStartTime = System.currentTimeMillis();
            Intent exportIntent = Session.createSendAsCSVIntent(mAppContext, mSessionIds);
            // Example: an export taking 300 ms is followed by a 700 ms sleep. One taking 1000 ms
            // or more returns at once.
            long timeDiff = System.currentTimeMillis() - mStartTime;
            // Add delay if the task ran less than one second, so the progress dialog stays visible for at least a second.
            if (timeDiff < 1000) {
                try {
                    Thread.sleep(1000 - timeDiff);
                } catch (InterruptedException e) {} // Ignore if we get interrupted
            }
            return exportIntent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);
            // The target may be gone by now. The intent is then dropped, but the dialog is still
            // dismissed, also when the activity has already saved its state.
            if (getTargetFragment() != null) {
                ((Callback) getTargetFragment()).onExportFinished(result);
            }
            dismissAllowingStateLoss();
        }
    }

    public interface Callback {
        void onExportFinished(Intent exportIntent);
    }
}
