/*
 * Shows a map screen with three type tabs (new, used, rent). The starting tab comes from the
 * 1-based "type" intent extra, which defaults to 1 and indexes TAB_IDS. onCreate shows the section
 * bar, selects that tab, copies its label into the top title and builds the map helper for it. A
 * tab click switches the sale filter, replaces the helper when the tab changes and then moves the
 * selection; any other click goes to the base activity.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortavel.android.map.HouseMapHelper;
import com.dortavel.android.map.MapHelper;
import com.dortavel.android.map.ProjectMapHelper;
import com.dortavel.android.map.RentMapHelper;

import org.json.JSONArray;

public class NewMapActivity extends BaseMapActivity {

	/**
	 * Order matters: the "type" extra minus one indexes this array, so 1 is new, 2 is used and 3
	 * is rent.
	 */
	static final int[] TAB_IDS = new int[] { R.id.type_tab_new,
			R.id.type_tab_used, R.id.type_tab_rent, };

	private int selectTabId = TAB_IDS[0];

	MapType mapViewType = MapType.MixMap;

	public static enum MapType {
		UnknownMap, ProjectMap, HouseMap, RentMap, MixMap
	}

	JSONArray mListNew;

	MapHelper mapHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int defTab = getIntent().getIntExtra("type", 1);
		// A "type" outside 1..3 throws ArrayIndexOutOfBoundsException here. For example, 3 gives
		// index 2, which is type_tab_rent.
		selectTabId = TAB_IDS[defTab - 1];
		initMapSectionBar();
		initMapHelper(selectTabId);
	}

	private void initMapSectionBar() {
		findViewById(R.id.map_section_bar).setVisibility(View.VISIBLE);

		// Tab button
		findViewById(selectTabId).setSelected(true);

		Button btn = (Button) findViewById(selectTabId);
		TextView titleView = (TextView) findViewById(R.id.top_title);
		titleView.setText(btn.getText());
	}

	private void initMapHelper(int newTypeId) {
		// In onClick this runs before changeTabButton, so selectTabId still holds the old tab.
		// Clicking the tab that is already selected keeps the current helper, and an unknown id
		// leaves it unchanged.
		if ((mapHelper == null) || newTypeId != selectTabId) {
			switch (newTypeId) {
			case R.id.type_tab_new:
				mapHelper = new ProjectMapHelper();
				break;
			case R.id.type_tab_used:
				mapHelper = new HouseMapHelper();
				break;
			case R.id.type_tab_rent:
				mapHelper = new RentMapHelper();
				break;
			default:
				break;
			}
		}
	}

	private void changeTabButton(View v) {
		findViewById(selectTabId).setSelected(false);
		v.setSelected(true);

		TextView titleView = (TextView) findViewById(R.id.top_title);

		titleView.setText(((Button) v).getText());

		// This is updated last because the first line uses the old selectTabId to clear the
		// previous tab's selected state.
		selectTabId = v.getId();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.type_tab_new:
			showSaleFilter(true);
			initMapHelper(v.getId());
			changeTabButton(v);
			break;
		case R.id.type_tab_used:
		case R.id.type_tab_rent:
			showSaleFilter(false);
			initMapHelper(v.getId());
			changeTabButton(v);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

}
