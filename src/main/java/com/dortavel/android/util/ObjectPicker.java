/*
 * Shows a list of items on a scrolling wheel inside a full-screen dialog and reports the index the
 * user settles on. The constructor builds the dialog, the wheel and the button listeners once.
 * show() stores the callback and opens the dialog. onClick() closes it, and calls the callback
 * with the wheel's current index only for the ok button.
 */
package com.dortavel.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dortavel.android.R;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ObjectPicker<T> implements OnClickListener {
	public interface OnObjectPickListener {
		public void onObjectPicked(int index);
	}

	private Dialog dialog;
	private WheelView wheel;
	private OnObjectPickListener listener;

	private int visibleItemCount = 5;

	public ObjectPicker(Activity activity, T[] items, int defaultIndex) {
		// The dialog has no title bar, its window is pinned to the bottom-left, and its background
		// is semi-transparent black.
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		dialog.getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.BOTTOM;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));

        dialog.setContentView(R.layout.dlg_wheel);
        wheel = (WheelView) dialog.findViewById(R.id.wheel);

		dialog.findViewById(R.id.cancel).setOnClickListener(this);
		dialog.findViewById(R.id.ok).setOnClickListener(this);
		// A tap on the content view closes the dialog the same way cancel does, without calling
		// the listener.
		dialog.findViewById(R.id.content).setOnClickListener(this);

		wheel.setViewAdapter(new ArrayWheelAdapter<T>(activity, items) {
			@Override
			protected void configureTextView(TextView view) {
				super.configureTextView(view);
				view.setGravity(Gravity.LEFT);
				float dp = view.getResources().getDisplayMetrics().density;
				// Ten dp left and right and eight dp top and bottom, scaled to pixels: at density
				// 2.0 that is 20 and 16 pixels.
				view.setPadding((int) (10 * dp), (int) (8 * dp), (int) (10 * dp), (int) (8 * dp));
			}
		});

		wheel.setVisibleItems(visibleItemCount);

		wheel.setCurrentItem(defaultIndex);
		dialog.setCancelable(true);
	}

	public ObjectPicker(Activity activity, List<T> items, int defaultIndex) {
		// Converts the list to an array and delegates, so both constructors build the same dialog.
		this(activity, (T[]) items.toArray(), defaultIndex);
	}

	/**
	 * The listener is read only when ok is tapped, and each call replaces the earlier one; with
	 * null, ok just closes the dialog.
	 */
	public void show(OnObjectPickListener listener) {
		this.listener = listener;
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content:
		case R.id.cancel:
			dialog.dismiss();
			break;
		case R.id.ok:
			dialog.dismiss();
			if (listener != null)
				listener.onObjectPicked(wheel.getCurrentItem());
			break;
		}
	}
}
