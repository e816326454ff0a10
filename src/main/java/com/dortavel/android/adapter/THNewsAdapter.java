/*
 * Shows industry news entries in a list with a picture loaded by the given fetcher. setList keeps
 * the caller's list, and each getView binds one entry's title, synopsis, date and picture. The
 * first row uses a layout of its own, kept apart from the others by its view type.
 */
package com.dortavel.android.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.image.ImageFetcher;

import java.util.List;

/**
 * Industry news rows: title, synopsis, date and picture; the first row has its own layout. The
 * list given to setList is kept, so the caller may change it and notify. Each row's tag is its
 * NewsEntry.
 */
public class THNewsAdapter extends BaseAdapter {

	protected ImageFetcher mFetcher;
	/**
	 * Null until setList runs; getCount then gives 0, so getView is never asked for a row.
	 */
	private List<NewsEntry> mList;

	public THNewsAdapter(ImageFetcher fetcher) {
		mFetcher = fetcher;
	}

	public void setList(List<NewsEntry> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public NewsEntry getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 alone has type 0, so a recycled row handed back here always already has the
		// layout for its position.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					position == 0 ? R.layout.item_thnews_0 : R.layout.item_thnews, parent, false);
		}
		NewsEntry data = getItem(position);

		TextView tv = (TextView) v.findViewById(R.id.news_title);
		tv.setText(data.newssubject);

		// Synopsis and date are absent when the reply leaves them out.
		tv = (TextView) v.findViewById(R.id.synopsis_label);
		tv.setText(data.synopsis != null ? data.getSynopsis() : "");

		tv = (TextView) v.findViewById(R.id.news_pub_time);
		tv.setText(data.pub_date != null ? data.getShortTimeString(v.getContext()) : "");

		ImageView iv = (ImageView) v.findViewById(R.id.news_picture);
		// Cleared first so a recycled row does not show the previous picture while this one loads.
		iv.setImageDrawable(null);
		// An empty url hides the picture, so rows without one show no blank space.
		if (TextUtils.isEmpty(data.picture)) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			mFetcher.loadImage(data.picture, iv);
		}

		// Set on every bind, recycled rows included, so click handlers always get the entry now
		// shown.
		v.setTag(data);
		return v;
	}
}
