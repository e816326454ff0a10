/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.UiSettings). The real SDK is a map renderer
 * drawing through native libraries and OpenGL that don't load under Robolectric, so it is not
 * rebuilt here: this keeps only what the app calls. The stand-in map has no gestures, controls or
 * logo, so the flags are only kept.
 */
package com.amap.api.maps;

public final class UiSettings {
	private boolean allGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;
	private boolean scaleControlsEnabled = true;
	private int logoPosition;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

	/**
	 * 1 bottom-left, 2 bottom-right.
	 */
	public void setLogoPosition(int position) {
		logoPosition = position;
	}
}
