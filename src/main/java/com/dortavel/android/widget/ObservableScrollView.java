/*
 * Passes each scroll position change, after ScrollView has handled it, to one optional listener;
 * setting another listener replaces the old one, and null stops the reports.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll to its ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Calling super first finishes the view's own scroll handling before the listener sees the
		// new offsets.
		super.onScrollChanged(x, y, oldx, oldy);
		// Only the detail screens with a map set a listener.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
