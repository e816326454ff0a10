/*
 * Base for map screens. onCreate inflates activity_base_map and creates the map fragment. It also
 * wires the filter button so that each click slides the filter bar and shows or hides the
 * house-condition panel. onResume's initMap sets up AMap once and centres it on the user's
 * location from LocManager. Helpers re-centre the map, mark the user, adjust the sale filter and
 * render a view to a bitmap.
 */
package com.dortavel.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.map.MapManager;

public class BaseMapActivity extends BaseActivity {

	protected AMap amap;
	protected View bubble;
	protected SupportMapFragment mMapFragment;
	private RelativeLayout map_filter_bar;
	public LinearLayout choose_house_condition_ll;
	public ImageButton map_address_btn;
	public ImageButton map_condition_search_btn;
	/**
	 * True means the next filter click shows the panel; each click flips it.
	 */
	public Boolean isAnimationVisibility = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_map);
		
	    /*
	     *初始化 新盘 二手房 租房 页面 控制 
	     */
		choose_house_condition_ll = (LinearLayout) findViewById(R.id.choose_house_condition_view);
		map_address_btn = (ImageButton) findViewById(R.id.locate_user);
		/**
		 * 地图过滤 按钮
		 */
		map_condition_search_btn = (ImageButton) findViewById(R.id.map_condition_search);
		
		map_filter_bar = (RelativeLayout) findViewById(R.id.map_filter_bar);

		map_condition_search_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Showing slides the bar in from 200 px right over 1000 ms; hiding slides
						// it from 160 px left over 500 ms; both end at the bar's own position.
						Animation animationVisibility = new TranslateAnimation(200.0f, 0.0f, 0.0f, 0.0f);
						Animation animationInvisible = new TranslateAnimation(-160.0f, 0.0f, 0.0f, 0.0f);
						animationVisibility.setDuration(1000);
						animationVisibility.setFillAfter(false);
						animationVisibility.setFillBefore(true);

						animationInvisible.setDuration(500);
						animationInvisible.setFillAfter(true);
						animationInvisible.setFillBefore(true);
						if (isAnimationVisibility) {
							isAnimationVisibility = false;
							// The panel becomes visible before the bar animates in, and on hiding
							// it is removed right after the bar's animation starts.
							choose_house_condition_ll.setVisibility(View.VISIBLE);
							map_filter_bar.startAnimation(animationVisibility);
						} else if (!isAnimationVisibility) {
							isAnimationVisibility = true;
							map_filter_bar.startAnimation(animationInvisible);
							choose_house_condition_ll.setVisibility(View.GONE);
						}
					}
				});

		// Creating the fragment here lets initMap find it in onResume.
		MapManager.initMapfragment(this,R.id.map1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}

	public void initMap() {
		// The bubble view is inflated anew on every resume.
		bubble = getLayoutInflater().inflate(R.layout.map_info, null);
		mMapFragment = MapManager.initMapfragment(this,R.id.map1);
		// Since amap stays set after the first resume, later resumes neither reset settings nor
		// re-centre the camera.
		if ( mMapFragment != null && amap == null) {
			amap = mMapFragment.getMap();
		  
			UiSettings settings = amap.getUiSettings();
			//关闭倾斜手势
			 settings.setTiltGesturesEnabled(false);
			// 隐藏缩放按钮
			settings.setZoomControlsEnabled(false);
			// 隐藏比例尺
			settings.setScaleControlsEnabled(false);
			// 设置logo的位置
	        settings.setLogoPosition(2);
			// 移动地图视角到用户当前位置
			amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getManager(this).getLatLng(), 12));
			
		}
	}

	/**
	 * UNSPECIFIED specs let the view take its own wanted size; it is laid out at the origin and
	 * its drawing cache, not a copy, is returned.
	 */
	public Bitmap getViewBitmap(ViewGroup contentLayout) {
		contentLayout.setDrawingCacheEnabled(true);
		contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		contentLayout.layout(0, 0, contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight());
		contentLayout.buildDrawingCache();

		Bitmap bitmap = contentLayout.getDrawingCache();
		return bitmap;
	}
	
	protected void onClick(View v) {
		switch (v.getId()) {
		case R.id.locate_user:
			if (amap != null)
				amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getManager(this).getLatLng(), 13));
			break;
		}
	}

	protected void showSaleFilter(boolean show) {
		findViewById(R.id.category_separator).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.category_sale).setVisibility(show ? View.VISIBLE : View.GONE);
		// With the sale option hidden, the popup uses the smaller background.
		findViewById(R.id.choose_house_condition_view).setBackgroundResource(
				show ? R.drawable.pop_up_box : R.drawable.pop_up_box_small);
	}
	
	/**
	 * 显示用户当前所在位置
	 */
	protected void showUserLocation(){
		if (amap != null){
			MarkerOptions mo = new MarkerOptions();
			LatLng curPos = LocManager.getManager(this).getLatLng();
			mo.position(curPos);
			mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
			// Each call adds another marker; earlier ones are not removed.
			amap.addMarker(mo);
		}
	}
	
	
}
