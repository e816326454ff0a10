/*
 * Holds a house-layout option, an id and a display name, parsed from JSON; toString returns the
 * name so lists and adapters can show it directly.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseStyle implements Serializable {
	private static final long serialVersionUID = 4953620276250196334L;
	
	public int hxid;
	public String hxname;
	
	public HouseStyle(JSONObject jobj) throws JSONException{
		// "hxid" is required and getInt throws if it is missing, while "hxname" defaults to "".
		hxid = jobj.getInt("hxid");
		hxname = jobj.optString("hxname");
	}
	
	public static List<HouseStyle> parseArray(JSONArray jsa) throws JSONException{
		List<HouseStyle> list = new ArrayList<HouseStyle>();
		// A null array gives an empty list.
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(new HouseStyle(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	@Override
	public String toString(){
		return hxname;
	}
}
