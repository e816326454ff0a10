/*
 * Adapts a list of KeyNameItem to a wheel with a smaller text size.
 */
package com.dortavel.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.dortavel.android.domain.KeyNameItem;

import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Wheel rows over a list of KeyNameItem, each showing its name. The rows are made a little
 * smaller than the plain adapter's, because two or three wheels share the dialog's width.
 */
public class AdvancedArrayWheelAdapter extends ArrayWheelAdapter<KeyNameItem> {

	public AdvancedArrayWheelAdapter(Context context, List<KeyNameItem> items) {
		// The list is copied into an array here, so later changes to the list do not reach the
		// wheel.
		super(context, items.toArray(new KeyNameItem[items.size()]));
	}

	@Override
	protected void configureTextView(TextView view) {
		super.configureTextView(view);
		// Set after the base styling, so this 16 sp size replaces the one set there.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}
}
