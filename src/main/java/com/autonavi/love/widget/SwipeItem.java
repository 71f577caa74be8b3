/*
 * A row layout whose first child fills its width and whose second child sits past its right edge.
 * Dragging sideways scrolls the row to reveal that second child as a panel. Interception claims a
 * gesture once sideways movement passes the touch slop and exceeds the vertical movement. The
 * touch handler then follows the finger, clamped to the panel width, and on release picks a
 * resting position from fling speed or distance. The Scroller animates to that position through
 * computeScroll. Listeners are told the new position when it changes, before the animation runs.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.HashSet;
import java.util.Set;

public class SwipeItem extends RelativeLayout{

	/**
	 * Receives the requested position, 0 for the content or 1 for the open panel, whenever
	 * scrollToPosition is asked for a position other than the current one.
	 */
	public interface OnScrollFinishedListener {
		public void onScrollFinished(int position);
	}

	private static final int DRAG_STATE_IDLE = 0;
	private static final int DRAG_STATE_DRAGGING = 1;

	private static final int ITEM_POSITION_FIRST = 0;
	private static final int ITEM_POSITION_SECOND = 1;

	// quintic ease-out
	private static final Interpolator scrollInterpolator = new Interpolator() {
		// At x = 0.5 this returns 1 - 0.03125 = 0.96875, so nearly all of the travel happens in
		// the first half of the duration.
		public float getInterpolation(float x) {
			return (x - 1) * (x - 1) * (x - 1) * (x - 1) * (x - 1) + 1;
		}
	};

	private int touchSlop;
	private int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private int dragState = DRAG_STATE_IDLE;
	
	private float lastTouchX;
	private float lastTouchY;

	private int contentWidth;
	/**
	 * Set during layout from the second child's measured width, and used both by the drag clamp
	 * and as the open offset, so it is 0 until the first layout.
	 */
	private int panelWidth;
	
	private Set<OnScrollFinishedListener> scrollListeners = new HashSet<OnScrollFinishedListener>();
	
	private int currentPosition = 0;
	private int targetPosition = 0;
	/**
	 * When true, both touch callbacks return false immediately, leaving every event to other
	 * views.
	 */
	public boolean touchLocked =false;
	/**
	 * Set only by scrollToPosition, so finishScroll jumps to the Scroller's end only for
	 * animations started there.
	 */
	private boolean scrolling =false;
	/**
	 * Field initializers run after the superclass constructor, so getContext() is already
	 * available here.
	 */
	private Scroller scroller =new Scroller(getContext(), scrollInterpolator);
	
	public SwipeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity(); 
	}
	
	public SwipeItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void computeScroll() {
		// Once the Scroller is done, finishScroll settles the offset. Otherwise the row moves to
		// the Scroller's current x and invalidates, which brings this method back on the next
		// frame.
		if (scroller.isFinished() || !scroller.computeScrollOffset()) {
			finishScroll();
			return;
		}
		int oldX = getScrollX();
		int newX = scroller.getCurrX();
		if (oldX != newX) {
			int newY = scroller.getCurrY();
			scrollTo(newX, newY);
		}
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The content child is laid out at exactly this width, so at scroll 0 the panel lies just
		// beyond the right edge and is hidden.
		contentWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		for (int i = 0, len = getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			if (i == ITEM_POSITION_FIRST) {
				child.measure(widthMeasureSpec, heightMeasureSpec);
			} else if (i == ITEM_POSITION_SECOND) {
				// the hidden panel takes the full height of the item
				ViewGroup.LayoutParams params = child.getLayoutParams();
				params.height = measuredHeight;
				// params.width is used as an exact size, so the panel needs a fixed pixel width in
				// its layout params.
				int childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
				int childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0, len = getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				// A GONE child stops the loop, so no child after it is laid out either.
				break;
			}
			if (i == ITEM_POSITION_FIRST) {
				child.layout(0, 0, contentWidth, child.getMeasuredHeight());
			} else if (i == ITEM_POSITION_SECOND) {
				panelWidth = child.getMeasuredWidth();
				child.layout(contentWidth, 0, contentWidth + panelWidth, child.getMeasuredHeight());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		Log.i("SwipeItem","onInterceptTouchEvent::action="+e.getAction());
		if(touchLocked){
			return false;
		}
		final int action = e.getAction();
		// A lift or cancel resets the drag state, so the next gesture starts undecided.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			dragState = DRAG_STATE_IDLE;
			return false;
		}
		// Once a drag has started, every later move is claimed without checking again.
		if (action != MotionEvent.ACTION_DOWN && dragState == DRAG_STATE_DRAGGING) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = e.getX();
			lastTouchY = e.getY();
			dragState = DRAG_STATE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			float curX = e.getX();
			float curY = e.getY();
			float offsetX = Math.abs(curX - lastTouchX);
			float offsetY = curY - lastTouchY;
			// With a slop of 8 px, a move 10 px across and 4 px down starts a drag, while 10 px
			// across and 12 px down does not.
			if (offsetX > touchSlop && offsetX > Math.abs(offsetY)) {
				dragState = DRAG_STATE_DRAGGING;
				lastTouchX = curX;
				lastTouchY = curY;
			}
			break;
		}
		if(dragState==DRAG_STATE_DRAGGING){
			// Stops ancestor views from intercepting the rest of this gesture while the row is
			// dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return dragState == DRAG_STATE_DRAGGING;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		Log.i("SwipeItem","onTouchEvent::action="+e.getAction());
		if(touchLocked){
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(e);
		final int action = e.getAction();
		final float curX = e.getX();
		final float curY = e.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new touch jumps any running animation to its end. Returning false leaves the down
			// event to other views; the row takes over later moves through onInterceptTouchEvent.
			finishScroll();
			lastTouchX = curX;
			lastTouchY = curY;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (dragState == DRAG_STATE_DRAGGING) {
				// A finger moving left gives a positive dx, which raises the scroll offset and
				// pulls the panel into view.
				int dx = (int) (lastTouchX - curX);
				lastTouchX = curX;
				lastTouchY = curY;
				// keep the scroll offset within [0, panelWidth]
				if (getScrollX() + dx > panelWidth) {
					// With panelWidth 200 and scroll 190, a dx of 30 is cut to 10.
					dx = panelWidth - getScrollX();
				} else if (getScrollX() + dx < 0) {
					dx = -getScrollX();
				}
				scrollTo(getScrollX() + dx, 0);
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragState == DRAG_STATE_DRAGGING) {
				dragState = DRAG_STATE_IDLE;
				final VelocityTracker v = velocityTracker;
				// Measured in pixels per second and capped at the platform's maximum fling
				// velocity.
				v.computeCurrentVelocity(1000, maxFlingVelocity);
				final int initialVelocity = (int) v.getXVelocity();
				// A release faster than 1000 px/s chooses by direction: leftward opens and
				// rightward closes. A slower release settles on the nearer side; with a 200 px
				// panel, any scroll of 100 or more opens it.
				if (initialVelocity < -1000) {
					targetPosition = 1;
				} else if(initialVelocity > 1000){
					targetPosition = 0;
				}else if (getScrollX() >= panelWidth / 2) {
					targetPosition = 1;
				} else {
					targetPosition = 0;
				}
				scrollToPosition(targetPosition);
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragState = DRAG_STATE_IDLE;
			break;
		}
		return false;
	}

	public void scrollToStart() {
		// Jumps back over 1 ms without changing currentPosition, setting scrolling or notifying
		// listeners.
		scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 1);
		invalidate();
	}

	public void scrollToPosition(int position) {
		// Listeners hear the requested position before the animation starts, not when it ends.
		if (position != currentPosition) {
			for (OnScrollFinishedListener listener : scrollListeners) {
				listener.onScrollFinished(position);
			}
		}
		int dx = 0;
		int duration;
		// A position other than 0 or 1 leaves dx at 0 and currentPosition unchanged, but a scroll
		// is still started.
		switch (position) {
		case ITEM_POSITION_FIRST:
			dx = 0 - getScrollX();
			currentPosition = position;
			break;
		case ITEM_POSITION_SECOND:
			dx = panelWidth - getScrollX();
			currentPosition = position;
			break;
		}
		scrolling=true;
		// 100 ms plus 100 ms per full content width travelled: moving 200 px on a 400 px row gives
		// (0.5 + 1) * 100 = 150 ms.
		duration = (int) (((float)Math.abs(dx) / contentWidth + 1) * 100);
		scroller.startScroll(getScrollX(), 0, dx, 0, duration);
		invalidate();
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	private void finishScroll(){
		// abortAnimation moves the Scroller to its final position, so the row jumps to where the
		// animation would have ended.
		if (scrolling) {
			scroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
		}
		scrolling=false;
	}
	
	public void addScrollListener(OnScrollFinishedListener listener) {
		// Held in a set, so adding the same listener twice registers it only once.
		scrollListeners.add(listener);
	}

}
