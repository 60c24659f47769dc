/*
 * Turns a cursor of sessions into a list grouped by month. Each row's start time gives a
 * month-and-year section key, the section adapter base class adds header rows for it, and item
 * rows show date, start time, duration and average heart rate. StickySectionsContainer also uses
 * this adapter: it asks which sections surround a list position and reuses the same header view
 * code. An action-mode flag shows or hides each row's checkbox and forces a rebind when it
 * changes.
 */
package com.woxthebox.zephyr.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.twotoasters.sectioncursoradapter.SectionCursorAdapter;
import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;
import com.woxthebox.zephyr.view.StickySectionsContainer;
import com.woxthebox.zephyrsensor.R;

import java.util.Formatter;
import java.util.Locale;

public class HistoryListAdapter extends SectionCursorAdapter implements StickySectionsContainer.StickySectionsAdapter {
    private boolean mIsInActionMode;
    private Context mContext;

    public HistoryListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
    }

    public void setIsInActionMode(boolean isInActionMode) {
        // Notifies only on a real change, so setting the same value does not rebind every visible
        // row.
        if (mIsInActionMode != isInActionMode) {
            mIsInActionMode = isInActionMode;
            notifyDataSetChanged();
        }
    }

    public boolean isInActionMode() {
        return mIsInActionMode;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return !isSection(position);
    }

    @Override
    protected Object getSectionFromCursor(Cursor cursor) {
        long startDateTime = cursor.getLong(cursor.getColumnIndex(SessionContract.COLUMN_START_TIME));
        // The returned string is both the grouping key and the header text that bindSectionView
        // shows.
        return Utils.dateWithMonthAndYear(mContext, startDateTime);
    }

    @Override
    protected View newSectionView(Context context, Object section, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.history_list_item_section, parent, false);
    }

    @Override
    protected void bindSectionView(View view, Context context, int position, Object section) {
        TextView sectionText = (TextView) view.findViewById(R.id.section_text);
        sectionText.setText((String) section);

        // The number of sessions under this header picks the plural form and fills in the count.
        int items = getItemsInSectionCount(position);
        String itemsText = context.getResources().getQuantityString(R.plurals.history_list_item_section_items,
                items, items);
        sectionText = (TextView) view.findViewById(R.id.section_text_items);
        sectionText.setText(itemsText);
    }

    /**
     * Walks back from forPosition to the nearest header and forward to the next one. For example,
     * with headers at 0 and 5, position 3 gives {0, 5} and returns the text of header 0; position
     * 7 with no later header gives {5, -1}.
     */
    @Override
    public String getCurrentAndNextSectionPositionsForListPosition(int forPosition, int[] outCurrentAndNextSectionPositions) {
        // Position 0 is always a section row when the list has rows.
        int current = forPosition;
        while (current > 0 && !isSection(current)) {
            current--;
        }
        int next = forPosition + 1;
        while (next < getCount() && !isSection(next)) {
            next++;
        }
        outCurrentAndNextSectionPositions[0] = current;
        outCurrentAndNextSectionPositions[1] = next < getCount() ? next : -1;
        // The cast relies on getItem returning the section String at a header position.
        return (String) getItem(current);
    }

    @Override
    public View newSectionView(Context context, ViewGroup parent) {
        // The section layout does not use the section value, so null is passed.
        return newSectionView(context, null, parent);
    }

    @Override
    public void bindSectionView(Context context, View sectionView, int forPosition) {
        bindSectionView(sectionView, context, forPosition, getItem(forPosition));
    }

    @Override
    protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.history_list_item, parent, false);

        // The holder caches the child views so that binding skips repeated findViewById lookups.
        ViewHolder holder = new ViewHolder();
        holder.averageHeartRate = (TextView) rootView.findViewById(R.id.list_item_average_heart_rate);
        holder.date = (TextView) rootView.findViewById(R.id.list_item_date);
        holder.startTime = (TextView) rootView.findViewById(R.id.list_item_start_time);
        holder.duration = (TextView) rootView.findViewById(R.id.list_item_duration);
        holder.checkBox = (CheckBox) rootView.findViewById(R.id.list_item_checkbox);
        holder.divider = rootView.findViewById(R.id.list_item_divider);
        rootView.setTag(holder);

        return rootView;
    }

    @Override
    protected void bindItemView(View view, Context context, int position, Cursor cursor) {
        long startTime = cursor.getLong(cursor.getColumnIndex(SessionContract.COLUMN_START_TIME));
        long duration = cursor.getLong(cursor.getColumnIndex(SessionContract.COLUMN_DURATION));
        int heartRateAverage = cursor.getInt(cursor.getColumnIndex(SessionContract.COLUMN_AVERAGE_HEART_RATE));
        int heartRateMax = cursor.getInt(cursor.getColumnIndex(SessionContract.COLUMN_MAX_HEART_RATE));
        String date = Utils.dateWithDayAndMonth(context, startTime);
        // formatDateRange writes into timeBuilder through the Formatter. The time is copied out
        // with toString() before the same builder is passed to formatElapsedTime.
        StringBuilder timeBuilder = new StringBuilder(25);
        Formatter timeFormatter = new Formatter(timeBuilder, Locale.US);
        String time = DateUtils.formatDateRange(mContext, timeFormatter, startTime, startTime, DateUtils.FORMAT_SHOW_TIME).toString();
        // Duration is stored in milliseconds and converted to seconds here, for example 125000
        // becomes 125.
        String strDuration = Utils.formatElapsedTime(timeBuilder, duration / 1000);

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.averageHeartRate.setText(String.valueOf(heartRateAverage));
        holder.duration.setText(context.getString(R.string.history_list_item_duration, strDuration));
        holder.date.setText(date);
        holder.startTime.setText(time);
        // The max heart rate, duration string and start time are not shown in the row; they are
        // kept on the tag for code that reads the holder.
        holder.maxHeartRate = heartRateMax;
        holder.durationString = strDuration;
        holder.checkBox.setVisibility(mIsInActionMode ? View.VISIBLE : View.GONE);
        holder.startDateTime = startTime;

        // The divider appears only under the last row of a section, that is, the final list row or
        // a row followed by a header.
        if (position == getCount() - 1 || isSection(position + 1)) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        public TextView averageHeartRate;
        public TextView date;
        public TextView startTime;
        public TextView duration;
        public CheckBox checkBox;
        public View divider;
        public int maxHeartRate;
        public String durationString;
        public long startDateTime;
    }
}
