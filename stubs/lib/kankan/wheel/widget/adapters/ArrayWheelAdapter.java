/*
 * Stand-in for android-wheel's ArrayWheelAdapter (the android-wheel library is not served by any
 * registry here). Each item shows as a TextView with the item's toString(); subclasses style the
 * row in configureTextView.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	protected Context context;
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(context);
			configureTextView(view);
		}
		// An index outside items throws ArrayIndexOutOfBoundsException here, where the library's
		// adapter returns null for it.
		Object item = items[index];
		view.setText(item == null ? "" : item.toString());
		return view;
	}

	/** Styles a new row: centred dark text, one line. */
	protected void configureTextView(TextView view) {
		view.setTextColor(Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine();
		float dp = view.getResources().getDisplayMetrics().density;
		view.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
	}
}
