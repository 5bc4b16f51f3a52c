package com.telvedex.my.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Sectioned adapter for AmazingListView: rows of a section follow each other, the first row of a
 * section shows the section header, and the list keeps the current section's header pinned.
 * Paging: while hasMorePages is set, scrolling to the end asks onNextPageRequested for the next page.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    protected boolean hasMorePages;
    /**
     * The page counter starts at 1, so the first request asks for page 2.
     */
    private int page = 1;

    protected abstract void onNextPageRequested(int page);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        // Only the first row of a section gets its header shown. A row with a negative section
        // gets none.
        bindSectionHeader(v, position, section >= 0 && getPositionForSection(section) == position);
        return v;
    }

    /** GONE with no rows, PUSHED_UP on the last row of a section that another follows, else VISIBLE. */
    public int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getCount()) return PINNED_HEADER_GONE;
        int section = getSectionForPosition(position);
        if (section < 0) return PINNED_HEADER_GONE;
        // Example: a section covers rows 0-4 and the next starts at 5, so row 4 is PUSHED_UP. The
        // next > position check keeps a last section, whose next start is not after it, VISIBLE.
        int next = getPositionForSection(section + 1);
        return next > position && position == next - 1 ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only an AmazingListView has a pinned header to move.
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
        // An empty list never asks for a page. The flag is cleared first so later scroll events
        // ask nothing until the subclass sets hasMorePages again.
        if (hasMorePages && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            hasMorePages = false;
            onNextPageRequested(++page);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
