/*
 * Shows new-house projects as markers on an AMap map, filtered by district, type, price level and
 * sale status. Each filter picker stores the chosen index and reruns the project list request,
 * whose callback replaces mListNew and redraws. When at least 10 projects are loaded, the camera
 * zoom switches between one priced marker per project and a grid of count markers, tracked by
 * inIndexMode. Project markers store the project id in their snippet, which the info window and
 * click handlers match against mListNew to find the project again.
 */
package com.dortavel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class ProjectMapActivity extends BaseMapActivity implements AMap.OnCameraChangeListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

	/**
	 * Projects currently drawn; each request's callback replaces the whole list, and every marker
	 * handler reads it.
	 */
	List<Project> mListNew = new ArrayList<Project>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.top_title)).setText("新房");
		updateAllData();
	}

	@Override
	public void onMapSwitch(View v) {
		super.onMapSwitch(v);
		Intent intent = new Intent();
		intent.setClass(ProjectMapActivity.this, NewActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Draws one marker per project, showing its price and name, then the user's location.
	 */
	protected void showOverlay() {
		if (amap == null)
			return;
		// Clearing removes the markers of the previous mode or list before redrawing.
		amap.clear();

		for (Project p : mListNew) {
			// Projects whose coordinates give no map position are skipped.
			if (LocManager.toLatLng(p.baidulat, p.baidulng) == null)
				continue;
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_newhouse, null);
			// The view is inflated without a parent, so it gets layout params here before being
			// rendered into the marker bitmap.
			view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			TextView text_title = (TextView) view.findViewById(R.id.textCounter);
			TextView text_text = (TextView) view.findViewById(R.id.textName);

			MarkerOptions mo = new MarkerOptions();
			mo.position(LocManager.toLatLng(p.baidulat, p.baidulng));
			text_title.setText(String.format("%d元/m²", p.price));
			text_text.setText(p.tgmc);
			Bitmap bmp = getViewBitmap(view);

			mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			// The id string in the snippet is how getInfoWindow and onInfoWindowClick find this
			// project again.
			mo.snippet(String.valueOf(p.id));
			mo.title(p.tgmc);
			amap.addMarker(mo);
		}
		// 显示当前位置
		showUserLocation();

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Tapping a marker opens the project directly; returning true marks the click as handled.
		onInfoWindowClick(marker);
		return true;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here leaves the whole window to getInfoWindow.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Fills the inherited bubble view with the matching project's name, xmts and price; a
		// marker whose snippet matches no project gets null.
		View w = null;
		Project p = null;
		for (Project pj : mListNew) {
			if (String.valueOf(pj.id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		if (p != null) {
			TextView t1 = (TextView) bubble.findViewById(R.id.bubble_t1);
			TextView t2 = (TextView) bubble.findViewById(R.id.bubble_t2);
			t1.setText(p.tgmc + " " + p.xmts);
			t2.setText(Html.fromHtml(String.format("<b>%d</b><small>元/m²</small>", p.price)));
			w = bubble;
		}
		return w;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Project p = null;
		for (Project pj : mListNew) {
			if (String.valueOf(pj.id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		// cluster markers carry no project
		if (p == null)
			return;

		Intent i = new Intent(getBaseContext(), ProjectActivity.class);
		i.putExtra(Project.class.getSimpleName(), p);
		startActivity(i);
	}

	/**
	 * Each index counts the leading no-limit entry added by addNoSelectItem, so 0 means no filter
	 * for that category.
	 */
	private int idxDistrict = 0;
	private int idxPrice = 0;
	private int idxType = 0;
	private int idxSaleStatus = 0;

	public void updateAllData() {
		getProjectList();
	}

	/**
	 * Asks for projects inside a box whose minimum corner is loc0 and maximum corner loc1, then
	 * draws them one per marker.
	 */
	private void getProjectMap(LatLng loc0, LatLng loc1) {
		SoapObject so = Config.get_project_map_item_list();
		so.addProperty("latitude_min", loc0.latitude);
		so.addProperty("latitude_max", loc1.latitude);
		so.addProperty("longitude_min", loc0.longitude);
		so.addProperty("longitude_max", loc1.longitude);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					List<Project> list = Project.parseArray(((JSONArray) jobj.nextValue()).getJSONObject(0)
							.getJSONArray("list"));
					mListNew = list;
					showOverlay();
				} catch (Exception e) {
					Logger.e("home get project list error", e);
				}
			}
		});
	}

	private void getProjectList() {
		SoapObject so = Config.projectList();
		// The city is fixed at 1, while district and price levels come from mCity.
		so.addProperty("city", 1);
		// Each filter is sent only when its index is above 0.
		addSelectKey(so, "district", mCity.districts, idxDistrict);
		addSelectKey(so, "xmzt", ThemeSetting.sSetting.on_sale_status, idxSaleStatus);
		addSelectKey(so, "price", mCity.price_levels, idxPrice);
		addSelectKey(so, "xmlx", ThemeSetting.sSetting.types, idxType);
		so.addProperty("recordindex", 0);
		so.addProperty("pagesize", 50);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					List<Project> list = Project.parseArray(((JSONArray) jobj.nextValue()).getJSONObject(0)
							.getJSONArray("list"));
					mListNew = list;
					// A fresh list keeps the counts while zoomed out, as onCameraChange would.
					if (inIndexMode == 1 && list.size() >= 10) showIndexMapMode();
					else { inIndexMode = 0; showOverlay(); }
				} catch (Exception e) {
					Logger.e("home get project list error", e);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_district: {
			new ObjectPicker<>(ProjectMapActivity.this, addNoSelectItem(mCity.districts), idxDistrict)
					.show(new ObjectPicker.OnObjectPickListener() {
						@Override
						public void onObjectPicked(int index) {
							idxDistrict = index;
							updateAllData();
						}
					});
			break;
		}
		case R.id.category_type: {
			new ObjectPicker<>(ProjectMapActivity.this, addNoSelectItem(ThemeSetting.sSetting.types), idxType)
					.show(new ObjectPicker.OnObjectPickListener() {
						@Override
						public void onObjectPicked(int index) {
							idxType = index;
							updateAllData();
						}
					});
			break;
		}
		case R.id.category_price: {
			new ObjectPicker<>(ProjectMapActivity.this, addNoSelectItem(mCity.price_levels), idxPrice)
					.show(new ObjectPicker.OnObjectPickListener() {
						@Override
						public void onObjectPicked(int index) {
							idxPrice = index;
							updateAllData();
						}
					});
			break;
		}
		case R.id.category_sale: {
			new ObjectPicker<>(ProjectMapActivity.this, addNoSelectItem(ThemeSetting.sSetting.on_sale_status),
					idxSaleStatus).show(new ObjectPicker.OnObjectPickListener() {
				@Override
				public void onObjectPicked(int index) {
					idxSaleStatus = index;
					updateAllData();
				}
			});
			break;
		}
		default:
			super.onClick(v);
		}
	}

	/**
	 * Prepends a key 0 entry so that the picker's index 0 means no limit and index n maps to list
	 * entry n-1; the given list itself is not changed.
	 */
	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
		nl.add(new KeyNameItem(0, "不限"));
		nl.addAll(list);
		return nl;
	}

	/**
	 * Example: index 2 adds the key of list.get(1) and returns true; index 0 adds nothing and
	 * returns false.
	 */
	public boolean addSelectKey(SoapObject so, String keyName, List<KeyNameItem> list, int index) {
		boolean added;
		if (index == 0)
			added = false;
		else {
			so.addProperty(keyName, list.get(index - 1).key);
			added = true;
		}
		return added;
	}

	/**
	 * It is -1 until the first mode is chosen, 0 for one marker per project and 1 for the count
	 * grid; the -1 state lets the first zoomed-out camera change enter the grid.
	 */
	private int inIndexMode = -1;

	/**
	 * Divides the visible region, padded by 0.1 degree on every side, into a 7 by 7 grid and puts
	 * one marker per non-empty cell showing its project count. Example: visible longitudes 120.0
	 * to 120.5 pad to 119.9 to 120.6, so each column is 0.1 wide, the first running from 119.9 to
	 * 120.0.
	 */
	private void showIndexMapMode() {
		amap.clear();
		LatLngBounds latLngBounds = amap.getProjection().getVisibleRegion().latLngBounds;
		double lon0 = latLngBounds.southwest.longitude;
		double lat0 = latLngBounds.southwest.latitude;
		double lon1 = latLngBounds.northeast.longitude;
		double lat1 = latLngBounds.northeast.latitude;
		lon0 -= 0.1;
		lat0 -= 0.1;
		lon1 += 0.1;
		lat1 += 0.1;

		// count projects per cell of a step x step grid over the padded visible region
		int step = 7;
		double dLon = (lon1 - lon0) / step;
		double dLat = (lat1 - lat0) / step;

		// lat1 and lon1 now bound the first, south-west cell; the loops below slide this window
		// across the grid.
		lon1 = lon0 + dLon;
		lat1 = lat0 + dLat;

		double lat2 = 0;
		double lon2 = 0;
		for (int y = 0; y < step; y++) {
			for (int x = 0; x < step; x++) {
				int resultCount = 0;
				for (Project p : mListNew) {
					// Compared in the map's coordinates, where its marker goes. The bounds are
					// strict, so a project lying exactly on a cell edge is counted in no cell.
					LatLng at = LocManager.toLatLng(p.baidulat, p.baidulng);
					if (at != null && at.latitude > lat0 && at.latitude < lat1 && at.longitude > lon0 && at.longitude < lon1) {
						// The count marker is placed at the last project found in the cell.
						lat2 = p.baidulat;
						lon2 = p.baidulng;
						resultCount++;
					}
				}
				if (resultCount > 0) {
					ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_newhouse_s, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
					TextView text_title = (TextView) view.findViewById(R.id.textCounter);
					MarkerOptions mo = new MarkerOptions();
					mo.position(LocManager.toLatLng(lat2, lon2));
					text_title.setText(String.format("%d", resultCount));
					Bitmap bmp = getViewBitmap(view);
					mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
					amap.addMarker(mo);
				}
				// Moves the window one column east.
				lon0 = lon1;
				lon1 += dLon;
			}
			lat0 = lat1;
			lat1 += dLat;
			// After each row, moves one row north and resets to the western column.
			lon0 = latLngBounds.southwest.longitude - 0.1;
			lon1 = lon0 + dLon;
		}
		showUserLocation();
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// With fewer than 10 projects the mode never changes, so the per-project markers stay.
		if (mListNew.size() >= 10) {
			// Zoom 12 or less enters the grid once, and zoom above 12 returns to per-project
			// markers once; the mode check stops a redraw on every camera move.
			if (position.zoom <= 12 && inIndexMode < 1) {
				inIndexMode = 1;
				showIndexMapMode();
			}
			if (position.zoom > 12 && inIndexMode > 0) {
				inIndexMode = 0;
				showOverlay();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are set only when the inherited map exists.
		if (amap != null) {
			amap.setOnMarkerClickListener(this);
			amap.setInfoWindowAdapter(this);
			amap.setOnInfoWindowClickListener(this);
			amap.setOnCameraChangeListener(this);
		}
	}
}
