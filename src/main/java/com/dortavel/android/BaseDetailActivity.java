/*
 * Base for detail screens with a small static map pinned at one location. A subclass calls
 * initMapFragment, and onResume then sets up the live map once. When the scroll view passes 400
 * px, a screenshot of the map is requested. onMapPrint swaps the live map fragment for
 * MyFakeMapFragment, which shows that bitmap. The share button sends shareText through a chooser.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.map.MapManager;
import com.dortavel.android.widget.ObservableScrollView;
import com.dortavel.android.widget.ScrollViewListener;

public class BaseDetailActivity extends BaseModalActivity implements ScrollViewListener, AMap.onMapPrintScreenListener, View.OnClickListener {
	/**
	 * Id of the screenshot ImageView, so its clicks reach onClick under a known id.
	 */
	public static final int kIdFakeMapView = 13397;
	protected String shareText;
	private AMap amap;
	private int mapId;
	private LatLng mapLoc;
	/**
	 * Non-null once the live map has been replaced; initMap and onScrollChanged then do nothing.
	 */
	public Bitmap mapScreenShot;
	/**
	 * Set when a screenshot is requested and stays true, so later scrolls send no more requests.
	 */
	private boolean fetchingScreenShot = false;

	/**
	 * Shows the captured map screenshot in place of the live map.
	 */
	public static class MyFakeMapFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return img;
		}

		private ImageView img;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			BaseDetailActivity detailActivity = (BaseDetailActivity) activity;

			img = new ImageView(detailActivity);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setId(kIdFakeMapView);
			img.setImageBitmap(detailActivity.mapScreenShot);
			img.setClickable(true);
			img.setOnClickListener(detailActivity);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A null location hides the map container (if an id was given); otherwise the map fragment is
	 * created and scrolling is watched, provided aScrollViewId names an ObservableScrollView.
	 */
	protected void initMapFragment(LatLng aMapLoc, int aMapId, int aScrollViewId) {
		mapId = aMapId;
		mapLoc = aMapLoc;
		if (mapLoc == null) {
			if (mapId != 0) {
				findViewById(mapId).setVisibility(View.GONE);
			}
		}
		else {
			MapManager.initMapfragment(this, mapId);
			ObservableScrollView sv = (ObservableScrollView) findViewById(aScrollViewId);
			if (sv != null) sv.setScrollViewListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void initMap() {
		if (mapLoc != null && mapScreenShot == null) {
			SupportMapFragment mapFragment = MapManager.initMapfragment(this, mapId);
			// amap is null only before the first successful setup, so gestures, zoom 15 and the
			// red marker are applied once.
			if (mapFragment != null && amap == null) {
				amap = mapFragment.getMap();
				UiSettings settings = amap.getUiSettings();
				settings.setAllGesturesEnabled(false);
				settings.setZoomControlsEnabled(false);
				amap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLoc, 15));
				amap.addMarker(new MarkerOptions().position(mapLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_red_mark)));
			}
		}
	}

	@Override
	public void onMapPrint(Drawable drawable) {
		SupportMapFragment fragment = MapManager.initMapfragment(this, mapId);
		if (fragment != null) {
			// The screenshot drawable is cast to BitmapDrawable.
			mapScreenShot = ((BitmapDrawable) drawable).getBitmap();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach(fragment);
			Fragment f = new MyFakeMapFragment();
			ft.replace(mapId, f, "fakemap");
			ft.commit();
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// The map is captured only after the content has scrolled more than 400 px down.
		if (y > 400 && !fetchingScreenShot && mapScreenShot == null) {
			SupportMapFragment fragment = MapManager.initMapfragment(this, mapId);
			if (fragment != null) {
				AMap aMap = fragment.getMap();
				aMap.getMapPrintScreen(this);
				fetchingScreenShot = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Shares shareText, which subclasses fill in, as plain text through the system chooser.
		case R.id.share:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "给你分享一个不错的房源：");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(Intent.createChooser(emailIntent, "分享"));

			break;
		}
	}
}
