/*
 * A ScrollView that forwards each scroll-offset change to one optional listener. When it sits at
 * the top, it lets downward drags of more than 5 pixels go to child views instead of intercepting
 * them.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged2(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * At most one listener; null means scroll changes are not forwarded.
     */
    private ScrollViewListener scrollListener = null;
    /**
     * Y of the latest ACTION_DOWN, used as the base for the drag test.
     */
    public float lastTouchY = 0;

    public void setScrollViewListener(ScrollViewListener scrollviewListener) {
        this.scrollListener = scrollviewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return super.getBottomFadingEdgeStrength();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // Example: a down at y=100 and a move to y=106 with scrollY 0 give 6 > 5, so the
                // child keeps the gesture. A move to 105, or any scroll offset above 0, defers to
                // ScrollView.
                if (y - lastTouchY > 5 && getScrollY() == 0) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
