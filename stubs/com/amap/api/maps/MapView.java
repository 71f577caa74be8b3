/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: the map view. It draws what its AMap holds (plain
 * background, own location, markers; no tiles), pans on a drag, hands taps to the markers, and
 * shows the info window view above its marker.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map;
    private final int touchSlop;
    private final FrameLayout infoWindowFrame;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new AMap(this);
        // The info window sits in a frame; a tap on it that no view inside takes is the window's click.
        infoWindowFrame = new FrameLayout(context);
        infoWindowFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onInfoWindowClicked();
            }
        });
        infoWindowFrame.setVisibility(GONE);
        addView(infoWindowFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        map.restore(savedInstanceState);
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        map.save(outState);
    }

    void setInfoWindow(View window) {
        infoWindowFrame.removeAllViews();
        if (window == null) {
            infoWindowFrame.setVisibility(GONE);
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        if (window.getLayoutParams() == null) {
            window.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        infoWindowFrame.addView(window);
        infoWindowFrame.setVisibility(VISIBLE);
    }

    /** Puts the info window's bottom centre at x, y. */
    void placeInfoWindow(final float x, final float y) {
        if (infoWindowFrame.getWidth() == 0 && infoWindowFrame.getVisibility() == VISIBLE) {
            // Not measured yet: place it once laid out.
            infoWindowFrame.post(new Runnable() {
                @Override
                public void run() {
                    if (infoWindowFrame.getWidth() > 0) {
                        placeInfoWindow(x, y);
                    }
                }
            });
        }
        infoWindowFrame.setTranslationX(x - infoWindowFrame.getWidth() / 2f);
        infoWindowFrame.setTranslationY(y - infoWindowFrame.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLaidOut();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (dragging) {
                map.panBy(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                map.onTap(event.getX(), event.getY());
            }
            dragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
