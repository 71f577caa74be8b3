/*
 * Stand-in for PinnedSectionListView as bundled with the pull-to-refresh library in the fork this
 * app uses (load-more and section callbacks). Own code, written from the app's calls: a ListView
 * that draws the section row of the topmost section pinned at its top, tells a
 * SectionChangedListener the adapter position of that section row whenever it changes, and calls
 * OnLoadMoreListener.onLoadMore() once when the user scrolls to the end, not again until
 * onLoadComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    /** An adapter whose rows of some view types are section rows. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface SectionChangedListener {
        void onSectionChanged(int position);
    }

    private OnScrollListener delegate;
    private OnLoadMoreListener onLoadMoreListener;
    private SectionChangedListener sectionChangedListener;
    private boolean loading;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /** Adapter position of the section the top row belongs to, -1 for none. */
    private int currentSection = -1;
    private View pinnedView;
    private int pinnedViewType = -1;
    private int pinnedSection = -1;
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (delegate != null) {
                    delegate.onScrollStateChanged(view, state);
                }
                if (getCount() > 0 && getLastVisiblePosition() >= getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (delegate != null) {
                    delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updateSection(firstVisibleItem);
                if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        delegate = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        currentSection = -1;
        pinnedView = null;
        pinnedViewType = -1;
        super.setAdapter(adapter);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setSectionChangedListener(SectionChangedListener listener) {
        sectionChangedListener = listener;
    }

    /** Ends the load-more state, so reaching the end asks for more again. */
    public void onLoadComplete() {
        loading = false;
    }

    private void loadMore() {
        if (!loading && onLoadMoreListener != null) {
            loading = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    private PinnedSectionListAdapter sectionAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isSection(PinnedSectionListAdapter adapter, int position) {
        return position >= 0 && position < adapter.getCount()
                && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updateSection(int firstVisibleItem) {
        PinnedSectionListAdapter adapter = sectionAdapter();
        if (adapter == null) {
            pinnedView = null;
            return;
        }
        int headers = getHeaderViewsCount();
        int section = -1;
        for (int p = Math.min(firstVisibleItem - headers, adapter.getCount() - 1); p >= 0; p--) {
            if (isSection(adapter, p)) {
                section = p;
                break;
            }
        }
        if (section != currentSection) {
            currentSection = section;
            if (section >= 0 && sectionChangedListener != null) {
                sectionChangedListener.onSectionChanged(section);
            }
        }
        // The section row itself shown at the top needs no copy.
        boolean rowAtTop = section == firstVisibleItem - headers && getChildCount() > 0
                && getChildAt(0).getTop() >= getPaddingTop();
        if (section < 0 || rowAtTop) {
            pinnedView = null;
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (pinnedView == null || section != pinnedSection || pinnedView.getWidth() != width) {
            int type = adapter.getItemViewType(section);
            View view = adapter.getView(section, type == pinnedViewType ? pinnedView : null, this);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(generateDefaultLayoutParams());
            }
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedViewType = type;
            pinnedSection = section;
        }
        View view = pinnedView;
        // The next section row pushes the pinned one up as it reaches it.
        pinnedOffset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isSection(adapter, firstVisibleItem + i - headers)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < view.getHeight()) {
                    pinnedOffset = top - view.getHeight();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The stub draws only the pinned row itself, with no shadow, and nothing here passes
        // touches on the pinned row to that row. The public PinnedSectionListView draws a shadow
        // under the pinned row and turns taps on it into clicks of the row it copies.
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
