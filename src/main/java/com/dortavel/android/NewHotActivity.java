/*
 * Shows a list of hot news entries that is loaded once in onCreate through WSHelper. Each entry
 * opens NewsDetailActivity when tapped. A bottom tab bar switches to the home or new-house
 * screens. The first row uses its own layout, and images load through a shared ImageFetcher.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ArrayAdapter;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class NewHotActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	NewsAdapter mAdapter;
	ImageFetcher mFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_hot);

		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

		View tab = getLayoutInflater().inflate(R.layout.new_tab_layout, null);
		addContentView(tab, params);

		// This screen is tab 2; after switching away, the bar is set back to 2.
		new SimpleTab(tab, SimpleTab.NEW_HOUSE_TABS, 2).setListener(new SimpleTab.OnTabChangeListener() {

			@Override
			public void onTabChange(SimpleTab tab, int idx) {
				switch (idx) {
				case 0:
					MainActivity.switchActivity(NewHotActivity.this, "home");
					tab.setIndex(2);
					break;
				case 1:
					MainActivity.switchActivity(NewHotActivity.this, "new");
					tab.setIndex(2);
					break;
				}
			}
		});

		ListView list = (ListView) findViewById(R.id.list);
		View view = new View(this);
		// A blank footer 50 dp tall, for example 100 px at density 2.0, so the last rows can
		// scroll up above the tab bar laid over the bottom.
		view.setLayoutParams(new AbsListView.LayoutParams(0, (int) (50 * getResources().getDisplayMetrics().density)));
		list.addFooterView(view);
		list.setAdapter(mAdapter = new NewsAdapter(NewHotActivity.this));
		list.setOnItemClickListener(this);
		getData();
	}

	private void getData() {
		SoapObject so = Config.newhouse_get_hotspot_list();
		// The response is parsed from the "list" array in its first element; if parsing fails, the
		// error is logged and the adapter keeps its old rows.
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray) jobj.nextValue();
					List<NewsEntry> items = NewsEntry.parseHotspotArray(jsa.getJSONObject(0).getJSONArray("list"));
					// Clear and then addAll replace the contents, so a repeated result never
					// duplicates rows.
					mAdapter.clear();
					mAdapter.addAll(items);
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}

	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows carry their NewsEntry as their tag; the footer spacer has no such tag, so tapping
		// it does nothing.
		if (view.getTag() instanceof NewsEntry) {
			Intent i = new Intent(this, NewsDetailActivity.class);
			i.putExtra(NewsEntry.class.getSimpleName(), (NewsEntry) view.getTag());
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed() {
		onHome(null);
	}

	class NewsAdapter extends ArrayAdapter<NewsEntry> {

		public NewsAdapter(Context context) {
			super(context, R.layout.item_hotnews, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A convertView is only reused for the same view type, so a view is inflated only
				// when none is given, and the first-row layout never serves later rows.
				if (getItemViewType(position) == 0) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_hotnews_0, null);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_hotnews, null);
				}
			}

			NewsEntry data = getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.news_title);
			title.setText(data.newssubject);

			TextView time = (TextView) convertView.findViewById(R.id.news_pub_time);
			time.setText(DateFormat.getInstance().format(data.pub_date.getTime()));

			ImageView picture = (ImageView) convertView.findViewById(R.id.news_picture);
			// Clearing the image first stops a reused row from showing the previous entry's
			// picture while the new one loads.
			picture.setImageDrawable(null);
			if (TextUtils.isEmpty(data.picture)) {
				picture.setVisibility(View.GONE);
			} else {
				picture.setVisibility(View.VISIBLE);
				mFetcher.loadImage(data.picture, picture);
			}

			convertView.setTag(data);

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is type 0 and every other row is type 1, which matches the 2 that
			// getViewTypeCount reports.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}
}
