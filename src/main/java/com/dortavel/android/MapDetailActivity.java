/*
 * Shows one location on an AMap with a red marker, under the title passed in the launching intent.
 * onCreate reads the coordinates and title from the intent, then onResume builds the map through
 * initMap.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.map.MapManager;

public class MapDetailActivity extends BaseActivity {
	AMap amap;
	LatLng location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras default to 0, and the pair is then converted by LocManager.toLatLng,
		// which may give null.
		double lat = getIntent().getDoubleExtra("loc_lat",0);
		double lng = getIntent().getDoubleExtra("loc_lng",0);
		String title = getIntent().getStringExtra("title");
		location = LocManager.toLatLng(lat, lng);

		setContentView(R.layout.activity_map);

		TextView tv = (TextView) findViewById(R.id.top_title);
		tv.setText(title);
		findViewById(R.id.top_right_btn_wrap).setVisibility(View.GONE);
		MapManager.initMapfragment(this, R.id.map1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}

	/**
	 * Sets the map up once; the amap null check keeps later onResume calls from moving the camera
	 * or adding a second marker.
	 */
	public void initMap(){
		SupportMapFragment mapFragment = MapManager.initMapfragment(this, R.id.map1);
		if(mapFragment != null && amap == null){
			amap = mapFragment.getMap();
			amap.getUiSettings().setTiltGesturesEnabled(false);
			
			LatLng pos = this.location;
			// When conversion gave no point, the device's current position from LocManager is
			// centred and marked instead.
			if(pos ==null) pos = LocManager.getManager(this).getLatLng();
			// Zoom 15 is a street-level view of the single point.
			amap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
			amap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_red_mark2)));
		}
	}
	
	/**
	 * Closes the screen; the View parameter lets it serve as a click handler.
	 */
	public void onBack(View view){
		finish();
	}
}
