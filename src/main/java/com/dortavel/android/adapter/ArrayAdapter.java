/*
 * Adapts a list of items to list rows: the list holds the data, and clear or addAll change it and
 * tell the list at once. The default row takes its text from the item itself, either as a
 * CharSequence or as its toString.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The project's own list adapter over a list of items. clear and addAll notify the list, so
 * callers only refill it. The default row is the resource layout with the item's text in the
 * textViewResourceId view; most subclasses draw their own rows.
 */
public class ArrayAdapter<T> extends BaseAdapter {

	private Context mContext;
	private int mResource;
	private int mTextViewResourceId;
	/**
	 * The same list object the caller passed in, if any, so changes made here also reach the
	 * caller's list and the other way round.
	 */
	private List<T> mObjects;

	public ArrayAdapter(Context context, int resource) {
		this(context, resource, 0, new ArrayList<T>());
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId) {
		this(context, resource, textViewResourceId, new ArrayList<T>());
	}

	/**
	 * The given list is kept, not copied.
	 */
	public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		mContext = context;
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mObjects = objects;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Empties the existing list in place rather than replacing it, so a list shared with the
	 * caller is emptied too.
	 */
	public void clear() {
		mObjects.clear();
		notifyDataSetChanged();
	}

	public void addAll(Collection<? extends T> collection) {
		mObjects.addAll(collection);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	/**
	 * Inflates the resource layout (or reuses convertView) and puts the item in the
	 * textViewResourceId view: a CharSequence as it is, keeping its spans, anything else as
	 * toString().
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// The parent supplies only layout parameters; attachToRoot is false because the list
			// adds the row itself.
			v = LayoutInflater.from(mContext).inflate(mResource, parent, false);
		}
		TextView text = (TextView) v.findViewById(mTextViewResourceId);
		T item = getItem(position);
		if (item instanceof CharSequence) {
			text.setText((CharSequence) item);
		} else {
			// A null item would fail here, so the list must hold no nulls when this default row is
			// used.
			text.setText(item.toString());
		}
		return v;
	}
}
