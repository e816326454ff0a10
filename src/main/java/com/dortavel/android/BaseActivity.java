/*
 * Shared base for the app's screens. It takes the current city from ThemeSetting at creation and
 * updates it through CityListAdapter callbacks. It also provides click handlers for menu, home and
 * search, and these switch screens with the transition animation turned off.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dortavel.android.adapter.CityListAdapter;
import com.dortavel.android.domain.City;
import com.dortavel.android.domain.ThemeSetting;

public class BaseActivity extends FragmentActivity implements CityListAdapter.CityChangeListener {
	protected City mCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mCity is null when ThemeSetting.sSetting has not been set yet.
		mCity = ThemeSetting.sSetting != null ? ThemeSetting.sSetting.getCurrent() : null;
	}

	@Override
	protected void onDestroy() {
		Logger.d("OnDestroy: " + getClass().getName());
		super.onDestroy();
	}

	public void onMenu(View v) {
		// Subclasses that override onHome, such as modal screens that finish, change the menu
		// button's behaviour too.
		onHome(v);
	}

	public void onMapSwitch(View v) {
		v.setSelected(!v.isSelected());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		overridePendingTransition(0, 0);
	}

	public void onHome(View v) {
		Intent i = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity in the task and finishes the activities
		// above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

		overridePendingTransition(0, 0);
	}

	public void onSearch(View v) {
		Intent i = new Intent(this, SearchActivity.class);
		Object selectedTabInt = v.getTag();
		if (selectedTabInt != null) {
			// A tag on the search button must be an Integer, or this cast throws; it becomes the
			// "init_tab" extra.
			i.putExtra("init_tab", ((Integer) selectedTabInt).intValue());
		}
		// Brings an existing SearchActivity to the front instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);

		overridePendingTransition(0, 0);
	}

	@Override
	public void onCityChange(City city) {
		mCity = city;
	}
}
