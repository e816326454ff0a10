/*
 * Stand-in for android-wheel's WheelViewAdapter (the android-wheel library is not served by any
 * registry here). It gives WheelView its item count and one view per item.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lacks the library's getEmptyItem and data-set observer methods.
 */
public interface WheelViewAdapter {
	public int getItemsCount();

	/** The view of item index; convertView, when not null, is an earlier view to reuse. */
	public View getItem(int index, View convertView, ViewGroup parent);
}
