/*
 * Header view for the pull-to-refresh gesture. The inflated layout sits in container, whose height
 * is the visible part of the header. The owning list sets that height with setVisiableHeight, and
 * Gravity.BOTTOM keeps the content bottom-aligned so it slides into view from above. setState
 * switches between the arrow and the progress bar and flips the arrow with a 180 ms rotation when
 * the pull crosses the ready point.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.autonavi.love.R;

/**
 * The pull-down header of XListView. Its visible height is the height of the container; the
 * content inside keeps its own height, so XListView can read the full height from it.
 */
public class XListViewHeader extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;

    private final static int ROTATE_ANIM_DURATION = 180;

    private LinearLayout container;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;
    /**
     * The state on screen now; setState compares against it to pick the arrow animation, so it
     * starts at normal to match the initial layout.
     */
    private int state = STATE_NORMAL;

    private Animation rotateUpAnim;
    private Animation rotateDownAnim;

    /**
     * initShow true starts the header at its full height, so a list that starts refreshing shows
     * it; false starts it hidden.
     */
    public XListViewHeader(Context context, boolean initShow) {
        super(context);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // Height 0 keeps the header collapsed; WRAP_CONTENT lets it measure to its full content
        // height.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                initShow ? LayoutParams.WRAP_CONTENT : 0);
        addView(container, lp);
        setGravity(Gravity.BOTTOM);

        // findViewById on this view searches the container added above, so these lookups must come
        // after addView.
        arrowView = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

        // Both rotations pivot on the arrow's centre. fillAfter holds the end angle, so the arrow
        // points up after rotateUpAnim until rotateDownAnim turns it back.
        rotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        rotateUpAnim.setFillAfter(true);
        rotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        rotateDownAnim.setFillAfter(true);
    }

    /**
     * 0 normal (pull to refresh), 1 ready (release to refresh), 2 refreshing.
     */
    public void setState(int state) {
        // A repeated state returns at once, so the arrow animation does not restart on every call.
        if (state == this.state) {
            return;
        }

        // Clearing the animation before hiding the arrow drops the held rotation, so the arrow is
        // at its resting angle when it is shown again.
        if (state == STATE_REFRESHING) {
            arrowView.clearAnimation();
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case STATE_NORMAL:
                if (this.state == STATE_READY) {
                    arrowView.startAnimation(rotateDownAnim);
                }
                if (this.state == STATE_REFRESHING) {
                    arrowView.clearAnimation();
                }
                hintView.setText("下拉刷新");
                break;
            case STATE_READY:
                if (this.state != STATE_READY) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(rotateUpAnim);
                    hintView.setText("松开刷新数据");
                }
                break;
            case STATE_REFRESHING:
                hintView.setText("正在加载...");
                break;
        }

        this.state = state;
    }

    public void setVisiableHeight(int height) {
        // Clamped to 0 because a negative layout height would be read as MATCH_PARENT or
        // WRAP_CONTENT rather than as a size.
        if (height < 0) {
            height = 0;
        }
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    /**
     * The height set last; while the header still wraps its content, the laid-out height.
     */
    public int getVisiableHeight() {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // A negative lp.height is the WRAP_CONTENT or MATCH_PARENT flag, not a size, so the
        // laid-out height is used; that is 0 before the first layout.
        return lp.height >= 0 ? lp.height : container.getHeight();
    }
}
