/*
 * Joins several list pieces into one list: whole adapters and single views, in the order they were
 * added. Every query walks the pieces, subtracting each piece's count from the position until the
 * position falls inside one piece, then asks that piece. View types are offset per piece so rows
 * of different pieces never swap through recycling. One shared observer on every piece adapter
 * passes their changes on as this adapter's own.
 */
package com.dortavel.android.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of several pieces in the order they are added: whole adapters and single views.
 * Each row comes from its piece unchanged, tag included. A change in a piece adapter is passed on
 * to the list. Pieces are added before the adapter is given to the list.
 */
public class MergeAdapter extends BaseAdapter {

	/**
	 * Their order is the order of the rows; every lookup below walks it from the start.
	 */
	private List<ListAdapter> mPieces = new ArrayList<ListAdapter>();

	/**
	 * One observer serves all pieces, since any piece's change means the merged list has to be
	 * redrawn.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		mPieces.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	/**
	 * The view becomes one row of its own, shown as it is.
	 */
	public void addView(View view) {
		// A single view never changes, so no observer is registered for it.
		mPieces.add(new ViewAdapter(view));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : mPieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter piece : mPieces) {
			int size = piece.getCount();
			if (position < size) {
				// For example, with pieces of 3, 1 and 5 rows, position 5 becomes 2 after the
				// first piece and 1 after the second, so it is row 1 of the third piece.
				return piece.getItem(position);
			}
			position -= size;
		}
		// Positions past the last piece give null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter piece : mPieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	/**
	 * Each piece's view types follow those of the pieces before it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : mPieces) {
			count += piece.getViewTypeCount();
		}
		// A list needs at least one view type, even when there are no pieces yet.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter piece : mPieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				// A view that must not be recycled stays so.
				return type < 0 ? type : offset + type;
			}
			position -= size;
			offset += piece.getViewTypeCount();
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because any piece may have disabled rows.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : mPieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : mPieces) {
			int size = piece.getCount();
			if (position < size) {
				// The list offers only a recycled row of the same merged type, so a piece always
				// gets back one of its own rows.
				return piece.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	/**
	 * A single added view as a one-row piece. The list never recycles it into another row.
	 */
	static class ViewAdapter extends BaseAdapter {

		private View mView;

		ViewAdapter(View view) {
			mView = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return mView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// This view is never recycled; it still adds the single type BaseAdapter counts by
			// default to getViewTypeCount.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mView;
		}
	}
}
