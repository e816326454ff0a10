/*
 * Stand-in for the AMap SDK's map (the view of com.amap.api.maps.SupportMapFragment). The real
 * SDK is a map renderer drawing through native libraries and OpenGL that don't load under
 * Robolectric, so it is not rebuilt here. This plain layout on a light background holds the
 * markers' views and the info window, which AMap places from its camera.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

class MapLayout extends FrameLayout {
	static final int BACKGROUND = Color.rgb(0xEE, 0xEA, 0xDF);

	private final AMap map;

	MapLayout(Context context, AMap map) {
		super(context);
		this.map = map;
		setBackgroundColor(BACKGROUND);
		// A tap on the map itself closes the info window.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapLayout.this.map.hideInfoWindow();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		map.placeViews(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The visible region changes with the size; posted so the listener doesn't add markers
		// in the middle of a layout pass. The first size is when the map has loaded.
		post(new Runnable() {
			@Override
			public void run() {
				map.sizeChanged(MapLayout.this);
			}
		});
	}
}
