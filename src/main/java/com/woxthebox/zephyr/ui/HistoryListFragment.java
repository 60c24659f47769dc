/*
 * Shows the stored sessions as a list with sticky section headers and lets the user check several
 * rows in a contextual action mode to delete them or send them as CSV. Rows come from the
 * all-sessions loader that Session creates: LoaderCallback swaps its cursor into the shared
 * HistoryListAdapter, which both the ListView and the sticky-header container display. mActionMode
 * is the shared state: every click, long-press, menu and result path checks it to choose between
 * selection and navigation. The delete and export dialogs call back into this fragment, and those
 * callbacks end the action mode.
 */
package com.woxthebox.zephyr.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.woxthebox.zephyr.ControllerInterface;
import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.provider.Session;
import com.woxthebox.zephyr.ui.dialog.DeleteSelectedHistoryItemsConfirmDialog;
import com.woxthebox.zephyr.ui.dialog.ExportToCSVDialogFragment;
import com.woxthebox.zephyr.view.StickySectionsContainer;
import com.woxthebox.zephyrsensor.R;

public class HistoryListFragment extends ListFragment implements DeleteSelectedHistoryItemsConfirmDialog.Callback, ExportToCSVDialogFragment.Callback {
	/**
	 * Saved in onSaveInstanceState and read in onActivityCreated to restart the action mode;
	 * because onCreateActionMode clears choices, a restarted mode begins with no rows checked.
	 */
	private static final String KEY_IN_ACTION_MODE = "in_action_mode";
	/**
	 * onActivityResult ends the action mode whenever the send activity started with this code
	 * returns, whatever its result code.
	 */
	private static final int CODE_SEND_AS_CSV = 1;

	private StickySectionsContainer mStickyHeadersContainer;
	private ActionMode.Callback mActionModeCallback;
	private LoaderCallback mLoaderCallback;
	private ControllerInterface mCallback;
	private HistoryListAdapter mListAdapter;
	private ActionMode mActionMode;
	private View mProgressView;

	public static HistoryListFragment newInstance() {
		return new HistoryListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrown with the activity's name so a host that lacks ControllerInterface fails at
		// attach, not at the first menu or click.
		try {
			mCallback = (ControllerInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Callback");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// onPrepareOptionsMenu checks for this null before using the controller.
		mCallback = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created with no cursor; rows appear only after onLoadFinished swaps one in.
		mListAdapter = new HistoryListAdapter(getActivity(), null, 0);
		// Built here rather than as field initializers because ActionModeCallback's fields call
		// getActivity() and getResources(), which need the fragment attached.
		mActionModeCallback = new ActionModeCallback();
		mLoaderCallback = new LoaderCallback();

		if (savedInstanceState == null) {
			// We send this here because we want to send it only once
			GoogleAnalyticsHelper.getInstance().sendHistoryListScreenView(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.history, container, false);
		mProgressView = view.findViewById(R.id.progress_container);
		// Stays visible until the first load finishes.
		mProgressView.setVisibility(View.VISIBLE);
		mStickyHeadersContainer = (StickySectionsContainer) view.findViewById(R.id.sticky_headers_container);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mListAdapter);
		mStickyHeadersContainer.setAdapter(mListAdapter);
		final ListView listView = getListView();
		// Multiple-choice mode makes the ListView track checked rows, which getCheckedItemCount
		// and getCheckedItemIds read.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// With the mode running, a long press toggles the row and unchecking the last one
				// ends the mode; otherwise the mode starts first and the row is checked after,
				// since onCreateActionMode clears all choices.
				if (mActionMode != null) {
					listView.setItemChecked(position, !listView.isItemChecked(position));
					if (listView.getCheckedItemCount() == 0) {
						mActionMode.finish();
					}
				} else {
					mActionMode = listView.startActionMode(mActionModeCallback);
					listView.setItemChecked(position, true);
				}
				// Re-runs onPrepareActionMode so the count title and the delete and send items
				// follow the new selection.
				if (mActionMode != null) {
					mActionMode.invalidate();
				}
				return true;
			}
		});

