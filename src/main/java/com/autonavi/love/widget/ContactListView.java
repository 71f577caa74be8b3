/*
 * Side letter bar for jumping through a contact list. onDraw splits the height into 27 equal cells
 * and centres one letter in each, highlighting the touched one. onTouchEvent maps the finger's y
 * to a cell and tells the listener only when the cell changes. Any other event, such as lifting
 * the finger, clears the highlight.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside the friend list: "#" and A to Z from top to bottom. Touching or sliding
 * over it reports each letter the finger reaches.
 */
public class ContactListView extends View {

	public interface LetterTouchListener {
		void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private LetterTouchListener listener;
	/**
	 * -1 means no letter is touched, so none is highlighted and the first touch always reports.
	 */
	private int touchedIndex = -1;
	private boolean pressed;
	private Paint paint = new Paint();

	public ContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(LetterTouchListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int height = getHeight();
		int width = getWidth();
		float cellHeight = height / (float) LETTERS.length;
		// Text is 80% of the smaller of cell height and view width, so a letter fits both ways.
		paint.setTextSize(Math.min(cellHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touchedIndex ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			// Adding half a cell and subtracting the midpoint of ascent and descent puts the
			// text's vertical centre on the cell's centre.
			float y = cellHeight * i + cellHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with height 540 each cell is 20 px, so y 45 gives index 2, "B". A y past the
		// bottom gives 27 or more and is ignored.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			pressed = true;
			if (index != touchedIndex && index >= 0 && index < LETTERS.length) {
				touchedIndex = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			invalidate();
			break;
		default:
			pressed = false;
			touchedIndex = -1;
			invalidate();
			break;
		}
		// Returning true keeps the move and up events coming to this view.
		return true;
	}
}
