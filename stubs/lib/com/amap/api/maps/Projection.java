/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.Projection). The real SDK is a map renderer
 * drawing through native libraries and OpenGL that don't load under Robolectric, so it is not
 * rebuilt here: this keeps only what the app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	/**
	 * What the map shows now, from the camera and the map view's size.
	 */
	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(map.visibleBounds());
	}
}
