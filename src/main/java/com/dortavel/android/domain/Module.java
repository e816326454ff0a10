/*
 * Describes an app module by an internal name and a display name, parsed singly or from a JSON
 * array.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module implements Serializable {
	
	private static final long serialVersionUID = 8083484671795380942L;
	
	public Module(JSONObject jobj) throws JSONException{
		// "name" is required and getString throws without it; display_name defaults to "".
		name = jobj.getString("name");
		display_name = jobj.optString("display_name");
	}
	
	public static List<Module> parseArray(JSONArray jsa) throws JSONException{
		List<Module> list = new ArrayList<Module>();
		// A null array gives an empty list.
		for(int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(new Module(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	/**
	 * 模块名
	 */
	public String name;
	/**
	 * 模块显示名
	 */
	public String display_name;
}
