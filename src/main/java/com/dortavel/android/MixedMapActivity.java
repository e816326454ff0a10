/*
 * Shows new projects, used homes for sale or rentals on an AMap, with the current tab chosen by
 * selectTabId. Each picker callback or tab change stores an index and calls updateAllData, which
 * builds a SOAP request from those indexes and fetches it cache-first through WSHelper. The parsed
 * result replaces mListNew or mListHouse and is drawn either as one priced marker per item or as a
 * 7 by 7 grid of count markers, depending on zoom as tracked by inIndexMode. Each item marker's
 * snippet holds the item id, and the info window and click handlers use it to find the item in the
 * current list.
 */
package com.dortavel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.util.AdvancedObjectPicker;
import com.dortavel.android.util.DistrictPicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class MixedMapActivity extends BaseMapActivity implements
		AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {
	
	/**
	 * Order matters: onCreate maps intent type 1, 2, 3 to these positions, so 1 is new, 2 used and
	 * 3 rent.
	 */
	static final int[] TAB_IDS = new int[]{R.id.type_tab_new,R.id.type_tab_used,R.id.type_tab_rent};
	// price levels indexed by property type: house, villa, office, shop; sale, then rent
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] PRICE = new List[]{ThemeSetting2.sSetting.house_sale_price,
			ThemeSetting2.sSetting.villa_sale_price, ThemeSetting2.sSetting.office_sale_price,
			ThemeSetting2.sSetting.shop_sale_price};
	/**
	 * Same property-type order as PRICE; read only on the rent tab.
	 */
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] PRICE_RENT = new List[]{ThemeSetting2.sSetting.house_rent_price,
			ThemeSetting2.sSetting.villa_rent_price, ThemeSetting2.sSetting.office_rent_price,
			ThemeSetting2.sSetting.shop_rent_price};
	/**
	 * The view id of the selected tab; every switch in this class branches on it.
	 */
	private int selectTabId = TAB_IDS[0];
	////New House
	List<Project> mListNew = new ArrayList<Project>();

	/**
	 * On the new tab only element 0 is used, and it is shifted by the "no limit" entry; on the
	 * other tabs the whole pair comes from DistrictPicker and goes to getDistrictKey.
	 */
	private int[] idxDistrict = new int[2];
	/**
	 * On the new tab this index is shifted by the "no limit" entry. On the other tabs it indexes
	 * PRICE[idxType] (PRICE_RENT on the rent tab) directly. It starts over on a tab change and, on
	 * the used and rent tabs, on a type change, as the lists differ.
	 */
	private int idxPrice = 0;
	/**
	 * On the new tab an index into "no limit" + types; on the other tabs 0 to 3 in the same order
	 * as PRICE and the type picker list. It starts over on a tab change.
	 */
	private int idxType = 0;
	/**
	 * Index into "no limit" plus on_sale_status; only the new-tab request sends it.
	 */
	private int idxSaleStatus = 0;
	private int idxArea = 0;

	///Used house
	List<HouseItem> mListHouse = new ArrayList<HouseItem>();

	/**
	 * true picks the second-hand request, false the rent request; type 1 is villa, 2 office, 3
	 * shop, and any other value house. For example, (false, 2) gives rent_get_office_list. This
	 * matches idxType on the used and rent tabs.
	 */
	static final SoapObject SoapObjectWithType(boolean saleOrRent, int type) {
		SoapObject object;
		switch(type) {
		case 1:
			object = saleOrRent ? Config.secondhand_get_villa_list() : Config.rent_get_villa_list();
			break;
		case 2:
			object = saleOrRent ? Config.secondhand_get_office_list() : Config.rent_get_office_list();
			break;
		case 3:
			object = saleOrRent ? Config.secondhand_get_shop_list() : Config.rent_get_shop_list();
			break;
		default:
			object = saleOrRent ? Config.secondhand_get_house_list() : Config.rent_get_house_list();
			break;
		}
		return object;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int type = getIntent().getIntExtra("type", 1);
		// Clamps the type to a valid tab: 2 gives index 1 (used), while 0 or below gives new and 4
		// or more gives rent.
		final int tabIndex = Math.min(TAB_IDS.length-1,Math.max(0, type-1));
		selectTabId = TAB_IDS[tabIndex];
		
		
		// The tab must be selected before the sale filter is shown and data is loaded, because
		// both read selectTabId.
		initMapSectionBar();
		showSaleFilter(selectTabId == R.id.type_tab_new);
		updateAllData();
	}

	
	@Override
	public void onMapSwitch(View switchBtn) {
		super.onMapSwitch(switchBtn);
		Intent i = new Intent();
		switch(selectTabId) {
		case R.id.type_tab_new:
			i.setClass(this, NewActivity.class);
			break;
		case R.id.type_tab_used:
			i.setClass(this, UsedActivity.class);
			break;
		case R.id.type_tab_rent:
			i.setClass(this, RentActivity.class);
			break;
		}
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	
	private void initMapSectionBar() {
		findViewById(R.id.map_section_bar).setVisibility(View.VISIBLE);
		findViewById(selectTabId).setSelected(true);
		Button btn = (Button)findViewById(selectTabId);
		TextView titleView = (TextView)findViewById(R.id.top_title);
		titleView.setText(btn.getText());
	}
	
	
	/**
	 * Clears the old tab's selection before selectTabId is overwritten. It resets type and price
	 * because their lists differ per tab; the district and sale status indexes are kept.
	 */
	private void changeTabButton(View button) {
		findViewById(selectTabId).setSelected(false);
		button.setSelected(true);
		idxType = 0;
		idxPrice = 0;
		TextView titleView = (TextView)findViewById(R.id.top_title);
		titleView.setText(((Button)button).getText());
		selectTabId = button.getId();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		////////// SORT CATEGORY //////////
		case R.id.category_district:
			// New houses use a flat district list with "no limit" first; the other tabs use the
			// two-level DistrictPicker, whose result array replaces idxDistrict.
			if(selectTabId==R.id.type_tab_new) {
				new ObjectPicker<KeyNameItem>(this, addNoSelectItem(mCity.districts), idxDistrict[0]).show(new ObjectPicker.OnObjectPickListener(){
					@Override
					public void onObjectPicked(int index) {
						idxDistrict[0] = index;
						updateAllData();
					}	
				});
			} else {
				new DistrictPicker(this, idxDistrict).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener(){
					@Override
					public void onObjectPicked(int[] index) {
						idxDistrict = index;
						updateAllData();
					}
				});
			}
			break;
		case R.id.category_type:
			// On the new tab idxType goes through addSelectKey, so choice 0 (不限) sends no xmlx and
			// choice n sends types[n-1]. The other tabs pick the kind.
			List<Object> list = new ArrayList<Object>();
			if(selectTabId==R.id.type_tab_new) {
				list.addAll(addNoSelectItem(ThemeSetting.sSetting.types));
			} else {
			 list.add("住宅");
			 list.add("别墅");
			 list.add("写字楼");
			 list.add("商铺");
			}
			 new ObjectPicker<Object>(this,list, idxType).show(new ObjectPicker.OnObjectPickListener(){
					@Override
					public void onObjectPicked(int index) {
						idxType = index;
						// On used and rent, the price list depends on the type, so an old price
						// index could point into the wrong list.
						if(selectTabId!=R.id.type_tab_new) idxPrice = 0;
						updateAllData();
					}
				});
			break;
		case R.id.category_price:
			
			List<KeyNameItem> priceList = null;
			// New houses use the city price levels with a "no limit" entry. Used and rent use the
			// sale or rent list for the selected property type.
			if(selectTabId==R.id.type_tab_new) {
				priceList = addNoSelectItem(mCity.price_levels);
			} else {
				// For example, on the rent tab with idxType 2 this is PRICE_RENT[2], the office
				// rent levels.
				priceList = (selectTabId==R.id.type_tab_rent ? PRICE_RENT : PRICE)[idxType];
			}
			 new ObjectPicker<KeyNameItem>(this,priceList, idxPrice).show(new ObjectPicker.OnObjectPickListener(){
					@Override
					public void onObjectPicked(int index) {
						idxPrice = index;
						updateAllData();
					}
				});
			break;
		case R.id.category_sale:
			new ObjectPicker<KeyNameItem>(this,addNoSelectItem(ThemeSetting.sSetting.on_sale_status), idxSaleStatus).show(new ObjectPicker.OnObjectPickListener(){
					@Override
					public void onObjectPicked(int index) {
						idxSaleStatus = index;
						updateAllData();
					}
				});
			break;
		case R.id.type_tab_new:{
			showSaleFilter(true);
			// changeTabButton runs before updateAllData so the request uses the new tab and the
			// reset indexes.
			changeTabButton(v);
			updateAllData();
		}break;
		case R.id.type_tab_used:
		case R.id.type_tab_rent:
		{
			showSaleFilter(false);
			changeTabButton(v);
			updateAllData();
		} break;
		default:
			super.onClick(v);
		break;
		}
	}

	
	
	/**
	 * Clears every marker, including grid markers, then adds one marker per project that converts
	 * to a map point. Each marker's icon is its layout rendered to a bitmap, and its snippet holds
	 * the project id. The user location is drawn again at the end because clear removed it.
	 */
	protected void showOverlayNew() {
		if (amap == null)
			return;
		amap.clear();
		for (Project p : mListNew) {
			if(LocManager.toLatLng(p.baidulat,p.baidulng)==null) continue;
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					R.layout.marker_item_newhouse, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			
			TextView text_title = (TextView)view.findViewById(R.id.textCounter);
			TextView text_text = (TextView)view.findViewById(R.id.textName);

			
			MarkerOptions mo = new MarkerOptions();
			mo.position(LocManager.toLatLng(p.baidulat,p.baidulng));
			// Price is formatted as an integer: 12000 shows "12000元/m²".
			text_title.setText(String.format("%d元/m²", p.price));
			text_text.setText(p.tgmc);
			// If rendering the bitmap fails, the error is logged and the marker is still added
			// without the custom icon.
			try{
			Bitmap bmp = getViewBitmap(view);
			mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			}catch(Exception e) { Logger.e(e); }
			mo.snippet(String.valueOf(p.id));
			mo.title(p.tgmc);
			amap.addMarker(mo);
		}
		showUserLocation();
	}
	
	/**
	 * Same as showOverlayNew but for mListHouse, with the price in 万 and house_id as the snippet;
	 * no title is set, and a failed bitmap is not caught.
	 */
	protected void showOverlayUsed() {
		if (amap == null)
			return;
		amap.clear();
		for (HouseItem p : mListHouse) {
			if(LocManager.toLatLng(p.baidulat,p.baidulng)==null) continue;
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					R.layout.marker_item_used, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			
			TextView text_title = (TextView)view.findViewById(R.id.textCounter);
			TextView text_text = (TextView)view.findViewById(R.id.textName);

			
			MarkerOptions mo = new MarkerOptions();
			mo.position(LocManager.toLatLng(p.baidulat,p.baidulng));
			text_title.setText(String.format("%d 万", p.price));
			text_text.setText(p.garden_name);
			Bitmap bmp = getViewBitmap(view);
			mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			mo.snippet(String.valueOf(p.house_id));
			amap.addMarker(mo);
		}
		showUserLocation();
	}
	
	/**
	 * Rent variant of showOverlayUsed, with the price shown per month.
	 */
	protected void showOverlayRent() {
		if (amap == null)
			return;
		amap.clear();
		for (HouseItem p : mListHouse) {
			if(LocManager.toLatLng(p.baidulat,p.baidulng)==null) continue;
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					R.layout.marker_item_rent, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			
			TextView text_title = (TextView)view.findViewById(R.id.textCounter);
			TextView text_text = (TextView)view.findViewById(R.id.textName);

			
			MarkerOptions mo = new MarkerOptions();
			mo.position(LocManager.toLatLng(p.baidulat,p.baidulng));
			text_title.setText(String.format("%d 元/月", p.price));
			text_text.setText(p.garden_name);
			Bitmap bmp = getViewBitmap(view);
			mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			mo.snippet(String.valueOf(p.house_id));
			amap.addMarker(mo);
		}
		showUserLocation();
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		// Clicking a marker goes straight to the detail handler; returning true tells the map the
		// click was handled.
		onInfoWindowClick(marker);
		return true;
	}

	/**
	 * Unused by design here, because getInfoWindow supplies the whole window.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Finds the house by comparing its id as text with the marker snippet, and returns null when
	 * nothing matches, as for grid count markers. It fills the shared inherited bubble view, so
	 * only one window's text is current.
	 */
	private View getInfoWindowHouse(Marker marker,boolean isSale) {
		HouseItem p = null;
		for (HouseItem pj : mListHouse) {
			if (String.valueOf(pj.house_id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		
		if(p==null) return null;
		
		TextView t1 = (TextView)bubble.findViewById(R.id.bubble_t1);
		TextView t2 = (TextView)bubble.findViewById(R.id.bubble_t2);

		t1.setText(p.title);
		t2.setText(Html.fromHtml(String.format("<b>%d</b><small>%s</small>",p.price,isSale?"万":"元/月")));
		
		return bubble;
	}
	
	
	/**
	 * New-house version of getInfoWindowHouse, keyed on the project id.
	 */
	private View getInfoWindowNew(Marker marker) {
		Project p = null;
		for (Project pj : mListNew) {
			if (String.valueOf(pj.id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		
		if(p==null) return null;
		
		TextView t1 = (TextView)bubble.findViewById(R.id.bubble_t1);
		TextView t2 = (TextView)bubble.findViewById(R.id.bubble_t2);

		t1.setText(p.tgmc + " " + p.xmts);
		t2.setText(Html.fromHtml(String.format("<b>%d</b><small>元/m²</small>",p.price)));
		
		return bubble;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View view = null;
		switch(selectTabId) {
		case R.id.type_tab_new:
			view = getInfoWindowNew(marker);
			break;
		case R.id.type_tab_used:
			view = getInfoWindowHouse(marker,true);
			break;
		case R.id.type_tab_rent:
			view = getInfoWindowHouse(marker,false);
			break;
		}
		return view;
	}

	/**
	 * Passes the matched project under its simple class name as the extra key.
	 */
	private void onInfoWindowClickNew(Marker marker) {
		Project p = null;
		for (Project pj : mListNew) {
			if (String.valueOf(pj.id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		// count and user-location markers carry no project
		if (p == null)
			return;
		Intent i = new Intent(getBaseContext(), ProjectActivity.class);
		i.putExtra(Project.class.getSimpleName(), p);
		startActivity(i);
	}
	
	private void onInfoWindowClickHouse(Marker marker,boolean isSale) {
		
		HouseItem p = null;
		for (HouseItem pj : mListHouse) {
			if (String.valueOf(pj.house_id).equals(marker.getSnippet())) {
				p = pj;
				break;
			}
		}
		// count and user-location markers carry no house
		if (p == null)
			return;
		Intent i = new Intent(getBaseContext(), 
				isSale?UsedDetailsActivity.class:(RentDetailsActivity.class));
		i.putExtra(HouseItem.class.getSimpleName(), p);
		// The detail screen receives idxType, which on these tabs is 0 to 3 in PRICE order.
		i.putExtra("type", idxType);
		startActivity(i);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		switch(selectTabId) {
		case R.id.type_tab_new:
			onInfoWindowClickNew(marker);
			break;
		case R.id.type_tab_used:
			onInfoWindowClickHouse(marker,true);
			break;
		case R.id.type_tab_rent:
			onInfoWindowClickHouse(marker,false);
			break;
		}
	}

	///////// Database related /////////////
	
	
	public void updateAllData() {
		// Starts one asynchronous request for the current tab; drawing happens later in its
		// callback.
		switch(selectTabId) {
		case R.id.type_tab_new:
			getProjectList();
			break;
		case R.id.type_tab_used:
			getHouseList();
			break;
		case R.id.type_tab_rent:
			getRentList();
			break;
		}
	}
	private void getProjectList() {
		SoapObject so = Config.projectList();
		// The city is fixed at 1. Each filter is sent only when not on "no limit", and the first
		// page of 50 starts at record 0.
		so.addProperty("city",1);
		addSelectKey(so, "district", mCity.districts, idxDistrict[0]);
		addSelectKey(so, "xmzt", ThemeSetting.sSetting.on_sale_status, idxSaleStatus);		
		addSelectKey(so, "price", mCity.price_levels, idxPrice);		
		addSelectKey(so, "xmlx", ThemeSetting.sSetting.types, idxType);

		so.addProperty("recordindex", 0);
		so.addProperty("pagesize", 50);

		WSHelper.getData(getBaseContext(),WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
				// This response is a JSON array whose first object holds "list".
				List<Project> list = Project.parseArray(((JSONArray)jobj.nextValue()).getJSONObject(0).getJSONArray("list"));
				mListNew = list;
				// A fresh list is drawn in the current mode, so the grid stays while zoomed out.
				if (inIndexMode == 1) showIndexMapMode(); else showOverlayNew();
				} catch(Exception e) { Logger.e("home get project list error", e); }
			}
		});
	}

	/**
	 * Used-sale request for the selected kind. Unlike the new tab, idxPrice indexes PRICE[idxType]
	 * directly with no "no limit" shift; paging starts at 1, with 30 per page.
	 */
	private void getHouseList() {
		SoapObject so = SoapObjectWithType(true, idxType);
		so.addProperty("similaras", 0);
		so.addProperty("search_type", 1);
		so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));
		// For example, idxType 1 and idxPrice 2 send the key of the third villa sale price level.
		so.addProperty("price",  PRICE[idxType].get(idxPrice).key);
		so.addProperty("area", "z");
		so.addProperty("type", "z");
		so.addProperty("recordindex", 1);
		so.addProperty("pagesize", 30);
		so.addProperty("orderby", 1);
		so.addProperty("keywords", "");
		WSHelper.getData(getBaseContext(),WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try{
					// This response is a JSON object holding "list", unlike the array from the
					// project request.
					List<HouseItem> list = HouseItem.parseArray(((JSONObject)jobj.nextValue()).getJSONArray("list"));
					mListHouse = list;
					if (inIndexMode == 1) showIndexMapMode(); else showOverlayUsed();
				} catch(Exception e) {
					Logger.e("get house list error",e);
				}
			}
		});
	}
	
	/**
	 * Rent counterpart of getHouseList, using PRICE_RENT and the rent request for the selected
	 * kind.
	 */
	private void getRentList() {
		SoapObject so = SoapObjectWithType(false, idxType);
		
		
		
		so.addProperty("similaras", 0);
		so.addProperty("search_type", 1);
		so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));
		so.addProperty("price",  PRICE_RENT[idxType].get(idxPrice).key);
		so.addProperty("area", "z");
		so.addProperty("type", "z");
		so.addProperty("recordindex", 1);
		so.addProperty("pagesize", 30);
		so.addProperty("orderby", 1);
		so.addProperty("keywords", "");
		WSHelper.getData(getBaseContext(),WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try{
					List<HouseItem> list = HouseItem.parseArray(((JSONObject)jobj.nextValue()).getJSONArray("list"));
					mListHouse = list;
					if (inIndexMode == 1) showIndexMapMode(); else showOverlayRent();
				} catch(Exception e) {
					Logger.e("get house list error",e);
				}
			}
		});
	}
	
	/**
	 * Returns a new list with a key-0 "不限" entry at index 0, so picker index n matches original
	 * index n-1; the input list is left unchanged.
	 */
	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>() ;
		nl.add(new KeyNameItem(0, "不限"));
		nl.addAll(list);
		return nl;
	}
	
	/**
	 * Reports whether a property was added. For example, index 3 sends list.get(2).key.
	 */
	public boolean addSelectKey(SoapObject so, String keyName, List<KeyNameItem> list,int index) {
		// index 0 is the "no limit" entry, so nothing is sent
		if(index==0) return false;
		so.addProperty(keyName, list.get(index-1).key);
		return true;
	}
	
	/**
	 * Splits the visible region into a 7 by 7 grid and counts the items whose converted point lies
	 * strictly inside each cell. Points exactly on a cell edge fall in no cell. Every cell scans
	 * the whole list, so the cost is 49 times the list size.
	 */
	private void showIndexMapMode() {
		amap.clear();
		
		 LatLngBounds latLngBounds = amap.getProjection().getVisibleRegion().latLngBounds;
		 double lon0 = latLngBounds.southwest.longitude;
		 double lat0 = latLngBounds.southwest.latitude;
		 double lon1 = latLngBounds.northeast.longitude;
		 double lat1 = latLngBounds.northeast.latitude;
		 
		 final int SIZE = 7;
		 // A region 0.7 degrees wide gives w = 0.1 degrees per column.
		 double w = (lon1-lon0)/SIZE;
		 double h = (lat1-lat0)/SIZE;
		 
		 
		
		
		 // lon0 to lon1 and lat0 to lat1 now bound the south-west cell.
		 lon1 = lon0+w;
		 lat1 = lat0+h;
		 
		 double lat2=0,lon2=0;
		 
		 for(int y=0;y<SIZE;y++) {

			 for(int x=0;x<SIZE;x++) {
				 int resultCount = 0;
				 if(selectTabId == R.id.type_tab_new) {
					for(Project p:mListNew) {
						// compared in the map's coordinates, where its marker goes
						LatLng at = LocManager.toLatLng(p.baidulat,p.baidulng);
						if(at != null && at.latitude > lat0 && at.latitude < lat1 &&
						  at.longitude > lon0 && at.longitude < lon1) {
							// The raw coordinates of the last match are kept and converted again
							// when its marker is placed.
							lat2 = p.baidulat;
							lon2 = p.baidulng;
							 resultCount ++;
						}
					}
				 }
				 else {
						for(HouseItem p:mListHouse) {
							LatLng at = LocManager.toLatLng(p.baidulat,p.baidulng);
							if(at != null && at.latitude > lat0 && at.latitude < lat1 &&
							  at.longitude > lon0 && at.longitude < lon1) {
								lat2 = p.baidulat;
								lon2 = p.baidulng;
								resultCount ++;
							}
						}
				 }
				 
				
				  if(resultCount > 0) {
					  	
						ViewGroup view;
						switch(selectTabId) {
						case R.id.type_tab_used:
							view = (ViewGroup) getLayoutInflater().inflate(
									R.layout.marker_item_sale_s, null);
							break;
						case R.id.type_tab_rent:
							view = (ViewGroup) getLayoutInflater().inflate(
									R.layout.marker_item_rent_s, null);
							break;
						default:
							view = (ViewGroup) getLayoutInflater().inflate(
									R.layout.marker_item_newhouse_s, null);
							break;
						}
						view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
						
						TextView text_title = (TextView)view.findViewById(R.id.textCounter);
						
						MarkerOptions mo = new MarkerOptions();
						// The count marker sits on the cell's last matching item, not at the cell
						// centre; it has no snippet, so the click handlers ignore it.
						mo.position(LocManager.toLatLng(lat2,lon2));
						text_title.setText(String.format("%d", resultCount));
						Bitmap bmp = getViewBitmap(view);
						mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
						amap.addMarker(mo);
				  }
				  
				  
				  // Moves one cell east.
				  lon0 = lon1;
				  lon1 = lon0 + w;
			 }
			  // After a row, moves one cell north and rewinds to the western edge.
			  lat0 = lat1;
			  lat1 = lat0 + h;
			  
			  lon0 = latLngBounds.southwest.longitude;
			  lon1 = lon0 + w;
		 }
		
		showUserLocation();
	}
	
	
	/**
	 * -1 before any camera change, 1 for grid mode and 0 for item markers. Redrawing happens only
	 * when zoom crosses 12: going from 13 to 11.5 switches to the grid, and going back above 12
	 * restores item markers. At the start (-1) with zoom above 12, neither branch runs and the
	 * fetched data draws as item markers.
	 */
	private int inIndexMode = -1;
	@Override
	public void onCameraChange(CameraPosition position) {
		if(position.zoom <= 12 && inIndexMode<1) {
			inIndexMode = 1;
			showIndexMapMode();
			
		}
		if(position.zoom > 12 && inIndexMode >0) {
			inIndexMode = 0;
			switch(selectTabId) {
			case R.id.type_tab_new:
				showOverlayNew();
				break;
			case R.id.type_tab_used:
				showOverlayUsed();
				break;
			case R.id.type_tab_rent:
				showOverlayRent();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map may not exist yet. The listeners are set again on every resume, so a map created
		// later still gets them.
		if(amap!=null) {
			amap.setOnMarkerClickListener(this);
			amap.setInfoWindowAdapter(this);
			amap.setOnInfoWindowClickListener(this);
			amap.setOnCameraChangeListener(this);
		}
	}
}
