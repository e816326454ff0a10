/*
 * Builds a dialog of year, month and day wheels at the bottom left, seeded from a Calendar and
 * clamped to a year range. Turning the year or month wheel rebuilds the day wheel through
 * updateDays, which asks pickedMonth for the month's length, so it can only run once the year and
 * month wheels have adapters and a position. show stores the listener and opens the dialog. OK,
 * Cancel and a tap on the content area all dismiss it, and only OK builds a Calendar and passes it
 * on.
 */
package com.dortavel.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;

import com.dortavel.android.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Year, month and day wheels in the dialog style of ObjectPicker. The years run from minYear to
 * maxYear; the day wheel follows the length of the chosen month. OK hands the listener a new
 * Calendar (the given one is left as it is) with the picked date and the given time of day.
 */
public class DatePicker implements OnClickListener {
	public interface OnDatePickListener {
		public void onDatePicked(Calendar c);
	}

	private Dialog dialog;
	private WheelView yearWheel, monthWheel, dayWheel;
	private OnDatePickListener listener;

	private Activity activity;
	private Calendar initial;
	private int minYear;

	/**
	 * Rows shown at once on each of the three wheels.
	 */
	private int visibleItemCount = 5;

	public DatePicker(Activity activity, int minYear, int maxYear, Calendar initial) {
		this.activity = activity;
		this.initial = initial;
		this.minYear = minYear;

		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		dialog.getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.BOTTOM;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));

		dialog.setContentView(R.layout.dlg_date_wheel);
		yearWheel = (WheelView) dialog.findViewById(R.id.wheel_year);
		monthWheel = (WheelView) dialog.findViewById(R.id.wheel_month);
		dayWheel = (WheelView) dialog.findViewById(R.id.wheel_day);

		dialog.findViewById(R.id.cancel).setOnClickListener(this);
		dialog.findViewById(R.id.ok).setOnClickListener(this);
		// As in ObjectPicker, a tap on the content area cancels.
		dialog.findViewById(R.id.content).setOnClickListener(this);

		// Holds one entry per year, both ends included, so 2000 to 2009 gives 10 entries. A
		// maxYear below minYear makes the size negative and the array creation throws.
		String[] years = new String[maxYear - minYear + 1];
		for (int i = 0; i < years.length; i++)
			years[i] = (minYear + i) + "年";
		String[] months = new String[12];
		for (int i = 0; i < months.length; i++)
			months[i] = (i + 1) + "月";

		yearWheel.setVisibleItems(visibleItemCount);
		monthWheel.setVisibleItems(visibleItemCount);
		dayWheel.setVisibleItems(visibleItemCount);
		yearWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, years));
		monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, months));

		// A year outside the range starts at the nearest end.
		int year = initial.get(Calendar.YEAR);
		// With minYear 2000 and 10 years, an initial year of 1990 gives max(0, −10) = 0, and 2030
		// gives min(9, 30) = 9.
		yearWheel.setCurrentItem(Math.max(0, Math.min(years.length - 1, year - minYear)));
		monthWheel.setCurrentItem(initial.get(Calendar.MONTH));
		// Must come before the day is set, because the day wheel has no adapter until updateDays
		// builds one; at this point it reads the day wheel's current item, still 0, and keeps it.
		updateDays();
		dayWheel.setCurrentItem(initial.get(Calendar.DAY_OF_MONTH) - 1);

		OnWheelChangedListener changed = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// Only year and month change the number of days, so the day wheel gets no listener.
		yearWheel.addChangingListener(changed);
		monthWheel.addChangingListener(changed);
		dialog.setCancelable(true);
	}

	/** Leaves only year and month to pick; the day stays the given one (or the month's last). */
	public DatePicker hideDay() {
		dayWheel.setVisibility(View.GONE);
		return this;
	}

	public void show(OnDatePickListener listener) {
		this.listener = listener;
		dialog.show();
	}

	// One row per day of the chosen month; a day past its end moves to the last day.
	private void updateDays() {
		// Read before the adapter is replaced, so the previous pick survives. Index 30 (the 31st),
		// moved to February of a non-leap year, becomes min(30, 27) = 27, the 28th.
		int day = dayWheel.getCurrentItem();
		int count = pickedMonth().getActualMaximum(Calendar.DAY_OF_MONTH);
		String[] days = new String[count];
		for (int i = 0; i < count; i++)
			days[i] = (i + 1) + "日";
		dayWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, days));
		dayWheel.setCurrentItem(Math.min(day, count - 1));
	}

	// The first day of the year and month the wheels show.
	private Calendar pickedMonth() {
		// Cloned so that initial is left unchanged while the result keeps its time of day and time
		// zone. The day goes to 1 before the year and month change, so a starting day such as the
		// 31st cannot roll a shorter month into the next one when the fields are recomputed.
		Calendar c = (Calendar) initial.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, minYear + yearWheel.getCurrentItem());
		c.set(Calendar.MONTH, monthWheel.getCurrentItem());
		return c;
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
			Calendar c = pickedMonth();
			// The wheel index starts at 0, hence + 1; it always lies within the month because
			// updateDays clamps it on every year or month change.
			c.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
			if (listener != null)
				listener.onDatePicked(c);
			break;
		}
	}
}
