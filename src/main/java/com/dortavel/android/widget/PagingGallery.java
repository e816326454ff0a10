/*
 * Replaces the Gallery's momentum fling with one simulated D-pad key press, so any fling moves one
 * item, whatever its speed.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that moves exactly one page per fling, as a pager does.
 */
@SuppressWarnings("deprecation")
public class PagingGallery extends Gallery {

	public PagingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the right shows the previous page, to the left the next one; the Gallery's
		// own key handling moves one item and selects it.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Returning true marks the fling as consumed. A velocityX of exactly 0 counts as leftward
		// and moves to the next item.
		return true;
	}
}
