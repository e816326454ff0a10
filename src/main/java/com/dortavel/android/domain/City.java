/*
 * Parses a city and its filter lists (districts, price levels, metro lines) from JSON; parseArray
 * builds one City per array element.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市
 */
public class City implements Serializable{
	/**
	 * 行政区
	 */
	public List<KeyNameItem> districts;
	/**
	 * 价格范围
	 */
	public List<KeyNameItem> price_levels;
	/**
	 * 地铁线
	 */
	public List<KeyNameItem> metro_lines;
	
	public int key;
	public String name;
	public String display_name;
	
	public City(JSONObject jobj) throws JSONException {
		this.districts = new ArrayList<KeyNameItem>();
		this.price_levels = new ArrayList<KeyNameItem>();
		this.metro_lines = new ArrayList<KeyNameItem>();
		
		this.key = jobj.optInt("key");
		// name and display_name are required, because getString throws JSONException when either
		// is absent; key defaults to 0.
		this.name = jobj.getString("name");
		this.display_name = jobj.getString("display_name");
		// The empty lists created above are replaced by whatever KeyNameItem.parseArray returns
		// for each array. optJSONArray passes null when a key is missing.
		this.districts = KeyNameItem.parseArray(jobj.optJSONArray("districts"));
		this.price_levels = KeyNameItem.parseArray(jobj.optJSONArray("price_levels"));
		this.metro_lines = KeyNameItem.parseArray(jobj.optJSONArray("metro_lines"));
	}
	
	public static List<City> parseArray(JSONArray jsa)
	throws JSONException {
		List<City> list = new ArrayList<City>();
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			City city = new City(jsa.getJSONObject(i));
			list.add(city);
		}
		return list;
	}
	
	@Override
	public String toString() {
		// Anything that renders a City through toString shows its display_name.
		return this.display_name;
	}

	private static final long serialVersionUID = 721212422785465305L;

}
