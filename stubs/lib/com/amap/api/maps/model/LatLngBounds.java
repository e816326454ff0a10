/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.LatLngBounds). The real SDK is a map
 * renderer drawing through native libraries and OpenGL that don't load under Robolectric, so it
 * is not rebuilt here: this keeps only what the app calls. A box given by its corners.
 */
package com.amap.api.maps.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
