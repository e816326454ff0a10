/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.LatLng). The real SDK is a map
 * renderer drawing through native libraries and OpenGL that don't load under Robolectric, so it
 * is not rebuilt here: this keeps only what the app calls. A point in degrees.
 */
package com.amap.api.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
