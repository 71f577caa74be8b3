/*
 * Draws a wrapped drawable on a repeating timeline measured from the start time of a supplied
 * Animation. Each cycle wipes the drawable in from the left, holds it fully drawn, and then leaves
 * it undrawn.
 */
package com.autonavi.love.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class CyclingRevealDrawable extends DrawableWrapper {

    /**
     * Used only as a clock: its start time anchors the cycle, and its transformation is never
     * applied here.
     */
    private Animation animation;

    public CyclingRevealDrawable(Drawable drawable, Animation animation) {
        super(drawable);
        this.animation = animation;
    }

    @Override public void draw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Restoring to this save count removes the clip added in the reveal phase, so the clip
        // does not carry over into later drawing on the same canvas.
        int save = canvas.save();
        long startTime = animation.getStartTime();
        // 5.5s cycle: reveal, show, clear, then nothing is drawn for the rest of the cycle
        long timeElapsed = (AnimationUtils.currentAnimationTimeMillis() - startTime ) % 5500;
        if (timeElapsed <= 1000) {
            // At 400 ms into the cycle, progress is 0.4, so on a 500 px wide canvas only x from 0
            // to 200 is drawn.
            float progress = timeElapsed / 1000f;
            canvas.clipRect(0, 0, progress * canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else if (timeElapsed <= 2500) {
            drawable.draw(canvas);
        } else if (timeElapsed <= 3500) {
            canvas.drawColor(Color.TRANSPARENT);
        }
        canvas.restoreToCount(save);
    }
}
