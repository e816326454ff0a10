/*
 * Lays out a horizontal row with a delete control on the left and a supplied content view on the
 * right. setContent() clears the row first, so a cell can be refilled with a new view and
 * position.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dortavel.android.R;

public class DeletableItemCell extends LinearLayout {

	public DeletableItemCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeletableItemCell(Context context, View view, int position) {
		super(context);
		setContent(context, view, position);
	}

	public void setContent(Context context, View view, int position) {
		removeAllViews();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		{
			// Inflated without a parent, so the layout root's own layout attributes are not
			// applied; the delete button carries the row position as its tag.
			View v = LayoutInflater.from(context).inflate(R.layout.deletable_item, null);
			View delButton = v.findViewById(R.id.delete_item_btn);
			delButton.setTag(position);
			super.addView(v);
		}

		FrameLayout contentLayout = new FrameLayout(context);
		contentLayout.addView(view);

		// A blank view filling the frame, added after the content so that it is drawn on top of
		// it.
		View v = new View(context);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		contentLayout.addView(v);

		super.addView(contentLayout);
	}
}
