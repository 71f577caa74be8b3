/*
 * Renders a "slide to open" strip: an icon and a label are drawn once into an offscreen bitmap the
 * screen's width and 50dp high, and a light image sweeps across it on an endlessly repeating 2.5
 * second animation. initView must build the strip before it creates the animator, because drawing
 * the strip sets contentLeft and contentRight, which bound the sweep. onDraw composites the light
 * over the strip and then invalidates, so the view redraws on every frame.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.autonavi.love.R;
import com.autonavi.love.util.AppHelper;
import com.nineoldandroids.animation.ValueAnimator;

public class SlideTextView extends View {

    private Paint paint;
    private Bitmap backgroundBitmap;
    private Bitmap lightBitmap;
    private ValueAnimator animator;
    private int screenWidth;
    /**
     * Horizontal extent of the icon plus text inside the strip, set by createSlideBitmap; the
     * sweep runs from one light-width left of contentLeft to contentRight, so the light starts
     * just before the content and leaves past it.
     */
    private int contentLeft;
    private int contentRight;

    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    public SlideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    protected void initView(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        paint = new Paint();
        screenWidth = dm.widthPixels;
        int yHeight = AppHelper.dpToPx(context, 50);
        backgroundBitmap = createSlideBitmap(screenWidth, yHeight);
        lightBitmap = loadLightBitmap();
        
        animator = ValueAnimator.ofFloat(new float[]{contentLeft - lightBitmap.getWidth(), contentRight});
        animator.setDuration(2500L);
        animator.setRepeatCount(-1);
        animator.start();
    }
    
    @SuppressWarnings("deprecation")
    Bitmap createSlideBitmap(int screenWidth, int yHeight) {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, yHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Drawable icon = getResources().getDrawable(R.drawable.hp_fresh_slide);
        
        paint.setColor(0xffdac7ca);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_44));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centers the font's top-to-bottom box vertically and derives the baseline: with yHeight
        // 100, top -40 and bottom 10, the margin is 25 and the baseline 65, which puts the glyph
        // box at 25..75.
        float textMargin = (yHeight - (fm.bottom - fm.top)) / 2;
        float baseHeight = yHeight - textMargin - fm.bottom;
        
        String text = getResources().getString(R.string.slide_to_open);
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        
        int contentWidth = icon.getIntrinsicWidth() + (textBounds.right - textBounds.left);
        // Centers icon and text as one block on the screen width; a width of 1080 and content of
        // 400 give 340..740.
        contentLeft = (this.screenWidth - contentWidth) / 2;
        contentRight = contentLeft + contentWidth;
        
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        canvas.save();
        canvas.translate(contentLeft, (yHeight - icon.getIntrinsicHeight()) / 2);
        icon.draw(canvas);
        canvas.restore();

        canvas.drawText(text, icon.getIntrinsicWidth() + contentLeft, baseHeight, paint);

        return bitmap;
    }
    
    Bitmap loadLightBitmap() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.light);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setFilterBitmap(false);
        int sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, 8);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        paint.setXfermode(xfermode);
        // SRC_ATOP keeps the light only where the strip is already opaque, so it shows as a shine
        // across the icon and text; the x offset is the animator's current value.
        canvas.drawBitmap(lightBitmap, (Float) animator.getAnimatedValue(),
                (canvas.getHeight() - lightBitmap.getHeight()) / 2, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(sc);
        invalidate();
    }
}
