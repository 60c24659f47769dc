/*
 * Replacement for the SectionCursorAdapter library, whose served 1.0.x releases lack the members
 * HistoryListAdapter and HistoryListFragment call. A CursorAdapter whose list puts a section row
 * before each run of cursor rows with the same getSectionFromCursor value; list positions count
 * those section rows as well as the cursor rows.
 */
package com.twotoasters.sectioncursoradapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.ArrayList;

public abstract class SectionCursorAdapter extends CursorAdapter {
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Marks a section row in mCursorRows.
     */
    private static final int SECTION_ROW = -1;

    /**
     * For each list position: the cursor row it shows, or SECTION_ROW, and the section it is in.
     */
    private final ArrayList<Integer> mCursorRows = new ArrayList<>();
    private final ArrayList<Object> mSections = new ArrayList<>();

    public SectionCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        buildSections(cursor);
    }

    protected abstract Object getSectionFromCursor(Cursor cursor);

    protected abstract View newSectionView(Context context, Object section, ViewGroup parent);

    protected abstract void bindSectionView(View view, Context context, int position, Object section);

    protected abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindItemView(View view, Context context, int position, Cursor cursor);

    /**
     * The sections are rebuilt before the observers hear of the new cursor.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    private void buildSections(Cursor cursor) {
        mCursorRows.clear();
        mSections.clear();
        if (cursor == null) {
            return;
        }
        Object current = null;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            Object section = getSectionFromCursor(cursor);
            if (row == 0 || !section.equals(current)) {
                current = section;
                mCursorRows.add(SECTION_ROW);
                mSections.add(section);
            }
            mCursorRows.add(row);
            mSections.add(section);
        }
    }

    public boolean isSection(int position) {
        return mCursorRows.get(position) == SECTION_ROW;
    }

    /**
     * The number of cursor rows under the section row at sectionPosition.
     */
    public int getItemsInSectionCount(int sectionPosition) {
        int count = 0;
        for (int i = sectionPosition + 1; i < mCursorRows.size() && !isSection(i); i++) {
            count++;
        }
        return count;
    }

    public int getCountNoSections() {
        Cursor cursor = getCursor();
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getCount() {
        return mCursorRows.size();
    }

    /**
     * A section row gives its section, a cursor row the cursor moved to that row.
     */
    @Override
    public Object getItem(int position) {
        return isSection(position) ? mSections.get(position) : super.getItem(mCursorRows.get(position));
    }

    /**
     * Cursor rows keep their _id, so the ids stay stable; section rows get negative ids.
     */
    @Override
    public long getItemId(int position) {
        return isSection(position) ? -1 - position : super.getItemId(mCursorRows.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            Object section = mSections.get(position);
            View view = convertView != null ? convertView : newSectionView(mContext, section, parent);
            bindSectionView(view, mContext, position, section);
            return view;
        }
        Cursor cursor = getCursor();
        cursor.moveToPosition(mCursorRows.get(position));
        View view = convertView != null ? convertView : newItemView(mContext, cursor, parent);
        bindItemView(view, mContext, position, cursor);
        return view;
    }

    /**
     * CursorAdapter's own getView is replaced above; these serve its other callers with item views.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, mCursorRows.indexOf(cursor.getPosition()), cursor);
    }
}
