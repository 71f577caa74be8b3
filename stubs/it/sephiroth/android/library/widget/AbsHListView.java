/*
 * Stand-in for AbsHListView of the HListView library (it.sephiroth.android.library.widget). Own
 * code, written from the app's calls: the horizontal scrolling part of HListView - a scroll offset
 * moved by horizontal drags, flings and the smoothScroll calls, and the OnScrollListener told of
 * it.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private static final int DEFAULT_DURATION = 250;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private OnScrollListener onScrollListener;
    private VelocityTracker velocityTracker;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    /** How far the content is scrolled to the left, 0 .. getMaxScrollOffset(). */
    protected int scrollOffset;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    /** Width of all children side by side. */
    protected abstract int getContentWidth();

    /** Left edge of the child for a position, relative to the content's start. */
    protected abstract int getPositionLeft(int position);

    /** Moves the laid-out children to the current scroll offset. */
    protected abstract void onScrollOffsetChanged();

    /** The first visible position, the visible count and the total, as onScroll reports them. */
    protected abstract int[] getVisibleRange();

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        reportScroll();
    }

    protected int getMaxScrollOffset() {
        return Math.max(0, getContentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /** Scrolls the content by dx pixels (positive shows what is right of the view). */
    protected void scrollContentBy(int dx) {
        int offset = Math.max(0, Math.min(getMaxScrollOffset(), scrollOffset + dx));
        if (offset != scrollOffset) {
            scrollOffset = offset;
            onScrollOffsetChanged();
            reportScroll();
            invalidate();
        }
    }

    protected void reportScroll() {
        if (onScrollListener != null) {
            int[] range = getVisibleRange();
            onScrollListener.onScroll(this, range[0], range[1], range[2]);
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    public void smoothScrollBy(int distance, int duration) {
        scroller.forceFinished(true);
        int target = Math.max(0, Math.min(getMaxScrollOffset(), scrollOffset + distance));
        if (target != scrollOffset) {
            scroller.startScroll(scrollOffset, 0, target - scrollOffset, 0, duration);
            setScrollState(OnScrollListener.SCROLL_STATE_FLING);
            postInvalidateOnAnimation();
        }
    }

    public void smoothScrollToPosition(int position) {
        smoothScrollBy(getPositionLeft(position) - scrollOffset, DEFAULT_DURATION);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollContentBy(scroller.getCurrX() - scrollOffset);
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            dragging = !scroller.isFinished();
            scroller.forceFinished(true);
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - downX);
            if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                startDrag(ev);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return dragging;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        // A drag across the row belongs to this view, not to a list around it.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                startDrag(ev);
            }
            if (dragging) {
                scrollContentBy((int) (lastX - ev.getX()));
                lastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int state = OnScrollListener.SCROLL_STATE_IDLE;
            if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                int velocity = (int) velocityTracker.getXVelocity();
                if (Math.abs(velocity) > minFling) {
                    scroller.fling(scrollOffset, 0, -velocity, 0, 0, getMaxScrollOffset(), 0, 0);
                    state = OnScrollListener.SCROLL_STATE_FLING;
                    postInvalidateOnAnimation();
                }
            }
            dragging = false;
            setScrollState(state);
            velocityTracker.recycle();
            velocityTracker = null;
            break;
        }
        return true;
    }
}
