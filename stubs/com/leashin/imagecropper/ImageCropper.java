/*
 * Stand-in for ImageCropper (com.leashin.imagecropper), an image-cropping view.
 * Own code, written from the app's calls: shows a bitmap under a centred crop frame of the size
 * given to setCropSize, dims what lies outside it, lets the user move the bitmap with one finger
 * and scale it with two (it always covers the frame), and getCropImage() returns the framed region
 * at the frame's size.
 */
package com.leashin.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageCropper extends View {

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private int cropWidth;
    private int cropHeight;
    /** Bitmap pixels to view pixels. */
    private float scale;
    private float minScale;
    /** View position of the bitmap's top-left corner. */
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private boolean placed;

    public ImageCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale, Math.min(minScale * 8, scale * detector.getScaleFactor()));
                float f = newScale / scale;
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * f;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * f;
                scale = newScale;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    public void setCropSize(int width, int height) {
        cropWidth = width;
        cropHeight = height;
        placed = false;
        invalidate();
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        placed = false;
        invalidate();
    }

    /** The framed part of the bitmap at the frame's size, or null without a bitmap or a frame. */
    public Bitmap getCropImage() {
        if (bitmap == null || !place()) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bitmap, matrix(-frame.left, -frame.top), bitmapPaint);
        return out;
    }

    private Matrix matrix(float dx, float dy) {
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(offsetX + dx, offsetY + dy);
        return m;
    }

    /** Centres the frame and fits the bitmap over it, once sizes are known. */
    private boolean place() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0 || cropWidth <= 0 || cropHeight <= 0) {
            return false;
        }
        int fw = Math.min(cropWidth, w);
        int fh = Math.min(cropHeight, h);
        frame.set((w - fw) / 2, (h - fh) / 2, (w - fw) / 2 + fw, (h - fh) / 2 + fh);
        if (!placed && bitmap != null) {
            minScale = Math.max((float) fw / bitmap.getWidth(), (float) fh / bitmap.getHeight());
            scale = minScale;
            offsetX = frame.centerX() - bitmap.getWidth() * scale / 2;
            offsetY = frame.centerY() - bitmap.getHeight() * scale / 2;
            placed = true;
        }
        return true;
    }

    private void keepFrameCovered() {
        float right = offsetX + bitmap.getWidth() * scale;
        float bottom = offsetY + bitmap.getHeight() * scale;
        if (offsetX > frame.left) offsetX = frame.left;
        if (right < frame.right) offsetX += frame.right - right;
        if (offsetY > frame.top) offsetY = frame.top;
        if (bottom < frame.bottom) offsetY += frame.bottom - bottom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!place()) {
            return;
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix(0, 0), bitmapPaint);
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, w, h, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
        canvas.drawRect(new RectF(frame), framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !place()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            lastX = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                if (lastX >= 0) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    keepFrameCovered();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
            }
            break;
        }
        return true;
    }
}
