/*
 * Supplies the delete mode shared by the favourites lists. A subclass binds its row first and then
 * passes it to getView here, which returns it unchanged or wraps it in a delete cell. The
 * isDeletable flag decides which, and toggleDeletable flips it.
 */
package com.dortavel.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortavel.android.R;
import com.dortavel.android.widget.DeletableItemCell;

/**
 * Base of the favourite-able item lists. Subclasses build and bind their row, then return
 * super.getView with it. In delete mode the row is wrapped in a DeletableItemCell whose delete
 * button carries the row position as tag; the cell takes the row's tag, so click handlers and
 * the subclass's recycling still find the row holder on it.
 */
public abstract class BaseItemListAdapter extends BaseAdapter {

	/**
	 * Read on every getView, so a change shows only after the rows are built again.
	 */
	public boolean isDeletable = false;

	/**
	 * Switches delete mode and returns whether it is now on. The caller sets the adapter again
	 * so the list rebuilds its rows.
	 */
	public boolean toggleDeletable() {
		isDeletable = !isDeletable;
		return isDeletable;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (!isDeletable) {
			// Outside delete mode the subclass's row goes to the list untouched.
			return v;
		}
		if (v instanceof DeletableItemCell) {
			// A recycled cell already holds its row, which the subclass has just bound again.
			v.findViewById(R.id.delete_item_btn).setTag(position);
			return v;
		}
		// The activity's context, so the button's android:onClick reaches the activity.
		DeletableItemCell cell = new DeletableItemCell(parent.getContext(), v, position);
		// For example, the row at position 3 becomes a cell whose delete button is tagged 3, and
		// the cell carries the row's holder as its own tag.
		cell.setTag(v.getTag());
		return cell;
	}
}
