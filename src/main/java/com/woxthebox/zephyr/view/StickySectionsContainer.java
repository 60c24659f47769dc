/*
 * Keeps a floating header over a ListView that shows the section of the topmost visible row. The
 * header is pushed up when the next section's row reaches it. After inflation the container finds
 * the list and listens to its scrolling. setAdapter takes an adapter that must also be a
 * StickySectionsAdapter and adds the header on top. updateStickySection rebinds the header on
 * section changes or forced binds, then offsets it.
 */
package com.woxthebox.zephyr.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class StickySectionsContainer extends FrameLayout {

    public interface StickySectionsAdapter {

        /**
         * Populates the positions of the current and the next sticky section. Returns the section name for the position
         */
        String getCurrentAndNextSectionPositionsForListPosition(int forPosition, int[] outCurrentAndNextSectionPositions);

        /** Inflates the custom sticky section view. */
        View newSectionView(Context context, ViewGroup parent);

        /** Binds the already inflated sticky section view for the given position. */
        void bindSectionView(Context context, View sectionView, int forPosition);
    }

    private ListView mListView;
    private StickySectionsAdapter mStickyAdapter;
    private View mSectionView;
    private String mCurrentStickySectionName;
    /**
     * Scratch array reused for every lookup. Index 0 holds the current section's list position and
     * index 1 the next section's, each -1 when absent.
     */
    private int[] mSectionPos = new int[2];

    public StickySectionsContainer(Context context) {
        super(context);
    }

    public StickySectionsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickySectionsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnScrollListener(new ListViewOnScrollListener());
    }

    public void setAdapter(final BaseAdapter adapter) {
        // This cast fails unless the adapter also implements StickySectionsAdapter. The header is
        // added after the inflated children, so the FrameLayout draws it above the list.
        mStickyAdapter = (StickySectionsAdapter) adapter;
        mSectionView = mStickyAdapter.newSectionView(getContext(), this);
        mSectionView.setClickable(true);
        addView(mSectionView);

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Data changes force a rebind, because the section at the same position may have
                // new content even when its name is unchanged.
                updateStickySection(mListView.getFirstVisiblePosition(), mListView.getChildCount(), adapter.getCount(), true);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                if (mSectionView != null) {
                    mSectionView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /** Update sticky section based on list view position. */
    private void updateStickySection(int firstVisiblePosition, int visibleItemCount, int totalItemCount, boolean forceBind) {
        // An empty list or a list with no visible rows hides the header instead of asking the
        // adapter about a position.
        if (totalItemCount > 0 && visibleItemCount > 0 && firstVisiblePosition >= 0) {
            mSectionPos[0] = -1;
            mSectionPos[1] = -1;
            String stickySectionName =
                    mStickyAdapter.getCurrentAndNextSectionPositionsForListPosition(firstVisiblePosition, mSectionPos);
            // Comparing names rather than positions means that scrolling within one section causes
            // no rebind.
            boolean changed = !stickySectionName.equals(mCurrentStickySectionName);
            mCurrentStickySectionName = stickySectionName;

            if (mSectionPos[0] != -1) {
                if (changed || forceBind) {
                    mStickyAdapter.bindSectionView(getContext(), mSectionView, mSectionPos[0]);
                    // Measuring at the container's exact width with unbounded height lets the
                    // rebound header size itself to its new content.
                    mSectionView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }

                // Position current section view, top will be clipped by FrameLayout.
                // If the next section is visible at top, it will translate current section out of sight.
                View nextSectionView = getSectionView(mSectionPos[1]);
                int offset = 0;
                if (nextSectionView != null) {
                    // Example: a header height of 50 and a next-section row top of 30 give an
                    // offset of -20, sliding the header up by 20. A top of 50 or more leaves the
                    // offset at 0.
                    if (nextSectionView.getTop() < mSectionView.getHeight()) {
                        offset = nextSectionView.getTop() - mSectionView.getHeight();
                        if (offset >= 0) {
                            offset = 0;
                        }
                    }
                }
                mSectionView.setTranslationY(offset);
            }

            mSectionView.setVisibility(mSectionPos[0] != -1 ? View.VISIBLE : View.INVISIBLE);
        } else if (mSectionView != null) {
            mSectionView.setVisibility(View.INVISIBLE);
        }
    }

    private View getSectionView(int position) {
        for (int i = 0, n = mListView.getChildCount(); i < n; i++) {
            View child = mListView.getChildAt(i);
            if (mListView.getPositionForView(child) == position) {
                return child;
            }
        }
        return null;
    }

    private class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The container takes the list's single scroll listener slot, so it forwards events to
            // the list itself when the list implements the listener interface.
            if (mListView instanceof AbsListView.OnScrollListener) {
                ((AbsListView.OnScrollListener) mListView).onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mListView instanceof AbsListView.OnScrollListener) {
                ((AbsListView.OnScrollListener) mListView).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            // Scroll updates never force a bind, so scrolling rebinds the header only when the
            // section name changes.
            updateStickySection(firstVisibleItem, visibleItemCount, totalItemCount, false);
        }
    }
}
