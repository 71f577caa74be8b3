/*
 * A two-child vertical layout in which the second child, a ListView, overlaps the bottom of the
 * first by a styled amount. Vertical drags slide both children up or down together. scrollOffset,
 * kept between 0 and overlap minus the first child's height, shifts the layout; each change calls
 * requestLayout so onLayout places the children again. Once the first child is fully collapsed,
 * drags are handed to the list through smoothScrollBy. onLayout must run before any touch
 * handling, because it sets the heights and the list reference that the touch code reads.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.autonavi.love.AppResources;

public class VerticalLowerPager extends ViewGroup {

	/**
	 * Pixels by which the list's top overlaps the first child. It is read from the first styled
	 * attribute and defaults to 0.
	 */
	private int overlap;
	private int firstChildHeight;
	private int measuredHeight;
	/**
	 * 0 means fully expanded and overlap - firstChildHeight means fully collapsed; a 300 px first
	 * child with a 50 px overlap ranges from 0 to -250.
	 */
	private int scrollOffset = 0;
	private int scrollState = 0;
	private int touchSlop;
	private float lastTouchX ;
	private float lastTouchY;
	private ListView listView;

	public VerticalLowerPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.VerticalLowerPager, defStyle, 0);
		overlap = ta.getDimensionPixelSize(0, overlap);
		ta.recycle();
		initTouchSlop(context);
	}

	public VerticalLowerPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initTouchSlop(Context context){
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0, len = getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Children sized with MATCH_PARENT or WRAP_CONTENT get the parent's own specs; any
			// fixed height is measured exactly.
			if (params.height == ViewGroup.LayoutParams.MATCH_PARENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				child.measure(widthMeasureSpec, heightMeasureSpec);
			} else {
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		measuredHeight = getMeasuredHeight();
		firstChildHeight = getChildAt(0).getMeasuredHeight();
		for (int i = 0, len = getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			if (i == 0) {
				// The first child moves with scrollOffset, so a negative offset pushes it up past
				// the top edge.
				child.layout(0, scrollOffset, r, firstChildHeight + scrollOffset);
			} else {
				// The second child starts overlap pixels above the first child's bottom and always
				// reaches the bottom edge, so it grows as the first child collapses.
				child.layout(0, (-overlap + firstChildHeight) + scrollOffset, r - l, measuredHeight);
			}
		}
		if(listView==null){
			// The list is taken once from the second child, which must be a ListView for this cast
			// to succeed.
			listView = (ListView) getChildAt(1);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int action = e.getAction();
		float y = e.getY();
		float x = e.getX();
		boolean intercept = false;
		switch(action) {
			case MotionEvent.ACTION_MOVE:
				// Returning true sends the rest of the gesture to onTouchEvent; the direction is
				// decided first, so later moves go straight to the vertical branch.
				if(shouldIntercept(x, y)) {
					decideScrollState(x, y);
					intercept = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Ends the gesture: children are no longer drawn from their cache, and the
				// direction goes back to undecided.
				disableChildrenCache();
				scrollState = 0;
				break;
			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;
				lastTouchY = y;
				break;
		}
		return intercept;
	}
	
	// scrollState: 0 = undecided, 1 = vertical drag, 2 = horizontal drag
	private void decideScrollState(float x, float y) {
		int x1 = (int) Math.abs(x - lastTouchX);
		int y1 = (int) Math.abs(y - lastTouchY);
		boolean flagX = x1 > touchSlop;
		boolean flagY = y1 > touchSlop;
		if(flagX || flagY) {
			// Vertical wins whenever both axes pass the slop, and only a vertical drag turns on
			// child caching.
			if(flagY) {
				scrollState = 1;
				enableChildrenCache();
			} else if(flagX) {
				scrollState = 2;
			}
		}
	}
	
	void enableChildrenCache() {
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
    }

    void disableChildrenCache() {
        setChildrenDrawnWithCacheEnabled(false);
    }

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getAction();
		final float x = e.getX();
		final float y = e.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move made before the direction is decided only tries to decide it and scrolls
			// nothing.
			if (scrollState == 0) {
				decideScrollState(x, y);
			} else if(scrollState == 1) {
				// i is positive when the finger moves up, which collapses the first child.
				int i = (int) (lastTouchY - y);
				lastTouchY = y;
				// fully collapsed: hand the movement to the list while it can still scroll
				if(scrollOffset == -firstChildHeight + overlap) {
					// At full collapse, upward moves scroll the list instead of the layout.
					if(i > 0) {
						listView.smoothScrollBy(i, 0);
						break;
					}
					// Downward moves scroll the list back while it is away from its top, meaning
					// past the first item or with the first item's top above the list's edge. Only
					// a list at its top lets the first child expand.
					if(listView.getFirstVisiblePosition() != 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0 && listView.getChildAt(0).getTop() < 0)) {
						// With the offset at -250, a downward step of -300 is capped to -250.
						if(scrollOffset > i) {
							i = scrollOffset;
						}
						listView.smoothScrollBy(i, 0);
						break;
					}
				}
				// From -100, an upward step of 200 gives -300, which clamps to -250 for a 300 px
				// first child with a 50 px overlap.
				scrollOffset -= i;
				if(scrollOffset >= 0) {
					scrollOffset = 0;
				} else if(scrollOffset < -firstChildHeight + overlap) {
					scrollOffset = -firstChildHeight + overlap;
				}
				// requestLayout reruns onLayout, and that is what actually moves the children.
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			scrollState = 0;
			break;
		}
		// Every event is consumed so that the rest of the gesture keeps arriving here.
		return true;
	}

	private boolean shouldIntercept(float x, float y) {
		// ly is positive for upward movement.
		float ly = lastTouchY - y;
		int x1 = (int) Math.abs(x - lastTouchX);
		int y1 = (int) Math.abs(y - lastTouchY);
		boolean xMoved = x1 > touchSlop;
		boolean yMoved = y1 > touchSlop;
		// Mostly horizontal moves and moves within the slop are not intercepted, so children keep
		// sideways gestures and taps.
		if (xMoved && yMoved && x1 > y1 || !yMoved) {
			return false;
		}
		// lastTouchY advances only once vertical movement passes the slop, so the first drag step
		// in onTouchEvent is measured from here.
		lastTouchY = y;
		// Left to the children: a downward move while fully expanded, a touch above the list's top
		// edge, or an upward move when the list's last item is already fully shown.
		if ((scrollOffset == 0 && ly < 0) || y < (firstChildHeight - overlap + scrollOffset)
		// 如果是最后一个，并且正在向上滑动
				|| (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && ly > 0 && listView.getChildCount() > 0 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()))
			return false;
		return true;
	}
}
