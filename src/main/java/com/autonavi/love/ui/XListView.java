/*
 * A ListView with a pull-down refresh header and a pull-up load-more footer. onTouchEvent turns
 * drags at the top into header height and drags at the bottom into footer bottom margin, damped by
 * 1.8. On release it starts a refresh when the header is pulled beyond its content height, or a
 * load when the footer margin exceeds 50 pixels, and it notifies the XListViewListener. It then
 * animates the header or footer back with one shared Scroller, and scrollTarget tells
 * computeScroll which one to drive. Callers end the busy states with stopRefresh and stopLoadMore.
 * The list registers itself as its own scroll listener to track the item count and forwards scroll
 * events to any listener given through setOnScrollListener.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.autonavi.love.AppResources;
import com.autonavi.love.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        /**
         * 下拉刷新
         */
        void onRefresh();

        /**
         * 加载更多
         */
        void onLoadMore();
    }

    public interface HeaderScrollListener extends OnScrollListener {
        void bindTo(View listView);
    }

    /**
     * -1 means there is no previous touch position; release resets it so the next gesture starts
     * fresh.
     */
    private float lastY = -1;

    /**
     * Animates either the header's visible height or the footer's bottom margin, never both at
     * once.
     */
    private Scroller scroller;
    /**
     * The outside listener. The list itself stays registered with ListView and forwards events to
     * this one.
     */
    private OnScrollListener scrollListener;
    private XListViewListener listener;

    /**
     * 启用下拉刷新
     */
    private boolean pullRefreshEnabled = true;

    /**
     * 启用添加更多
     */
    private boolean pullLoadEnabled;

    /**
     * Starts true, matching the header's initial state 2, so drags don't change the header state
     * until stopRefresh runs.
     */
    private boolean refreshing = true; // 是否正在刷新，如果正在刷新，则要判断当前下拉位置是否已经大于header高度
    private boolean loading; // 是否正在加载
    private boolean footerAdded = true;
    /**
     * When true, the list takes every touch away from its children.
     */
    private boolean interceptTouch;
    private boolean useStyledHeader; // 是否使用样式化的Header

    private int totalItemCount;
    private int scrollTarget; // 0 表示hide顶部head, 1表示hide底部footer
    /**
     * Set once from the header content after its first layout; it is 0 before that.
     */
    private int headerHeight; // header的高度

    private RelativeLayout headerContent;
    private TextView headerTime;

    private XListViewHeader header;
    private XListViewFooter footer;

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled-header flag must be read before initView, because the header is built from
        // it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.xListView);
        useStyledHeader = typedArray.getBoolean(0, false);

        initView(context);
        typedArray.recycle();
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This constructor reads no attributes, so the plain header is used.
        initView(context);
    }

    /**
     * init view
     */
    private void initView(Context context) {

        scroller = new Scroller(context, new DecelerateInterpolator());

        // Registers through super because this class's own setOnScrollListener only stores the
        // outside listener.
        super.setOnScrollListener(this);
        header = new XListViewHeader(context, useStyledHeader);
        headerContent = (RelativeLayout) header.findViewById(R.id.xlistview_header_content);
        headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        addHeaderView(header);

        header.setState(2);

        footer = new XListViewFooter(context);

        // The header's real height is known only after layout, so it is read on the first global
        // layout and the listener is then removed.
        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        headerHeight = headerContent.getHeight();

                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    /**
     * 启用pull刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        // Disabling only hides the header content. Drags still change its height, but the state is
        // not updated and no refresh is triggered.
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) {
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 启用pull添加更多 底部
     */
    public void setPullLoadEnable(boolean enable) {
        // Enabling clears the loading flag and resets the footer to state 0; a tap on the footer
        // then starts a load, just like pulling up.
        pullLoadEnabled = enable;
        if (!pullLoadEnabled) {
            footer.hide();
            footer.setOnClickListener(null);
        } else {
            loading = false;
            footer.show();
            footer.setState(0);
            // both "pull up" and "click" will invoke load more.
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        // Only an active refresh is ended; resetHeader then animates the header closed.
        if (refreshing == true) {
            refreshing = false;
            resetHeader();
        }
    }

    /**
     * 停止加载更多
     */
    public void stopLoadMore() {
        if (loading == true) {
            loading = false;
            footer.setState(0);
        }
    }

    /**
     * 设置刷新时间
     */
    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /**
     * Only HeaderScrollListener instances get bindTo calls, made during header drags and scroll
     * animation.
     */
    private void notifyScrollListener() {

        if (this.scrollListener instanceof HeaderScrollListener) {
            HeaderScrollListener scrollListener = (HeaderScrollListener) this.scrollListener;
            scrollListener.bindTo(this);
        }
    }

    private void updateHeaderHeight(float delta) {
        // Adds the drag to the header's visible height. While not refreshing, the state becomes 1
        // above headerHeight and 0 otherwise; setSelection(0) keeps the list pinned to its top.
        int newVisibleHeight = (int) delta + header.getVisiableHeight();

        header.setVisiableHeight(newVisibleHeight);
        if (pullRefreshEnabled && !refreshing) { // 未处于刷新状态，更新header状态

            if (header.getVisiableHeight() > headerHeight) {

                header.setState(1);
            } else {

                header.setState(0);
            }
        }

        setSelection(0);
    }

    private void resetHeader() {

        int headerVisibleHeight = header.getVisiableHeight();

        if (headerVisibleHeight == 0) {

            return;
        }

        // refreshing and header isn't shown fully. do nothing.
        if (refreshing && headerVisibleHeight <= headerHeight) {

            return;
        }
        // Example with headerHeight 80: visible 120 while refreshing animates by -40 to 80, and
        // visible 120 while idle animates by -120 to 0, both over 200 ms. Visible 60 while
        // refreshing stays as it is.
        int finalHeight = 0; // default: scroll back to dismiss header.

        // is refreshing, just scroll back to show all the header.
        if (refreshing && headerVisibleHeight > headerHeight) {
            finalHeight = headerHeight;
        }

        scrollTarget = 0;
        scroller.startScroll(0, headerVisibleHeight, 0, finalHeight - headerVisibleHeight, 200);

        invalidate();
    }

    private void updateFooterMargin(float delta) {
        // The margin accumulates drag distance. Past 50 pixels the footer shows state 1, meaning a
        // release will load.
        int bottomMargin = footer.getBottomMargin() + (int) delta;

        if (pullLoadEnabled && !loading) {
            if (bottomMargin > 50) { // more than 50 pixels
                footer.setState(1);
            } else {
                footer.setState(0);
            }
        }
        footer.setBottomMargin(bottomMargin);
    }

    private void resetFooter() {

        int bottomMargin = footer.getBottomMargin();

        // Only a positive margin is animated back to 0.
        if (bottomMargin > 0) {
            scrollTarget = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 200);
            invalidate();
        }
    }

    private void startLoadMore() {

        // Sets the loading flag before notifying, so the release path and stopLoadMore see the
        // load as active.
        loading = true;
        footer.setState(2);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // A move that arrives without a preceding ACTION_DOWN here still gets a starting point.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the delta steady while the header changes the list's
                // own layout.
                final float deltaY = ev.getRawY() - lastY;

                lastY = ev.getRawY();

                // 如果处于顶部，并且有触摸屏幕的力度，用head
                if (getFirstVisiblePosition() == 0
                        && (header.getVisiableHeight() > 0 || deltaY > 0)) {

                    // Damped pull: a 36-pixel drag grows the header by 20 pixels. The header
                    // branch wins whenever the first row is visible.
                    updateHeaderHeight(deltaY / 1.8f);

                    notifyScrollListener();
                }
                // 如果处于底部，并且有触摸屏幕的力度，用footer
                else if (getLastVisiblePosition() == totalItemCount - 1
                        && (footer.getBottomMargin() > 0 || deltaY < 0)) {

                    // The sign is flipped so that dragging up gives a positive margin: an 18-pixel
                    // upward drag adds 10.
                    updateFooterMargin(-deltaY / 1.8f);
                }
                break;
            default:
                // Every action other than down or move, including up and cancel, is treated as a
                // release.
                lastY = -1;

                if (getFirstVisiblePosition() == 0) {

                    if (pullRefreshEnabled
                            && header.getVisiableHeight() > headerHeight) {
                        // Refreshing is set before resetHeader runs, so the header settles at its
                        // full height instead of closing.
                        refreshing = true;
                        header.setState(2);

                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeader();

                } else if (getLastVisiblePosition() == totalItemCount - 1) {

                    // The same 50-pixel threshold as updateFooterMargin, and no new load starts
                    // while one is running.
                    if (pullLoadEnabled && footer.getBottomMargin() > 50 && !loading) {

                        startLoadMore();
                    }
                    resetFooter();
                }
                break;
        }
        // ListView always receives the event, so normal scrolling continues alongside the header
        // and footer handling.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void computeScroll() {
        // While the animation runs, the current value is applied to the target chosen by
        // scrollTarget, and postInvalidate schedules the next step.
        if (scroller.computeScrollOffset()) {

            if (scrollTarget == 0) {

                header.setVisiableHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();

            notifyScrollListener();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the listener only; the list remains the listener ListView actually calls.
        this.scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // Cached for the bottom check in onTouchEvent. This count includes header and footer rows.
        this.totalItemCount = totalItemCount;

        if (this.scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // With interceptTouch set, every touch goes to this list's onTouchEvent and none reach its
        // children.
        if (interceptTouch) {
            return true;
        } else {
            boolean inter = super.onInterceptTouchEvent(ev);
            return inter;
        }
    }

    public void setInterceptTouch(boolean val) {
        this.interceptTouch = val;
    }

}
