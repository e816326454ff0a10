/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.CameraUpdateFactory). The real SDK is a map
 * renderer drawing through native libraries and OpenGL that don't load under Robolectric, so it
 * is not rebuilt here: this keeps only what the app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom, 0, 0);
	}

	/**
	 * Moves the view by screen pixels: positive x looks further east, positive y further south.
	 */
	public static CameraUpdate scrollBy(float x, float y) {
		return new CameraUpdate(null, 0, x, y);
	}
}
