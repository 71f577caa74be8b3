/*
 * Passes drawing, bounds, intrinsic size, opacity and paint settings through to one wrapped
 * drawable, so a subclass can override only how that drawable is drawn. Every forwarding method
 * copes with a null wrapped drawable: drawing and setters do nothing, sizes report -1 and opacity
 * reports transparent.
 */
package com.autonavi.love.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable {

	private Drawable drawable;
	private boolean mutated;

	public DrawableWrapper(Drawable drawable) {

		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public void draw(Canvas canvas) {

		if (drawable != null) {
			drawable.draw(canvas);
		}
	}

	/**
	 * The wrapped drawable receives bounds only through this override, which keeps it drawing in
	 * the same rectangle as the wrapper.
	 */
	@Override
	protected void onBoundsChange(Rect bounds) {

		if (drawable != null) {
			drawable.setBounds(bounds);
		}
	}

	@Override
	public int getIntrinsicWidth() {

		// -1 is the Drawable convention for having no intrinsic size.
		return (drawable != null) ? drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {

		return (drawable != null) ? drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public int getOpacity() {

		return (drawable != null) ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void setFilterBitmap(boolean filter) {

		if (drawable != null) {
			drawable.setFilterBitmap(filter);
		}
	}

	@Override
	public void setDither(boolean dither) {

		if (drawable != null) {
			drawable.setDither(dither);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

		if (drawable != null) {
			drawable.setColorFilter(colorFilter);
		}
	}

	@Override
	public void setAlpha(int alpha) {

		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
	}

	/**
	 * The wrapped drawable is mutated at most once, and only when the base mutate returns this
	 * wrapper; the flag blocks any repeat.
	 */
	@Override
	public Drawable mutate() {

		if (drawable != null && !mutated && super.mutate() == this) {
			drawable.mutate();
			mutated = true;
		}
		return this;
	}
}
