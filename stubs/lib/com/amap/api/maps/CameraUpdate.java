/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.CameraUpdate). The real SDK is a map renderer
 * drawing through native libraries and OpenGL that don't load under Robolectric, so it is not
 * rebuilt here: this keeps only what the app calls. A camera move, made by CameraUpdateFactory.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	/** Set: look at target with zoom. Null: scroll by scrollX, scrollY pixels. */
	final LatLng target;
	final float zoom;
	final float scrollX;
	final float scrollY;

	CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
		this.target = target;
		this.zoom = zoom;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
}
