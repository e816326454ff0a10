/*
 * Runs a bottom dialog with up to three linked wheels and reports the chosen positions to a
 * listener. The constructor fills the left wheel from leftItems and lets the subclass fill the
 * middle and right wheels. It sets the default positions in order and only then links the wheels
 * with change listeners. OK builds an index array as long as the default one, and cancel, a tap
 * outside or the back key dismiss without calling the listener.
 */
package com.dortavel.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;

import com.dortavel.android.R;
import com.dortavel.android.domain.KeyNameItem;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * A picker of up to three linked wheels in the dialog style of ObjectPicker. The left wheel shows
 * leftItems(); each left change refills the middle wheel (updateMid) and each middle change the
 * right one (updateRight). OK reports the wheels' positions, as many as the default index holds:
 * {left, middle} or {left, middle, right}. The caller's array is only read.
 */
public abstract class AdvancedObjectPicker implements OnClickListener {
	public interface OnAdvancedObjectPickListener {
		public void onObjectPicked(int[] index);
	}

	protected Activity ownerActivity;
	protected WheelView leftWheel, midWheel, rightWheel;

	private Dialog dialog;
	private int indexCount;
	private OnAdvancedObjectPickListener listener;

	/**
	 * Each wheel shows five rows at a time.
	 */
	private int visibleItemCount = 5;

	public AdvancedObjectPicker(Activity activity, int[] defaultIndex) {
		ownerActivity = activity;
		// Fixes how many positions OK reports; the array must hold at least one, as
		// defaultIndex[0] is always read.
		indexCount = defaultIndex.length;

		// A full-screen theme with no title; the window is dimmed behind the wheels, which sit at
		// the bottom left.
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		dialog.getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.BOTTOM;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));

		dialog.setContentView(R.layout.dlg_district_wheel);
		leftWheel = (WheelView) dialog.findViewById(R.id.wheel_left);
		midWheel = (WheelView) dialog.findViewById(R.id.wheel_middle);
		rightWheel = (WheelView) dialog.findViewById(R.id.wheel_right);

		dialog.findViewById(R.id.cancel).setOnClickListener(this);
		dialog.findViewById(R.id.ok).setOnClickListener(this);
		// As in ObjectPicker, a tap on the content area cancels.
		dialog.findViewById(R.id.content).setOnClickListener(this);

		leftWheel.setVisibleItems(visibleItemCount);
		midWheel.setVisibleItems(visibleItemCount);
		rightWheel.setVisibleItems(visibleItemCount);

		// The defaults are set before the wheels are linked, so they don't reset one another.
		leftWheel.setViewAdapter(new AdvancedArrayWheelAdapter(activity, leftItems()));
		leftWheel.setCurrentItem(defaultIndex[0]);
		// The middle wheel is filled before its default is set, since the position refers to the
		// items updateMid puts there.
		updateMid();
		if (indexCount > 1)
			midWheel.setCurrentItem(defaultIndex[1]);
		// Called for two-level pickers too, where the base version hides the right wheel.
		updateRight();
		if (indexCount > 2)
			rightWheel.setCurrentItem(defaultIndex[2]);

		leftWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A left change refills the right wheel as well, because its items depend on the
				// new middle items.
				updateMid();
				updateRight();
			}
		});
		midWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateRight();
			}
		});
		// Cancel by the back key dismisses the dialog without reporting anything.
		dialog.setCancelable(true);
	}

	/** The left wheel's items. */
	protected abstract List<KeyNameItem> leftItems();

	/** Fills the middle wheel for the left wheel's current item. */
	protected abstract void updateMid();

	/** Fills the right wheel for the current left and middle items; two-level pickers hide it. */
	protected void updateRight() {
		rightWheel.setVisibility(View.GONE);
	}

	public void show(OnAdvancedObjectPickListener listener) {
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
		// A new array, so the caller's own array changes only if the listener stores this one.
		case R.id.ok:
			dialog.dismiss();
			WheelView[] wheels = { leftWheel, midWheel, rightWheel };
			// For example, a default index of length 2 gives {left, middle}, and the right wheel's
			// position is not read.
			int[] index = new int[indexCount];
			// Capped at the three wheels; a longer default index leaves its extra entries 0.
			for (int i = 0; i < indexCount && i < wheels.length; i++)
				index[i] = wheels[i].getCurrentItem();
			// A show call without a listener still dismisses on OK, but reports nothing.
			if (listener != null)
				listener.onObjectPicked(index);
			break;
		}
	}
}
