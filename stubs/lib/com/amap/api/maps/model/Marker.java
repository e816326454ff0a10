/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.Marker). The real SDK is a map renderer
 * drawing through native libraries and OpenGL that don't load under Robolectric, so it is not
 * rebuilt here: this keeps only what the app calls. A marker on the map, made by AMap.addMarker.
 */
package com.amap.api.maps.model;

public final class Marker {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String snippet;

	/**
	 * Made by AMap.addMarker from the options as they are then.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Read by the map to show the marker; null shows an empty view.
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
