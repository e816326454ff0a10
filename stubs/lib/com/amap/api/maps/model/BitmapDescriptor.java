/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.model.BitmapDescriptor). The real SDK is a
 * map renderer drawing through native libraries and OpenGL that don't load under Robolectric, so
 * it is not rebuilt here: this keeps only what the app calls. A marker's icon: a bitmap or a
 * drawable resource.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/**
	 * Used by the map to show the icon in a marker's view (the resource is read with the view's
	 * context).
	 */
	public void showIn(ImageView view) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(resourceId);
		}
	}
}
