/*
 * Lists new-house projects for the current city and loads them in pages of 10 as the user scrolls.
 * Four pickers set district, price, type and sort order. Each one stores an index and calls
 * onRefresh, which puts a fresh LoadAdapter on the list and clears the shared mListNew.
 * LoadAdapter then builds a SOAP request from those indices and the current list size, stores the
 * rows in UserDB and hands the new page over through tempList. A bottom tab bar moves to the home
 * or hot-news screens, and pull-to-refresh runs the same onRefresh.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.CityListAdapter;
import com.dortavel.android.adapter.EndlessAdapter;
import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.domain.City;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.util.Utils;
import com.dortavel.android.widget.PullToRefreshWrap;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class NewActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshWrap.OnRefreshListener {

	ImageFetcher mFetcher;

	ListView mListView;
	ProjectListAdapter mListAdapter;
	/**
	 * Shared by ProjectListAdapter, which displays it, and LoadAdapter, which appends to it and
	 * uses its size as the paging offset.
	 */
	List<Project> mListNew = new ArrayList<Project>();

	PullToRefreshWrap p2rWrap;

	ViewGroup content;

	/**
	 * Indices into picker lists that start with the "no limit" entry, so 0 means no filter and n
	 * means the source item at n - 1.
	 */
	private int idxDistrict = 0;
	private int idxPrice = 0;
	private int idxType = 0;

	private int idxOrder = 0;

	private void initTabLayout() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

		View tab = getLayoutInflater().inflate(R.layout.new_tab_layout, null);
		addContentView(tab, params);

		// This screen is tab 1. After switching to another screen, the highlight is set back to 1,
		// so the bar still marks this screen if the user returns.
		new SimpleTab(tab, SimpleTab.NEW_HOUSE_TABS, 1).setListener(new SimpleTab.OnTabChangeListener() {

			@Override
			public void onTabChange(SimpleTab tab, int idx) {
				switch (idx) {
				case 0:
					MainActivity.switchActivity(NewActivity.this, "home");
					tab.setIndex(1);
					break;
				case 2:
					MainActivity.switchActivity(NewActivity.this, "new_hot");
					tab.setIndex(1);
					break;
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new);

		initTabLayout();
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
		mListView = (ListView) getLayoutInflater().inflate(R.layout.list_project, null);
		// The pull-to-refresh wrapper holds the list, and the wrapper, not the list, is added to
		// the content view.
		p2rWrap = new PullToRefreshWrap(this, null, mListView);
		p2rWrap.setOnRefreshListener(this);
		content = (ViewGroup) findViewById(R.id.content);
		content.addView(p2rWrap);
		mListAdapter = new ProjectListAdapter(mFetcher);
		mListAdapter.setList(mListNew);
		// LoadAdapter wraps mListAdapter and adds the load-more row; the project rows still come
		// from mListNew.
		mListView.setAdapter(new LoadAdapter(this, mListAdapter));
		mListView.setOnItemClickListener(this);
		updateAllData();
	}

	@Override
	public void onRefresh() {
		// A new LoadAdapter, together with the clear in updateAllData, makes paging start again at
		// record 1.
		mListView.setAdapter(new LoadAdapter(this, mListAdapter));
		updateAllData();
	}

	@Override
	public void onMapSwitch(View v) {
		super.onMapSwitch(v);
		Intent intent = new Intent();
		intent.setClass(this, ProjectMapActivity.class);
		// NEW
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_type:
			// Each picker gets a fresh list with the placeholder first and preselects the current
			// index; a pick stores the index and reloads from the first page.
			new ObjectPicker<KeyNameItem>(this, addNoSelectItem(ThemeSetting.sSetting.types), idxType).show(new ObjectPicker.OnObjectPickListener() {
				@Override
				public void onObjectPicked(int index) {
					idxType = index;
					onRefresh();
				}
			});
			break;
		case R.id.category_price:
			new ObjectPicker<KeyNameItem>(this, addNoSelectItem(mCity.price_levels), idxPrice).show(new ObjectPicker.OnObjectPickListener() {
				@Override
				public void onObjectPicked(int index) {
					idxPrice = index;
					onRefresh();
				}
			});
			break;
		case R.id.top_title:
			CityListAdapter.showCityDialog(this, Utils.getRelativeLeft(v), Utils.getRelativeTop(v));
			break;
		case R.id.phone:
			try {
				String uri = "tel:" + v.getTag();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			} catch (Exception e) {
				Logger.d("phone dial failed", e);
			}
			break;
		case R.id.top_title_city:
			CityListAdapter.showCityDialog(this, Utils.getRelativeLeft(v), Utils.getRelativeTop(v));
			break;
		case R.id.city_select:
			CityListAdapter.showCityDialog(this, Utils.getRelativeLeft(v), Utils.getRelativeTop(v));
			break;
		case R.id.list_back_top:
			if (!mListView.isStackFromBottom()) {
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			break;
		case R.id.category_area:
			new ObjectPicker<KeyNameItem>(this, addNoSelectItem(mCity.districts), idxDistrict).show(new ObjectPicker.OnObjectPickListener() {
				@Override
				public void onObjectPicked(int index) {
					idxDistrict = index;
					onRefresh();
				}
			});
			break;
		case R.id.category_order:
			new ObjectPicker<KeyNameItem>(this, addNoSelectItem(ThemeSetting.sortOrders), idxOrder).show(new ObjectPicker.OnObjectPickListener() {
				@Override
				public void onObjectPicked(int index) {
					idxOrder = index;
					onRefresh();
				}
			});
			break;
		}
	}

	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
		// Prepends the "no limit" entry; getSelectKey and updateCategoryText subtract 1 to undo
		// this shift.
		nl.add(new KeyNameItem(0, "不限"));
		nl.addAll(list);
		return nl;
	}

	public String getSelectKey(List<KeyNameItem> list, int index) {
		// Index 0 sends the key "0"; any other index reads the source list one place back. For
		// example, idxPrice 3 sends price_levels.get(2).key.
		return (index == 0 ? "0" : list.get(index - 1).key);
	}

	@Override
	public void onCityChange(City city) {
		super.onCityChange(city);

		// Sort order is not reset here, so idxOrder carries over to the new city.
		idxDistrict = idxPrice = idxType = 0;
		// A new LoadAdapter restarts paging, as on refresh.
		onRefresh();
	}

	public void updateAllData() {

		TextView title = (TextView) findViewById(R.id.top_title);
		TextView title_city = (TextView) findViewById(R.id.top_title_city);

		title.setText("新房 - ");
		title_city.setText(mCity.display_name);

		updateCategoryText();

		// Emptying mListNew makes the next request start at recordindex 1.
		mListNew.clear();
		mListAdapter.notifyDataSetChanged();

		// Ends the pull-to-refresh state before the first page arrives.
		p2rWrap.onRefreshComplete();

	}

	private void updateCategoryText() {
		TextView tv = (TextView) findViewById(R.id.category_area);
		if (idxDistrict == 0) {
			tv.setText("区域");
		} else {
			// Uses idx - 1 against the original city list, to match the placeholder offset of the
			// picker.
			tv.setText(mCity.districts.get(idxDistrict - 1).name);
		}

		tv = (TextView) findViewById(R.id.category_price);
		if (idxPrice == 0) {
			tv.setText("价格");
		} else {
			tv.setText(mCity.price_levels.get(idxPrice - 1).name);
		}

		tv = (TextView) findViewById(R.id.category_type);
		if (idxType == 0) {
			tv.setText("类型");
		} else {
			tv.setText(ThemeSetting.sSetting.types.get(idxType - 1).name);
		}

		tv = (TextView) findViewById(R.id.category_order);
		if (idxOrder == 0) {
			tv.setText("排序");
		} else {
			tv.setText(ThemeSetting.sortOrders.get(idxOrder - 1).name);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object o = v.getTag();
		// Only rows whose tag is a ProjectListAdapter.ItemHolder open a project, so the load-more
		// row does nothing when tapped.
		if (o instanceof ProjectListAdapter.ItemHolder) {
			Project p = ((ProjectListAdapter.ItemHolder) o).data;
			Intent i = new Intent(this, ProjectActivity.class);
			i.putExtra(Project.class.getSimpleName(), p);
			startActivity(i);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		onHome(null);
	}

	/**
	 * Fetches one page per call of cacheInBackground, and appendCachedData merges that page into
	 * mListNew.
	 */
	class LoadAdapter extends EndlessAdapter {

		/**
		 * Holds the last parsed page between getProjectList and appendCachedData, and is set to
		 * null after it is merged.
		 */
		List<Project> tempList;

		public LoadAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_load_more, true);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			return getProjectList();
		}

		@Override
		protected void appendCachedData() {
			mListNew.addAll(tempList);
			mListAdapter.notifyDataSetChanged();
			tempList = null;
		}

		private boolean getProjectList() {

			boolean hasMore = false;

			SoapObject so = Config.projectList();
			so.addProperty("city", mCity.key);
			so.addProperty("district", getSelectKey(mCity.districts, idxDistrict));
			so.addProperty("xmzt", 2);
			so.addProperty("price", getSelectKey(mCity.price_levels, idxPrice));
			so.addProperty("xmlx", getSelectKey(ThemeSetting.sSetting.types, idxType));
			so.addProperty("dtyx", 0);
			so.addProperty("keyword", "");
			// The offset is 1-based. With 20 projects already shown, this asks for records 21 to
			// 30.
			so.addProperty("recordindex", mListNew.size() + 1);
			so.addProperty("pagesize", 10);
			so.addProperty("orderby", getSelectKey(ThemeSetting.sortOrders, idxOrder));

			JSONTokener jobj = WSHelper.synGetData(getBaseContext(), so);
			int remain = 0;
			try {
				JSONArray jsa = (JSONArray) jobj.nextValue();
				JSONObject root = jsa.getJSONObject(0);
				remain = root.getInt("recordcount");
				// remain is the total count minus what was loaded before and what came in this
				// page. With a total of 25, 20 loaded and 5 received, remain is 0.
				remain -= mListNew.size();
				tempList = Project.parseArray(root.getJSONArray("list"));
				// The raw response array is stored in UserDB as it arrived.
				UserDB.shareDB.insertProjectList(jsa);
				remain -= tempList.size();
			} catch (Exception e) {
				Logger.e("get project list error", e);
			}
			// More pages are reported only when the page came back full and records remain. With a
			// total of 35, 10 loaded and 10 received, remain is 15, so this returns true.
			hasMore = (tempList.size() >= 10 && remain > 0);
			return hasMore;
		}
	}
}
