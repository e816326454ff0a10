/*
 * Holds settings read from a JSON object: a group-purchase flag, a default module, type and
 * sale-status key-name lists, and cities. It also carries a static shared instance sSetting and
 * two fixed sort orders. currentCity indexes cities for getCurrent.
 */
package com.dortavel.android.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSetting {
	public boolean enable_group_purchase;
	public String default_module;

	public List<KeyNameItem> types = new ArrayList<KeyNameItem>();
	public List<KeyNameItem> on_sale_status = new ArrayList<KeyNameItem>();
	
	public List<City> cities = new ArrayList<City>();
	
	public int currentCity = 0;
	
	public static ThemeSetting sSetting;
	
	public static List<KeyNameItem> sortOrders = Arrays.asList(new KeyNameItem[] {
		new KeyNameItem(1, "价格升序"), new KeyNameItem(2, "价格降序")	
	});
	
	/**
	 * getJSONArray throws if any of the three arrays is missing, so construction fails instead of
	 * leaving the list empty.
	 */
	public ThemeSetting(JSONObject jobj) throws JSONException {
		enable_group_purchase = jobj.optBoolean("enable_group_purchase");
		default_module = jobj.optString("default_module");
		types = KeyNameItem.parseArray(jobj.getJSONArray("types"));
		on_sale_status = KeyNameItem.parseArray(jobj.getJSONArray("on_sale_status"));
		cities = City.parseArray(jobj.getJSONArray("cities"));
	}
	
	/**
	 * Compares the key as its decimal string, e.g. 3 looks up "3".
	 */
	public String getTypeName(int key) {
		return getTypeName(String.valueOf(key));
	}
	
	public String getTypeName(String key) {
		for (KeyNameItem item : types) {
			if (item.key.equals(key))
				return item.name;
		}
		// An unknown key gives an empty string rather than null.
		return "";
	}
	
	public City getCurrent() {
		// An index past the end yields null; a negative index makes get throw.
		return currentCity < cities.size() ? cities.get(currentCity) : null;
	}

}
