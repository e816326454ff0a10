/*
 * Keeps one of a set of views, found by id under a root view, in the selected state, and reports
 * changes to a listener. A click maps the view's id to its position, and setIndex moves the
 * selected state and then notifies the listener. Setting the initial index in the constructor
 * selects the view without notifying.
 */
package com.dortavel.android;

import android.util.Log;
import android.view.View;

public class SimpleTab implements View.OnClickListener {
	public static final int[] HOUSE_TYPES2 = new int[] { R.id.type_tab_zhu,
			R.id.type_tab_shu, R.id.type_tab_lou, R.id.type_tab_pu,
			R.id.type_tab_chang };
	
	public static final int[] HOUSE_TYPES = new int[] { R.id.type_tab_new,
			R.id.type_tab_used, R.id.type_tab_rent, R.id.type_tab_garden
			 };

	public static final int[] NEW_HOUSE_TABS = new int[] { R.id.new_tab_kai,
			R.id.new_tab_lou, R.id.new_tab_re };

	public static final int[] CALC_TYPES = new int[] { R.id.calc_debj,
			R.id.calc_debx };

	public static final int[] CALC_TYPES2 = new int[] { R.id.calc_yctqhq,
			R.id.calc_bftqhk };

	public static final int[] MORE_TYPES = new int[] { R.id.more_settings_tab,
			R.id.more_recommend_app_tab};

	private View[] items;
	private final int[] IDS;

	private int mIndex = 0;
	private OnTabChangeListener mListener;

	public static interface OnTabChangeListener {
		public void onTabChange(SimpleTab tab, int idx);
	}

	public SimpleTab(View root, int[] ids) {
		this(root, ids, 0);
	}

	/**
	 * The initial view is marked selected here, but no listener exists yet, so none is told.
	 */
	public SimpleTab(View root, int[] ids, int initIndex) {
		IDS = ids;
		items = new View[IDS.length];

		mIndex = initIndex;

		for (int i = 0; i < IDS.length; i++) {
			items[i] = root.findViewById(IDS[i]);
			items[i].setOnClickListener(this);
			Log.d("SimpleTab","SimpleTab");
			if (i == mIndex)
				items[i].setSelected(true);
		}
	}

	/**
	 * An id not in IDS gives -1, which setIndex then ignores.
	 */
	private int indexof(int id) {
		for (int i = 0; i < IDS.length; i++) {
			if (id == IDS[i])
				return i;
		}
		return -1;
	}

	public int getIndex() {
		return mIndex;
	}

	@Override
	public void onClick(View v) {
		setIndex(indexof(v.getId()));
		Log.d("SimpleTab","onClick");
	}

	public void setIndex(int idx) {
		// Negative, past-the-end and already-current indices are ignored, so a click on the
		// selected tab fires nothing; with four ids, both 4 and -1 are ignored.
		if (idx < 0 || idx > IDS.length - 1 || idx == mIndex)
			return;

		// The old view is deselected before mIndex moves, so exactly one view stays selected.
		items[mIndex].setSelected(false);
		mIndex = idx;
		items[idx].setSelected(true);
		if (mListener != null)
			mListener.onTabChange(this, mIndex);
	}

	public OnTabChangeListener getListener() {
		return mListener;
	}

	public void setListener(OnTabChangeListener listener) {
		this.mListener = listener;
	}
}
