/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.CameraPosition). The real SDK is a map
 * renderer drawing through native libraries and OpenGL that don't load under Robolectric, so it
 * is not rebuilt here: this keeps only what the app calls. Where the camera looks, and its zoom.
 */
package com.amap.api.maps.model;

/**
 * Lacks the tilt and bearing that AMap's CameraPosition also carries.
 */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
