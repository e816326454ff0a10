/*
 * Parses one housing-estate record from a JSON object into public fields, turns a JSON array of
 * such records into a list, and serializes a record back to a JSON-like string while also
 * inserting it into the local database through UserDB.shareDB. Missing numbers read as 0 and
 * missing coordinates as NaN, because the opt* getters return defaults instead of throwing. The
 * constructor sets the item_id and item_type inherited from BaseItem so generic code can tell
 * items apart.
 */
package com.dortavel.android.domain;

import android.annotation.SuppressLint;

import com.dortavel.android.persist.UserDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardenItem extends BaseItem {
	/**
	 * Type tag that the constructor copies into item_type.
	 */
	public static final String ITEMTYPE = "garden";
	
	private static final long serialVersionUID = 1113400216077768910L;
	
	public int garden_id;
	public int price;
	public int sale_count;
	public int rent_count;
	public String garden_name;
	public String address;
	public String thumbnail;
	public double baidulat;
	public double baidulng;
	
	public GardenItem(JSONObject root){
		garden_id = root.optInt("garden_id");
		// Some responses carry the identifier as "id", so a missing or zero "garden_id" falls back
		// to it, e.g. {"id":7} gives garden_id 7.
		if (garden_id == 0){
			garden_id = root.optInt("id");
		}
		item_id = garden_id;
		item_type = ITEMTYPE;
		price = root.optInt("price");
		sale_count = root.optInt("sale_count");
		rent_count = root.optInt("rent_count");
		garden_name = root.optString("garden_name");
		address = root.optString("address");
		thumbnail = root.optString("thumbnail");
		baidulat = root.optDouble("baidulat");
		baidulng = root.optDouble("baidulng");
	}
	
	public static List<GardenItem> parseArray(JSONArray jsa) throws JSONException{
		List<GardenItem> list = new ArrayList<GardenItem>();
		// A null array yields an empty list; an element that is not a JSON object makes
		// getJSONObject throw.
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			GardenItem item = new GardenItem(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
	
	/*
	 * function:
	 * 		将楼盘信息组装成存储用的字符串，并写入本地数据库
	 * return：
	 * 		存储数据用的字符串
	 * */
	@SuppressLint("DefaultLocale")
	@Override
	public String makeStoreDataString(){
		// Text fields are quoted and escaped as JSON strings. Coordinates are written with 6
		// decimals, e.g. 22.5431 becomes "22.543100" in any locale; zero, negative or NaN becomes
		// null.
		String strData = new StringBuilder()
				.append("(%s,%s,){\"thumbnail\":").append(JSONObject.quote(thumbnail))
				.append(",\"garden_id\":").append(garden_id)
				.append(",\"garden_name\":").append(JSONObject.quote(garden_name))
				.append(",\"address\":").append(JSONObject.quote(address))
				.append(",\"price\":").append(String.format("%d", price))
				.append(",\"sale_count\":").append(String.format("%d", sale_count))
				.append(",\"rent_count\":").append(String.format("%d", rent_count))
				.append(",\"baidulat\":").append(baidulat>0?String.format(Locale.US, "%.6f", baidulat):"null")
				.append(",\"baidulng\":").append(baidulng>0?String.format(Locale.US, "%.6f", baidulng):"null")
				.append("}")
				.toString();
		
		UserDB udb = UserDB.shareDB;
		// The database write happens on every call, so building the string also stores the estate;
		// the raw coordinates are passed here, not the null-converted text.
		udb.insertGardenItem(garden_id, thumbnail, garden_name, address, price, sale_count, rent_count, baidulat, baidulng, null);
		
		return strData;
	}

}
