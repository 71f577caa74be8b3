/*
 * Static helpers that start three kinds of view animation and keep no state between calls. The
 * first is a pixel-offset translate built with the older view Animation API. The second is an
 * endless scale-and-fade pulse. The third collapses a view's height and, when it ends, passes the
 * view to FeedAdapter.collapseView. The pulse and the collapse use the nineoldandroids animators.
 */
package com.autonavi.love.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.autonavi.love.FeedAdapter;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;

public class AnimationHelper {

	/**
	 * Delegates with a null interpolator, so the translate keeps its default interpolator.
	 */
	public static void translateView(View view, float fromXDelta,
			float toXDelta, float fromYDelta, float toYDelta, int duration,
			AnimationListener listener, int startOffset) {
		translateView(view, fromXDelta, toXDelta, fromYDelta, toYDelta,
				duration, listener, startOffset, null);
	}

	public static void translateView(View view, float fromXDelta,
			float toXDelta, float fromYDelta, float toYDelta, int duration,
			AnimationListener listener, int startOffset, Interpolator interp) {
		// A null view makes the call a no-op, so the listener is never called in that case.
		if (view != null) {
			// ABSOLUTE types make all four values pixel offsets from the view's laid-out position.
			// For example, fromYDelta 0 and toYDelta 100 slide it 100 px down.
			TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
					fromXDelta, Animation.ABSOLUTE, toXDelta,
					Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE,
					toYDelta);

			ta.setDuration(duration);
			if (listener != null) {
				ta.setAnimationListener(listener);
			}
			// The start is delayed by this many milliseconds after startAnimation.
			ta.setStartOffset(startOffset);
			if (interp != null) {
				ta.setInterpolator(interp);
			}

			view.setDrawingCacheEnabled(true);
			view.startAnimation(ta);
		}
	}

	public static void pulseView(View pulse) {
		float maxScale = 2.57f;
		// Alpha is given one value, so it fades from the view's current alpha to 0 while both
		// scales grow from 1 to maxScale.
		ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
				pulse,
				PropertyValuesHolder.ofFloat("scaleX", 1f, maxScale),
				PropertyValuesHolder.ofFloat("scaleY", 1f, maxScale),
				PropertyValuesHolder.ofFloat("alpha", 0f));
		pulseAnimator.setInterpolator(new LinearInterpolator());
		// -1 repeats the pulse indefinitely
		pulseAnimator.setRepeatCount(-1);
		// Each cycle lasts two seconds and restarts from the start values.
		pulseAnimator.setDuration(2000L);
		pulseAnimator.start();
	}

	/**
	 * initialHeight should be the view's current height in pixels. The view's LayoutParams are
	 * cast to AbsListView.LayoutParams, and the view itself is cast to ViewGroup at the end, so it
	 * must be both.
	 */
	public static void collapseAndRemove(final View view, int initialHeight) {

		ValueAnimator anim = ValueAnimator.ofInt(initialHeight, 0);
		anim.setDuration(400L);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame writes the interpolated height back into the layout params, so the
				// row shrinks to 0 over 400 ms.
				int height = (Integer) animation.getAnimatedValue();
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();
				lp.height = height;
				view.setLayoutParams(lp);
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				FeedAdapter.collapseView((ViewGroup) view);
			}
		});
		anim.start();
	}
}
