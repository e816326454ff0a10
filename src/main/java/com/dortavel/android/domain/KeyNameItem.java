/*
 * Pairs a string key with a display name for option lists; items come from code or from JSON,
 * getByKey finds one by key, and toString returns the name for display.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyNameItem implements Serializable {
	private static final long serialVersionUID = 2841563965848411453L;
	public String key;
	public String name;
	public KeyNameItem(String key, String name){
		this.key = key;
		this.name = name;
	}
	
	public KeyNameItem(JSONObject jobj) throws JSONException{
		// Both keys are required; getString throws when either is missing.
		key = jobj.getString("key");
		name = jobj.getString("name");
	}
	
	public KeyNameItem(int i, String name){
		// Stores the number in decimal, e.g. 3 becomes key "3", so getByKey(list, "3") finds it.
		this(String.valueOf(i), name);
	}
	
	public static List<KeyNameItem> parseArray(JSONArray jsa) throws JSONException{
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(new KeyNameItem(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	/**
	 * Linear search returning the first item whose key equals the given one; a null key or no
	 * match returns null.
	 */
	public static KeyNameItem getByKey(List<KeyNameItem> list, String key){
		if (key != null){
			for (KeyNameItem item : list){
				if (key.equals(item.key)){
					return item;
				}
			}
		}
		return null;
	}
	
	@Override
	public String toString(){
		return this.name;
	}
}