		if (savedInstanceState != null) {
			final boolean isInActionMode = savedInstanceState.getBoolean(KEY_IN_ACTION_MODE);
			if (isInActionMode) {
				mActionMode = listView.startActionMode(mActionModeCallback);
			}
		}
		// Loader id 0 is the only loader; initLoader reconnects to an existing one after
		// recreation instead of starting a new query.
		getLoaderManager().initLoader(0, null, mLoaderCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Assumes the host is an AppCompatActivity with a support action bar.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.title_history);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_IN_ACTION_MODE, mActionMode != null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_SEND_AS_CSV && mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the navigation drawer is open this fragment contributes no menu items.
		if (!mCallback.isNavigationDrawerVisible()) {
			inflater.inflate(R.menu.history_list_menu, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mCallback != null) {
			if (!mCallback.isNavigationDrawerVisible()) {
				final MenuItem item = menu.findItem(R.id.menu_delete_heart_rates);
				// The delete entry is hidden when the list is empty; onLoadFinished invalidates
				// the menu so this is recomputed after each load.
				item.setVisible(getListView().getCount() > 0);
			} else if (mActionMode != null) {
				// Opening the drawer ends any running selection.
				mActionMode.finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_delete_heart_rates) {
			// Starts selection with nothing checked; delete and send stay hidden until a row is
			// checked.
			mActionMode = getListView().startActionMode(mActionModeCallback);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// In multiple-choice mode the ListView has already toggled the clicked row, so only the
		// count needs handling: zero ends the mode, otherwise the title and items refresh.
		if (mActionMode != null) {
			if (list.getCheckedItemCount() == 0) {
				mActionMode.finish();
			} else {
				mActionMode.invalidate();
			}
		} else {
			// The row's tag holds the ViewHolder, so the detail screen gets the session id plus
			// the values already shown in that row.
			final HistoryListAdapter.ViewHolder holder = (HistoryListAdapter.ViewHolder) view.getTag();
			final HistoryDetailViewFragment detailFragment = HistoryDetailViewFragment
					.newInstance(id, holder.startDateTime, holder.startTime.getText().toString(), holder.durationString, holder.averageHeartRate.getText().toString(), String.valueOf(holder.maxHeartRate));
			mCallback.showFragment(detailFragment, true);
		}
	}

	@Override
	public void onDeleteSelectedHistoryItemsConfirmOk(long[] sessionIds) {
		// Deletion runs asynchronously; the mode ends at once without waiting for it.
		Session.deleteSessionsByIdAsync(getActivity(), sessionIds);
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the mode together with the view, so that onDestroyActionMode still finds a list to
		// clear.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onExportFinished(Intent intent) {
		// The export callback can arrive after the fragment is detached; then no send activity is
		// started.
		if (getActivity() != null) {
			startActivityForResult(intent, CODE_SEND_AS_CSV);
		}
	}

	private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return Session.createAllSessionsLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mListAdapter.swapCursor(data);
			mProgressView.setVisibility(View.GONE);
			if (mActionMode != null) {
				mActionMode.invalidate();
			}
			// Each load refreshes the options menu so the delete item, shown only when the count
			// is above 0, follows the loaded list.
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor so the reset loader's data is no longer read.
			mListAdapter.swapCursor(null);
		}
	}

	private class ActionModeCallback implements ActionMode.Callback {
		/**
		 * Filled anew on each title tap with one or two entries, depending on the current
		 * selection.
		 */
		private ArrayAdapter<CharSequence> mListPopupAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
		private String mSelectAll = getResources().getString(R.string.history_list_spinner_select_all);
		private String mUnselectAll = getResources().getString(R.string.history_list_spinner_unselect_all);

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color_cab_mode));
			}

			mode.getMenuInflater().inflate(R.menu.history_list_context_menu, menu);
			final View customView = View.inflate(getActivity(), R.layout.history_list_spinner_title, null);

			final ListPopupWindow listPopup = new ListPopupWindow(getActivity());
			listPopup.setAdapter(mListPopupAdapter);
			listPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.spinner_popup_width));
			listPopup.setAnchorView(customView);
			listPopup.setModal(true);
			listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final ListView listView = getListView();
					// The choice is matched by text against mSelectAll, so it checks or unchecks
					// every session row. Section headers are skipped: with 2 headers and 5
					// sessions, count is 7 and setItemChecked runs 5 times.
					boolean checked = mListPopupAdapter.getItem(position).equals(mSelectAll);
					final int count = mListAdapter.getCount();
					for (int i = 0; i < count; i++) {
						if (!mListAdapter.isSection(i)) {
							listView.setItemChecked(i, checked);
						}
					}
					listPopup.dismiss();
					mActionMode.invalidate();
				}
			});
			mode.setCustomView(customView);

			customView.findViewById(R.id.spinner_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Compares session rows only, without headers. With 5 sessions, 5 checked
					// offers just "unselect all", 0 checked offers just "select all", and 3
					// checked offers both. An empty list counts as all checked.
					final boolean allChecked = mListAdapter.getCountNoSections() == getListView().getCheckedItemCount();
					final boolean noneChecked = getListView().getCheckedItemCount() == 0;

					mListPopupAdapter.clear();
					if (allChecked) {
						mListPopupAdapter.add(mUnselectAll);
					} else if (noneChecked) {
						mListPopupAdapter.add(mSelectAll);
					} else {
						mListPopupAdapter.add(mSelectAll);
						mListPopupAdapter.add(mUnselectAll);
					}
					listPopup.show();
				}
			});

			// Set here as well as from startActionMode's return, so the field also points at the
			// mode while it is being created.
			mActionMode = mode;
			// Tells the adapter to draw rows in their selection style until onDestroyActionMode
			// resets it.
			mListAdapter.setIsInActionMode(true);
			getListView().clearChoices();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The delete and send items are shown only when at least one row is checked, and the
			// title is formatted with the count.
			final int checkedCount = getListView().getCheckedItemCount();
			final MenuItem deleteItem = menu.findItem(R.id.menu_delete);
			deleteItem.setVisible(checkedCount > 0);
			final MenuItem sendAsCsvItem = menu.findItem(R.id.menu_send_as_csv);
			sendAsCsvItem.setVisible(checkedCount > 0);
			final TextView spinnerTitle = (TextView) mode.getCustomView().findViewById(R.id.spinner_title);
			spinnerTitle.setText(getString(R.string.history_list_spinner_title, checkedCount));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					// The checked session ids go to the confirm dialog, which calls
					// onDeleteSelectedHistoryItemsConfirmOk.
					DeleteSelectedHistoryItemsConfirmDialog.newInstance(HistoryListFragment.this, getListView().getCheckedItemIds())
							.show(getFragmentManager(), "dialog");
					return true;
				case R.id.menu_send_as_csv:
					// The export dialog later calls onExportFinished with the intent to start.
					ExportToCSVDialogFragment.newInstance(HistoryListFragment.this, getListView().getCheckedItemIds()).show(getFragmentManager(), null);
					return true;
			}
			// Other items are left unhandled.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
			}
			// Clearing choices and nulling mActionMode returns clicks to opening the detail
			// screen.
			getListView().clearChoices();
			mListAdapter.setIsInActionMode(false);
			mActionMode = null;
		}
	}
}
