/*
 * Shows a two-tab "more" screen: a settings list and a recommended-app list, switched by a
 * SimpleTab. The two option lists are built in onCreate, and each adapter copies its list when it
 * is constructed. A tab change stores the tab index, puts a fresh adapter on the list and shows or
 * hides the cache-clear controls. onItemClick uses that stored tab and the tapped position to open
 * another activity, a browser or an external app. The clear button wipes section data through
 * SectionDB.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.adapter.ArrayAdapter;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.persist.SectionDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		SimpleTab.OnTabChangeListener {

	private static final String TAG = "MoreActivity";
	
    public SimpleTab mTab;
	public Button clear_button;
	public TextView clear_explain;
	/**
	 * Filled once by initSettingsOptions; SettingsOptionAdapter copies these entries with addAll,
	 * so later changes to this list reach the screen only through a new adapter.
	 */
	public List<MoreOption> settings_options = new ArrayList<MoreActivity.MoreOption>();
	public List<MoreOption> recommend_APP_options = new ArrayList<MoreActivity.MoreOption>();
	public ListView settings_list;
	public ListView recommend_APP_list;
	private SettingsOptionAdapter settings_adapter;
	private RecommendAppOptionAdapter recommend_APP_adapter;
	/**
	 * Starts at 0, which matches the settings adapter set in onCreate, so clicks count as settings
	 * clicks until the first tab change.
	 */
	private int currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Both option lists must exist before any adapter is built, because each adapter
		// constructor copies its list. They read mCity and ThemeSetting.sSetting, so they run
		// after super.onCreate.
		initSettingsOptions();
		initRecommendAppOptions();
		settings_list = (ListView) findViewById(R.id.list);
		// Both fields look up the same id, so they hold the same ListView, and switching tabs only
		// swaps the adapter on that one list.
		recommend_APP_list = (ListView) findViewById(R.id.list);
		clear_button = (Button) findViewById(R.id.clear);
		clear_explain = (TextView) findViewById(R.id.textview1);
		View v = findViewById(R.id.more_type_tab);
		mTab = new SimpleTab(v, SimpleTab.MORE_TYPES);
		mTab.setListener(this);
		
		// Tab 0 starts out showing settings; onTabChange repeats this setup when the user comes
		// back to tab 0.
		settings_list.setAdapter(settings_adapter = new SettingsOptionAdapter());
		settings_list.setOnItemClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// A new SectionDB is opened on each click; the toast is shown after resetSectionData
			// returns.
			SectionDB db = new SectionDB(this);
			db.resetSectionData();
			Toast.makeText(this, "缓存清除完毕。", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTabChange(SimpleTab tab, int idx) {
		// Kept so that onItemClick can read the same position differently on each tab.
		currentTab = idx;
		switch (idx) {
		case 0:
				settings_list.clearTextFilter();
				settings_list.setAdapter(settings_adapter = new SettingsOptionAdapter());
				settings_list.setOnItemClickListener(this);
				// Tab 0 shows the clear controls and tab 1 sets them INVISIBLE, which hides them
				// but keeps their layout space, so the list does not shift between tabs.
				clear_button.setVisibility(View.VISIBLE);
				clear_explain.setVisibility(View.VISIBLE);
				Log.d(TAG, "idx  = " + idx);
			break;
		case 1:
				recommend_APP_list.clearTextFilter();
				recommend_APP_list.setAdapter(recommend_APP_adapter = new RecommendAppOptionAdapter());
				recommend_APP_list.setOnItemClickListener(this);
				clear_button.setVisibility(View.INVISIBLE);
				clear_explain.setVisibility(View.INVISIBLE);
				Log.d(TAG, "idx  = " + idx);
			break;
		}
	}

	private void initSettingsOptions() {
		// Each option pairs a label with a key and a choice list that starts with a placeholder;
		// selectIndex starts at 0, so the placeholder is selected at first.
		settings_options.add(new MoreOption("流量设置", "district", addNoSelectItem(mCity.districts)));
		settings_options.add(new MoreOption("意见反馈", "xmlx", addNoSelectItem(ThemeSetting.sSetting.types)));
		settings_options.add(new MoreOption("使用帮助", "price", addNoSelectItem(mCity.price_levels)));
		settings_options.add(new MoreOption("关于我们", "xmzt", addNoSelectItem(ThemeSetting.sSetting.on_sale_status)));
	}

	private void initRecommendAppOptions() {
		recommend_APP_options.add(new MoreOption("房网论坛", "district", addNoSelectItem(mCity.districts)));
	}

	/**
	 * Returns a new list and leaves the input unchanged. The blank KeyNameItem at index 0 moves
	 * every original item up by one, so a list of 3 districts becomes 4 entries.
	 */
	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
		nl.add(new KeyNameItem(0, ""));
		nl.addAll(list);
		Log.d(TAG, "addNoSelectItem(List<KeyNameItem> list)");
		return nl;
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "更多");
		map.put("img", R.drawable.more_bottom_bg);
		list.add(map);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// On the settings tab, positions 0 to 3 open flow settings, the web page, help and about,
		// in that order. On the recommend tab, position 0 opens the forum app.
		switch (position) {
		case 0:
			if (currentTab == 1) {
				// launch the forum app if installed, otherwise download it
				Intent i = getPackageManager().getLaunchIntentForPackage("dortavel.bbs");
				if (i != null) {
					i.addCategory(Intent.CATEGORY_LAUNCHER);
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.homeportal.example/homebbs.apk"));
				}

				startActivity(i);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, FlowSettingActivity.class);
				startActivity(intent);
				// Passing 0 for both animations switches off the window transition.
				overridePendingTransition(0, 0);
			}
			break;
		case 1:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.homeportal.example"));
			startActivity(browserIntent);
			break;

		case 2:
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		case 3:
			intent = new Intent();
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		}
	}

	/**
	 * Holds one list row: its label, its key, its choices and the index of the current choice.
	 */
	private static class MoreOption implements Serializable {

		private static final long serialVersionUID = -2993308186928301977L;

		public MoreOption(String label, String searchKey, List<KeyNameItem> options) {
			this.label = label;
			this.keyName = searchKey;
			this.options = options;
			this.selectIndex = 0;
		}

		public String label;
		public String keyName;
		public List<KeyNameItem> options;
		public int selectIndex;
	}

	private class RecommendAppOptionAdapter extends ArrayAdapter<MoreOption> {

		public RecommendAppOptionAdapter() {
			super(getBaseContext(), 0);
			addAll(recommend_APP_options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_list_item, null);
			}

			MoreOption so = getItem(position);
			// The row carries its MoreOption as its tag, so code that has the view can get back
			// the option behind it.
			convertView.setTag(so);
			ImageView image = (ImageView) convertView.findViewById(R.id.more_image);
			TextView label = (TextView) convertView.findViewById(R.id.more_app_name);
			label.setText(so.label);
			TextView selection = (TextView) convertView.findViewById(R.id.selection);
			return convertView;
		}
	}

	private class SettingsOptionAdapter extends ArrayAdapter<MoreOption> {

		public SettingsOptionAdapter() {
			super(getBaseContext(), 0);
			addAll(settings_options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_entry_item, null);
			}

			MoreOption so = getItem(position);
			convertView.setTag(so);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText(so.label);
			TextView selection = (TextView) convertView.findViewById(R.id.selection);
			// Shows the choice at selectIndex; with the initial index 0 this is the placeholder
			// that addNoSelectItem put first.
			selection.setText(so.options.get(so.selectIndex).name);
			return convertView;
		}
	}

}
