/*
 * Makes a list row that can be dragged to the right and then either springs back or slides fully
 * off and collapses its height to zero. onInterceptTouchEvent decides when a horizontal drag
 * begins and takes the gesture from children and parent. onTouchEvent moves the content with
 * scrollTo and, on release, picks a target from fling speed or drag distance and calls snapTo.
 * snapTo runs a Scroller that computeScroll advances each frame; when it ends, stopScroll calls
 * animateCollapse, which shrinks the row if the target was the dismissed position, while
 * dispatchDraw fades the row as it moves.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * 可拖动侧滑删除的List item
 */

public class SwipeDismissItem extends LinearLayout {

    // item的滑动状态
    private static final int SWIPE_NONE = 0;
    private static final int SWIPE_START = 1;

    /**
     * 0 means resting at scrollX 0, 1 means slid off at scrollX -itemWidth; set by snapTo and
     * reported to the listener.
     */
    private int currentPosition = 0;
    private int swipeState = SWIPE_NONE;

    private int touchSlop;
    private int maxFlingVelocity;

    private OnPositionChangedListener scrollListener;

    private int itemWidth;

    private VelocityTracker velocityTracker;

    private float touchStartX;
    private float touchStartY;

    private boolean swipeLocked = false;
    /**
     * True while a snapTo scroll runs; it makes stopScroll finish that scroll and then start the
     * collapse step, and is cleared afterwards.
     */
    private boolean animating = false;

    private static final Interpolator decelerateInterpolator = new Interpolator() {
        // Quintic ease-out, (t-1)^5 + 1: fast at first and flattening near the end, so t = 0.5
        // already gives 0.96875.
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    };

    private Scroller scroller = new Scroller(getContext(), decelerateInterpolator);;

    public SwipeDismissItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeDismissItem(Context context, AttributeSet attrs, int style) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public void computeScroll() {
        // Both branches end in stopScroll once the scroller is done, so the final offset and the
        // collapse are applied from the draw pass that sees the end; with no active snap,
        // stopScroll only clears the flag.
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                int oldX = getScrollX();
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();

                if (oldX != x) {
                    scrollTo(x, y);
                }
                invalidate();
            } else {
                stopScroll();
            }
        } else {
            stopScroll();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Refreshed on every measure; it is the full dismiss distance and the scale for the fade
        // and the snap duration.
        itemWidth = getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeLocked)
            return false;

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (swipeState == SWIPE_START) {
                    return true;
                }
                // Start scrolling!
                float x = ev.getX();
                float y = ev.getY();
                float xDiff = Math.abs(x - touchStartX);
                float yDiff = y - touchStartY;

                // 侧滑距离必须要大于竖直轴距离
                if (xDiff > touchSlop && xDiff > Math.abs(yDiff)) {
                    swipeState = SWIPE_START;
                    touchStartX = x;
                    touchStartY = y;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Remember location of down touch
                touchStartX = ev.getX();
                touchStartY = ev.getY();
                swipeState = SWIPE_NONE;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Release the scroll.
                swipeState = SWIPE_NONE;
                break;
            }
            default:
                if (swipeState == SWIPE_START) {
                    return true;
                }
                break;
        }

        if (swipeState == SWIPE_START) {
            // Disallow Container's parent to intercept
            // ChildView 的onTouch事件将取消，ChildView可发送Cancel事件到InnerView
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return swipeState == SWIPE_START;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (swipeLocked) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int action = ev.getAction();

        final float x = ev.getX();

        final float y = ev.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // A new touch ends any snap in progress at its final offset, which can also start
                // the collapse if that snap was heading to position 1.
                stopScroll();
                touchStartX = x;
                touchStartY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (swipeState == SWIPE_START) {
                    // Scroll to follow the motion event
                    final int deltaX = (int) (touchStartX - x);
                    touchStartX = x;
                    touchStartY = y;

                    // 不允许右滑
                    int futureX = getScrollX() + deltaX;
                    int deltaX2 = deltaX;
                    if (futureX > 0) {
                        deltaX2 = -getScrollX();
                    }
                    scrollTo(getScrollX() + deltaX2, 0);
                    invalidate();

                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:

                if (swipeState == SWIPE_START) {
                    swipeState = SWIPE_NONE;
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum fling speed;
                    // the ±1000 thresholds below compare against it.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // 释放后根据当前速度确定Item收起或展开
                    int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX < -1000) {
                        // Fast fling to the left, snap back
                        snapTo(0);
                    } else if (velocityX > 1000) {
                        // Fast fling to the right, snap away
                        snapTo(1);
                    } else {
                        // Slow, snap based on a third of the width
                        if (getScrollX() < -itemWidth / 3) {
                            // With itemWidth 900, a slow release at scrollX -400 is past -300 and
                            // dismisses, while one at -200 springs back.
                            snapTo(1);
                        } else {
                            snapTo(0);
                        }
                    }

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                    return true;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                swipeState = SWIPE_NONE;
                break;
        }

        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Opacity falls linearly with scroll distance and reaches 0 at half the width: with
        // itemWidth 900 and scrollX -225 it is 255 - 0.5 * 255, truncated to 127.
        int alpha = (int) Math.max(0, 255 - Math.abs(getScrollX()) * 2f / itemWidth * 255);
        canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), alpha, 4);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void snapTo(final int position) {
        int deltaX = 0;

        switch (position) {
            case 0:
                // The target scrollX is 0 for position 0 and -itemWidth for position 1; any other
                // position leaves deltaX at 0 and currentPosition unchanged.
                deltaX = 0 - getScrollX();
                currentPosition = 0;
                break;
            case 1:
                deltaX = -itemWidth - getScrollX();
                currentPosition = 1;
                break;
        }

        // When the row is already at its target, no animation runs and the listener is told here;
        // when a scroll does run, only the collapse path for position 1 notifies the listener.
        if (deltaX == 0) {
            stopScroll();
            if (scrollListener != null) {
                scrollListener.onPositionChanged(currentPosition);
            }
        } else {
            animating = true;

            // Duration grows from 100 to 200 ms with the share of the width still to cover: 600 of
            // 900 pixels gives f 1.667 and 166 ms.
            float f = (1.0f + (float) Math.abs(deltaX) / (float) itemWidth);
            int duration = (int) (f * 100);

            scroller.startScroll(getScrollX(), 0, deltaX, 0, duration);
            invalidate();
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private void stopScroll() {
        if (animating) {
            // abortAnimation moves the scroller to its final coordinates, so jumping there
            // completes the snap at once instead of leaving the row partway.
            scroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
        }
        if (animating)
            animateCollapse();
        animating = false;
    }

    public void setScrollListener(OnPositionChangedListener l) {
        this.scrollListener = l;
    }

    public interface OnPositionChangedListener {
        public void onPositionChanged(int position);
    }

    public void animateCollapse() {
        // Only a dismissed row collapses: its layout height is animated from the current height to
        // 0 over the platform's short animation time, and the first child is hidden when that
        // ends; the listener is notified as the animation starts, not when it finishes.
        if (currentPosition == 1) {

            if (getChildCount() == 0) {
                return;
            }
            final View child = this.getChildAt(0);
            final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            int originHeight = getHeight();
            ValueAnimator animator = ValueAnimator.ofInt(new int[] {
                    originHeight, 0
            }).setDuration(getContext().getResources().getInteger(
                    android.R.integer.config_shortAnimTime));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });
            animator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    child.setVisibility(View.GONE);
                }

            });
            animator.start();

            if (scrollListener != null) {
                scrollListener.onPositionChanged(currentPosition);
            }
        }
    }
}
