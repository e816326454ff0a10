/*
 * Extends the project's ArrayAdapter so that each row carries its item as tag.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ArrayAdapter whose rows carry their item as tag, so a click handler can tell the rows of
 * several such adapters apart by the tag's class.
 */
public class TagArrayAdapter<T> extends ArrayAdapter<T> {

	public TagArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Set after the base binding and on every call, so a recycled row's tag always matches the
		// item it now shows.
		v.setTag(getItem(position));
		return v;
	}
}
