/*
 * Builds an open-house listing from a JSON object, and parseArray turns a JSON array into a list
 * of them in the same order. The constructor fills the BaseItem id and type, so the listing can be
 * handled as a generic item. makeStoreDataString renders a short JSON summary and also records the
 * listing in the local database through UserDB.shareDB.
 */
package com.dortavel.android.domain;

import com.dortavel.android.persist.UserDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenHouseItem extends BaseItem {
	
	public static String ITEMTYPE = "house";
	
	private static final long serialVersionUID = -5533723421504219441L;

	public int house_id;
	
	public int enrollment_count;
	
	public int price;

	public String open_date;
	
	public String end_date;
	
	public String title;
	
	public String thumbnail;
	
	public double baidulat;
	
	public double baidulng;
	
	public OpenHouseItem(JSONObject root) {
		// optInt gives 0 for a missing or non-numeric value, so "id" is the fallback whenever
		// "house_id" is absent or zero, e.g. {"id":12} yields house_id 12.
		house_id = root.optInt("house_id");
		if(house_id == 0)
			house_id = root.optInt("id");
		item_id = house_id;
		enrollment_count = root.optInt("enrollment_count");
		price = root.optInt("price");
		open_date = root.optString("open_date");
		end_date = root.optString("end_date");
		title = root.optString("title");
		thumbnail = root.optString("thumbnail");
		// optDouble yields NaN for a missing key, which the store string later writes as null.
		baidulat = root.optDouble("baidulat");
		baidulng = root.optDouble("baidulng");
		item_id = house_id;
		item_type = ITEMTYPE;
	}
	
	public static List<OpenHouseItem> parseArray(JSONArray jsa) throws JSONException {
		List<OpenHouseItem> list = new ArrayList<OpenHouseItem>();
		// A null array gives an empty list, and getJSONObject throws JSONException if an element
		// is not an object.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			OpenHouseItem item = new OpenHouseItem(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
	
	@Override
	public String makeStoreDataString() {
		// Strings are quoted and escaped as JSON strings. Address and unit_type are always empty
		// and area is always 0. Coordinates print with six decimals only when positive, e.g. 22.5
		// becomes "22.500000" in any locale; zero or NaN prints null.
		String str = new StringBuilder("{").append("\"thumbnail\":").append(JSONObject.quote(thumbnail))
				.append(",\"house_id\":").append(house_id)
				.append(",\"title\":").append(JSONObject.quote(title))
				.append(",\"address\":\"").append("\"")
				.append(",\"price\":").append(String.format("%d", price))
				.append(",\"unit_type\":\"").append("\"")
				.append(",\"area\":0")
				.append(",\"baidulat\":").append(baidulat>0? String.format(Locale.US, "%.6f", baidulat): "null")
				.append(",\"baidulng\":").append(baidulng>0? String.format(Locale.US, "%.6f", baidulng): "null")
				.append("}").toString();
		// Each call inserts the listing into the shared database with empty address and unit type,
		// so building the string always carries this write as a side effect.
		UserDB.shareDB.insertHouseItem(house_id, thumbnail, title, "", price, "", 80, 0, baidulat, baidulng, null);
		return str;
	}
	
}
