/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.AMap). The real SDK is a map renderer drawing
 * through native libraries and OpenGL that don't load under Robolectric, so it is not rebuilt
 * here: this keeps only what the app calls. It keeps the camera, the markers and the listeners;
 * each marker shows as a clickable view holding its icon, placed in the map view by a plain
 * web-mercator projection (256 px tiles, zoom z shows 360 / 2^z degrees of longitude per 256 px).
 * No map is drawn and there are no gestures: only moveCamera moves the camera.
 */
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class AMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** True when handled; false lets the map show the marker's info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole info window; null falls back to getInfoContents. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface onMapPrintScreenListener {
		void onMapPrint(Drawable drawable);
	}

	// The map view's size in pixels while it has none (not yet laid out, or no view).
	static final int DEFAULT_WIDTH = 320;
	static final int DEFAULT_HEIGHT = 480;

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Map<Marker, View> markerViews = new HashMap<Marker, View>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 10;

	private MapLayout layout;
	private Marker infoMarker;
	private View infoWindow;

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	AMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/**
	 * Moves the camera at once and tells the camera listener.
	 */
	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
			// The zoom is stored as given, with no bound; the real AMap keeps it within the map's
			// minimum and maximum zoom levels.
			zoom = update.zoom;
		} else {
			double scale = worldSize();
			double x = worldX(target.longitude) + update.scrollX / scale;
			double y = worldY(target.latitude) + update.scrollY / scale;
			target = new LatLng(latitudeOf(y), longitudeOf(x));
		}
		if (layout != null) {
			layout.requestLayout();
		}
		cameraChanged();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		if (layout != null) {
			addMarkerView(marker);
		}
		return marker;
	}

	/**
	 * Removes every marker and the info window.
	 */
	public void clear() {
		hideInfoWindow();
		if (layout != null) {
			for (View v : markerViews.values()) {
				layout.removeView(v);
			}
		}
		markerViews.clear();
		markers.clear();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Hands the listener a BitmapDrawable of the map view as it is drawn now (the plain background
	 * at the default size when the view has no size yet).
	 */
	public void getMapPrintScreen(onMapPrintScreenListener listener) {
		boolean laidOut = layout != null && layout.getWidth() > 0 && layout.getHeight() > 0;
		Bitmap bitmap = Bitmap.createBitmap(laidOut ? layout.getWidth() : DEFAULT_WIDTH,
				laidOut ? layout.getHeight() : DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (laidOut) {
			layout.draw(canvas);
		} else {
			canvas.drawColor(MapLayout.BACKGROUND);
		}
		listener.onMapPrint(layout != null ? new BitmapDrawable(layout.getResources(), bitmap)
				: new BitmapDrawable(bitmap));
	}

	// ---- the map view (SupportMapFragment's MapLayout)

	void attach(MapLayout l) {
		layout = l;
		markerViews.clear();
		infoMarker = null;
		infoWindow = null;
		for (Marker m : markers) {
			addMarkerView(m);
		}
	}

	void detach(MapLayout l) {
		if (layout == l) {
			layout = null;
			markerViews.clear();
			infoMarker = null;
			infoWindow = null;
		}
	}

	void sizeChanged(MapLayout l) {
		if (layout == l) {
			cameraChanged();
		}
	}

	/**
	 * Puts each marker's view with its bottom centre on the marker's point, and the info window
	 * just above its marker's view.
	 */
	void placeViews(MapLayout l) {
		if (layout != l) {
			return;
		}
		for (Marker m : markers) {
			View v = markerViews.get(m);
			int[] p = toScreen(m.getPosition());
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			v.layout(p[0] - w / 2, p[1] - h, p[0] - w / 2 + w, p[1]);
		}
		if (infoWindow != null) {
			int[] p = toScreen(infoMarker.getPosition());
			int bottom = p[1] - markerViews.get(infoMarker).getMeasuredHeight();
			int w = infoWindow.getMeasuredWidth();
			int h = infoWindow.getMeasuredHeight();
			infoWindow.layout(p[0] - w / 2, bottom - h, p[0] - w / 2 + w, bottom);
		}
	}

	void hideInfoWindow() {
		if (infoWindow != null && layout != null) {
			layout.removeView(infoWindow);
		}
		infoWindow = null;
		infoMarker = null;
	}

	private void addMarkerView(final Marker marker) {
		ImageView v = new ImageView(layout.getContext());
		if (marker.getIcon() != null) {
			marker.getIcon().showIn(v);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markerClicked(marker);
			}
		});
		layout.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		markerViews.put(marker, v);
	}

	private void markerClicked(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		showInfoWindow(marker);
	}

	private void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		if (infoWindowAdapter == null || layout == null || !markerViews.containsKey(marker)) {
			return;
		}
		View content = infoWindowAdapter.getInfoWindow(marker);
		if (content == null) {
			content = infoWindowAdapter.getInfoContents(marker);
		}
		if (content == null) {
			return;
		}
		// Callers may hand back the same view each time.
		if (content.getParent() != null) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		FrameLayout frame = new FrameLayout(layout.getContext());
		frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		layout.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		infoWindow = frame;
		infoMarker = marker;
	}

	private void cameraChanged() {
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(new CameraPosition(target, zoom));
		}
	}

	// ---- projection: world coordinates run 0..1 west to east and north to south

	LatLngBounds visibleBounds() {
		double scale = worldSize();
		double x = worldX(target.longitude);
		double y = worldY(target.latitude);
		double halfWidth = viewWidth() / 2.0 / scale;
		double halfHeight = viewHeight() / 2.0 / scale;
		LatLng southwest = new LatLng(latitudeOf(y + halfHeight), longitudeOf(x - halfWidth));
		LatLng northeast = new LatLng(latitudeOf(y - halfHeight), longitudeOf(x + halfWidth));
		return new LatLngBounds(southwest, northeast);
	}

	private int[] toScreen(LatLng point) {
		double scale = worldSize();
		int x = (int) Math.round((worldX(point.longitude) - worldX(target.longitude)) * scale + viewWidth() / 2.0);
		int y = (int) Math.round((worldY(point.latitude) - worldY(target.latitude)) * scale + viewHeight() / 2.0);
		return new int[] { x, y };
	}

	private int viewWidth() {
		return layout != null && layout.getWidth() > 0 ? layout.getWidth() : DEFAULT_WIDTH;
	}

	private int viewHeight() {
		return layout != null && layout.getHeight() > 0 ? layout.getHeight() : DEFAULT_HEIGHT;
	}

	/** The world's width in pixels at the current zoom. */
	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double longitudeOf(double x) {
		return x * 360 - 180;
	}

	private static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
