/*
 * Draws a pinned section header over the top of the list, fed by an AmazingAdapter that also
 * serves as the scroll listener. On each scroll the adapter calls configureHeaderView with the
 * first visible row. That method asks the adapter for the header state and offsets and fades the
 * header when a section is ending. It tells the listener only when the header's visibility or
 * section changes. onMeasure and onLayout size and place the header, and dispatchDraw paints it
 * after the rows so it sits on top.
 */
package com.telvedex.my.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that pins the current section's header (from an AmazingAdapter) at its top, pushing it
 * up when the next section arrives. A listener hears when the header shows or changes section; if
 * it moves the header into another layout, this list no longer measures or draws it.
 */
public class AmazingListView extends ListView {

    public interface OnAmazingListViewListner {
        void onHeaderViewVisible(boolean isPinnedHeaderViewVisible, int position, View header);
    }

    private View header;
    private int headerWidth, headerHeight;
    private boolean headerVisible, lastVisible;
    /**
     * -2 matches neither a real section nor the -1 used when hidden, so the next
     * configureHeaderView always notifies the listener.
     */
    private int lastSection = -2;
    private AmazingAdapter adapter;
    private OnAmazingListViewListner listener;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        if (header != null) {
            // measureChild needs layout params, so defaults are supplied when the view has none.
            if (header.getLayoutParams() == null) header.setLayoutParams(generateDefaultLayoutParams());
            setFadingEdgeLength(0);
        }
        resetHeader();
        requestLayout();
    }

    public void setListener(OnAmazingListViewListner listener) {
        this.listener = listener;
        resetHeader();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type leaves adapter null, so no header is configured and the scroll
        // listener is cleared.
        this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
        resetHeader();
        super.setAdapter(adapter);
        setOnScrollListener(this.adapter);
    }

    private void resetHeader() {
        headerVisible = false;
        lastSection = -2;
    }

    private boolean ownsHeader() {
        // A header with a parent belongs to another layout, so this list stops measuring, laying
        // out and drawing it.
        return header != null && header.getParent() == null;
    }

    public void configureHeaderView(int position) {
        if (header == null || adapter == null) return;
        int state = adapter.getPinnedHeaderState(position);
        boolean visible = state != AmazingAdapter.PINNED_HEADER_GONE;
        int y = 0, alpha = 255;
        View first = getChildAt(0);
        int h = header.getHeight();
        if (state == AmazingAdapter.PINNED_HEADER_PUSHED_UP && first != null && h > 0 && first.getBottom() < h) {
            // Pushes the header up by the overlap and fades it. With h 60 and the first row's
            // bottom at 20, y is -40 and alpha is 255 * 20 / 60 = 85.
            y = first.getBottom() - h;
            alpha = 255 * (h + y) / h;
        }
        if (visible) {
            adapter.configurePinnedHeader(header, position, alpha);
            // Laid out again only when its top has moved, using the size taken in onMeasure.
            if (ownsHeader() && header.getTop() != y) header.layout(0, y, headerWidth, headerHeight + y);
        }
        headerVisible = visible;
        int section = visible ? adapter.getSectionForPosition(position) : -1;
        if (listener != null && (visible != lastVisible || section != lastSection)) {
            lastVisible = visible;
            lastSection = section;
            listener.onHeaderViewVisible(visible, position, header);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ownsHeader()) {
            // Measured with the list's own specs so that it can span the list's width.
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
            headerWidth = header.getMeasuredWidth();
            headerHeight = header.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (ownsHeader()) {
            header.layout(0, 0, headerWidth, headerHeight);
            // Reapplies the scroll offset that the reset to top 0 just above removed.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && ownsHeader()) {
            // Drawn after the rows so that it covers them.
            drawChild(canvas, header, getDrawingTime());
        }
    }
}
