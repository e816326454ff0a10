/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.BitmapDescriptorFactory). The real SDK
 * is a map renderer drawing through native libraries and OpenGL that don't load under Robolectric,
 * so it is not rebuilt here: this keeps only what the app calls.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0);
	}
}
