/*
 * Home screen that lists new and upcoming projects for the current city in one list, switched by
 * two tab buttons. updateAllData sets the title and requests both lists. Each reply is stored in
 * its own field and counted on its tab, and it is shown only while that tab is selected. A tab bar
 * laid over the bottom of the screen leads to other screens, and tapping a row or its image opens
 * the project's details.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.CityListAdapter;
import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.domain.City;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class HomeActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Selects which loaded list the adapter shows; a reply for the other tab is stored but not
	 * displayed.
	 */
	public enum HomeTab {
		NEW, COMMING
	};

	// 列表适配
	ProjectListAdapter mListAdapter;

	ListView mListView;

	/**
	 * Each stays null until its first reply arrives, and its tab button ignores taps until then.
	 */
	List<Project> mListNew, mListComming;

	ImageFetcher mFetcher;

	HomeTab currentTab = HomeTab.NEW;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

		View tab = getLayoutInflater().inflate(R.layout.new_tab_layout, null);

		addContentView(tab, params);

		new SimpleTab(tab, SimpleTab.NEW_HOUSE_TABS)
				.setListener(new SimpleTab.OnTabChangeListener() {
					@Override
					public void onTabChange(SimpleTab tab, int idx) {
						// Indices 1 and 2 open other screens and reset the bar to 0, so this
						// screen's tab stays selected; index 0 does nothing.
						switch (idx) {
							case 1:
								MainActivity.switchActivity(HomeActivity.this, "new");
								tab.setIndex(0);
								break;
							case 2:
								MainActivity.switchActivity(HomeActivity.this, "new_hot");
								tab.setIndex(0);
								break;
						}
					}
				});

		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
		mListView = (ListView) findViewById(R.id.project_list);

		// Keeps the tab row drawn above the list.
		findViewById(R.id.home_tab).bringToFront();

		mListAdapter = new ProjectListAdapter(mFetcher, true);

		View view = new View(this);
		// An empty footer 50 dp tall, e.g. 100 px at density 2, keeps the last row from ending
		// under the tab bar laid over the bottom.
		view.setLayoutParams(new AbsListView.LayoutParams(0,
				(int) (50 * getResources().getDisplayMetrics().density)));

		mListView.addFooterView(view);

		mListView.setAdapter(mListAdapter);

		findViewById(R.id.home_tab_new).setSelected(true);

		mListView.setOnItemClickListener(this);

		updateAllData();
	}

	@Override
	public void onCityChange(City city) {
		super.onCityChange(city);
		// A city change reloads both lists with the new city key.
		updateAllData();
	}

	public void updateAllData() {

		TextView title = (TextView) findViewById(R.id.top_title);
		TextView title_city = (TextView) findViewById(R.id.top_title_city);

		title.setText("新房 - ");
		// A fixed city name is shown when the city has no display name.
		title_city.setText(mCity.display_name == null ? "深圳" : mCity.display_name);

		// Both lists are requested, and each callback checks its own flag against currentTab to
		// decide whether to show its list.
		getProjectList(false);
		getProjectList(true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_title// 城市选择
			:
				CityListAdapter.showCityDialog(this, v.getLeft(), v.getTop());
				break;

			case R.id.phone:

				try {
					// The number comes from the view's tag; ACTION_DIAL only opens the dialer with
					// it filled in, and a failure such as a missing dialer app is logged.
					String uri = "tel:" + v.getTag();
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				} catch (Exception e) {
					Logger.d("phone dial failed", e);
				}
				break;
			case R.id.home_tab_new:
				if (mListNew != null) {
					currentTab = HomeTab.NEW;
					findViewById(R.id.home_tab_comming).setSelected(false);
					findViewById(R.id.home_tab_new).setSelected(true);
					setContentList(mListNew);
				}
				break;
			case R.id.home_tab_comming:
				if (mListComming != null) {
					currentTab = HomeTab.COMMING;
					findViewById(R.id.home_tab_comming).setSelected(true);
					findViewById(R.id.home_tab_new).setSelected(false);
					setContentList(mListComming);
				}
				break;
			case R.id.top_title_city:
				CityListAdapter.showCityDialog(this, v.getLeft(), v.getTop());
				break;
			case R.id.city_select:
				CityListAdapter.showCityDialog(this, v.getLeft(), v.getTop());
				break;
			case R.id.list_back_top: {
				// The flag is set true if it was false and always ends false, so every tap changes
				// the list's stacking.
				if (!mListView.isStackFromBottom()) {
					mListView.setStackFromBottom(true);
				}
				mListView.setStackFromBottom(false);
				Log.i("HomeActivity", "mListView.isStackFromBottom() == " + mListView.isStackFromBottom());

				break;
			}
			case R.id.house_img:
				OpenProjectItem(v.getTag());
				break;
		}
	}


	protected void setContentList(List<Project> list) {
		mListAdapter.setList(list);
	}

	public void getProjectList(final boolean comming) {

		SoapObject so = Config.projectListHomeNewest();

		so.addProperty("city", mCity.key);
		// typeid = 0 新房，=1未来楼盘
		so.addProperty("typeid", comming ? 1 : 0);

		WSHelper.getData(this, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {

					// The reply must be a JSON array whose first object holds the list; a parse
					// failure is logged and leaves the stored lists unchanged.
					List<Project> list = Project.parseArray(((JSONArray) jobj.nextValue())
							.getJSONObject(0).getJSONArray("list"));

					if (comming) {
						mListComming = list;
						if (currentTab == HomeTab.COMMING) {
							setContentList(mListComming);
						}
						TextView tv = (TextView) findViewById(R.id.home_comming_num);
						tv.setText(String.valueOf(list.size()));

					} else {
						mListNew = list;
						if (currentTab == HomeTab.NEW) {
							setContentList(mListNew);
						}
						TextView tv = (TextView) findViewById(R.id.home_new_num);
						tv.setText(String.valueOf(list.size()));
					}

					// Any non-empty reply makes the list visible; nothing here hides it again.
					if (list.size() > 0) {
						mListView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Logger.e("home get project list error", e);
				}
			}
		});
	}

	private void OpenProjectItem(Object tag) {
		// Expects a ProjectListAdapter.ItemHolder tag; onItemClick checks for one before calling.
		Project p = ((ProjectListAdapter.ItemHolder) tag).data;
		Intent i = new Intent(this, ProjectActivity.class);
		i.putExtra(Project.class.getSimpleName(), p);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Object tag = v.getTag();

		// Rows without an ItemHolder tag, such as the footer spacer, are ignored.
		if (tag instanceof ProjectListAdapter.ItemHolder) {
			OpenProjectItem(tag);
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes to onHome instead of finishing, since the base method is not called.
		onHome(null);
	}
}
