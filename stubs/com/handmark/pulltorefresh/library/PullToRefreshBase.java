/*
 * Stand-in for PullToRefreshBase of the pull-to-refresh library (com.handmark.pulltorefresh). Own
 * code, written from the app's calls: a vertical LinearLayout holding the refreshable view and a
 * pull header (label + last-updated text). A drag down while the view shows its top grows the
 * header; released at or past the header's full height it enters the refreshing state and calls
 * OnRefreshListener.onRefresh until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** Finger travel per pixel of header height. */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout header;
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private boolean pullToRefreshEnabled = true;
    private boolean refreshing;
    private boolean dragging;
    private float downX;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        header = new LoadingLayout(context);
        addHeaderLayout(header);
    }

    /** Builds the view that scrolls the content. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Places the pull header into the refreshable view. */
    protected abstract void addHeaderLayout(View header);

    /** True when the refreshable view shows its very top, so a pull down may start. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
        if (!enabled && !refreshing) {
            header.setPullHeight(0);
        }
    }

    /** Ends the refreshing state and folds the header away. */
    public void onRefreshComplete() {
        refreshing = false;
        dragging = false;
        // The header collapses at once here, where the library scrolls it back into hiding with an
        // animation.
        header.setPullHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh runs, this stub lets every touch through to the list so it can scroll,
        // where the library by default intercepts them until the refresh ends.
        if (!pullToRefreshEnabled || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - downY;
            if (!dragging && dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
                dragging = true;
                downY = ev.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            header.setPullHeight(Math.max(0, (int) ((ev.getY() - downY) / FRICTION)));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && header.isPulledFull()) {
                refreshing = true;
                header.setRefreshing();
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(this);
                }
            } else {
                header.setPullHeight(0);
            }
            break;
        }
        return true;
    }

    /** The pull header: its height follows the pull, its text the state. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {

        private final TextView label;
        private final TextView subLabel;
        private final int minFullHeight;
        private int fullHeight;
        private int pullHeight;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            int pad = dp(10);
            setPadding(pad, pad, pad, pad);
            minFullHeight = dp(48);
            label = new TextView(context);
            label.setTextColor(Color.DKGRAY);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setGravity(Gravity.CENTER);
            subLabel = new TextView(context);
            subLabel.setTextColor(Color.GRAY);
            subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            subLabel.setGravity(Gravity.CENTER);
            subLabel.setVisibility(GONE);
            addView(label);
            addView(subLabel);
            // The label texts are fixed here, where the library takes them from its string
            // resources and lets callers change them through its loading-layout proxy.
            label.setText("下拉刷新");
        }

        private int dp(int v) {
            return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence text) {
            subLabel.setText(text);
            subLabel.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }

        int getFullHeight() {
            return Math.max(fullHeight, minFullHeight);
        }

        boolean isPulledFull() {
            return pullHeight >= getFullHeight();
        }

        void setPullHeight(int height) {
            pullHeight = height;
            label.setText(isPulledFull() ? "松开刷新" : "下拉刷新");
            requestLayout();
        }

        void setRefreshing() {
            pullHeight = getFullHeight();
            label.setText("正在刷新...");
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content keeps its own height; the row shows only the pulled part of it.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            fullHeight = getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(), pullHeight);
        }
    }
}
