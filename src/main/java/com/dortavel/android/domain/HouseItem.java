/*
 * Maps one house listing from JSON onto public fields and back. The constructor reads every key
 * with opt* defaults, and parseArray applies it to each element of an array. makeStoreDataString
 * writes a subset of the fields as JSON under the same keys the constructor reads, then stores the
 * listing in the local database as a sale or rental entry depending on getItemType().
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

public class HouseItem extends BaseItem {
	private static final long serialVersionUID = -5358025059986734732L;
	
	public int house_id;
	public int user_id;
	public int garden_id;
	public int promo_flag;
	public int price;
	public String type;
	public int area;
	public String title;
	public String pub_date;
	public String unit_desc;
	public String thumbnail;
	public double baidulat;
	public double baidulng;
	public String garden_name;
	public String user_phone;
	public String address;
	
	
	public String house_type;
	
	public HouseItem(JSONObject root){
		
		house_id = root.optInt("house_id");
		// Listings from some endpoints carry only "id", so a missing or zero "house_id" falls back
		// to it.
		if (house_id == 0){
			house_id = root.optInt("id");
		}
		item_id = house_id;
		user_id = root.optInt("user_id");
		// Favourites and history store it as "garden" (UserDB).
		garden_id = root.optInt("garden_id", root.optInt("garden"));
		promo_flag = root.optInt("promo_flag");
		price = root.optInt("price");
		type = root.optString("type");
		area = root.optInt("area");
		title = root.optString("title");
		pub_date = root.optString("pub_date");
		// The JSON key is "unit_type" while the field is unit_desc; makeStoreDataString writes it
		// back under "unit_type".
		unit_desc = root.optString("unit_type");
		thumbnail = root.optString("thumbnail");
		baidulat = root.optDouble("baidulat");
		baidulng = root.optDouble("baidulng");
		garden_name = root.optString("garden_name");
		user_phone = root.optString("user_phone");
		address = root.optString("address");
		
		house_type = root.optString("house_type");
		
		item_type = "house";
	}
	
	public static List<HouseItem> parseArray(JSONArray jsa) throws JSONException{
		List<HouseItem> list = new ArrayList<HouseItem>();
		// A null array gives an empty list; an element that is not an object makes getJSONObject
		// throw.
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			HouseItem item = new HouseItem(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
	
	
	
	/*
	 * function:
	 * 		将房源信息组装成存储用的JSON字符串，并按出售或出租写入本地数据库
	 * return：
	 * 		存储数据用的字符串
	 * */
	@SuppressLint("DefaultLocale")
	@Override
	public String makeStoreDataString(){
		// Strings are quoted and escaped as JSON strings. Coordinates that are zero, negative or
		// NaN are written as null, e.g. 114.05 becomes "114.050000" in any locale.
		String strData = new StringBuilder()
				.append("{\"thumbnail\":").append(JSONObject.quote(thumbnail))
				.append(",\"house_id\":").append(house_id)
				.append(",\"title\":").append(JSONObject.quote(title))
				.append(",\"address\":").append(JSONObject.quote(address))
				.append(",\"price\":").append(String.format("%d", price))
				.append(",\"unit_type\":").append(JSONObject.quote(unit_desc))
				.append(",\"area\":").append(area)
				.append(",\"baidulat\":").append(baidulat>0?String.format(Locale.US, "%.6f", baidulat):"null")
				.append(",\"baidulng\":").append(baidulng>0?String.format(Locale.US, "%.6f", baidulng):"null")
				.append("}")
				.toString();
		
		// The database gets unit_desc, or house_type when unit_desc is null or empty, e.g.
		// unit_desc "" and house_type "2-bed" stores "2-bed".
		String unitType=(unit_desc == null || unit_desc.length() == 0)?house_type:unit_desc;
		
		UserDB udb = UserDB.shareDB;
		// Only an item type of exactly "rent" goes to the rent table; any other value is stored
		// through insertHouseItem as a sale listing.
		if (getItemType().compareTo("rent")==0)
			udb.insertRentItem(house_id, thumbnail, title, address, price, unitType, area, garden_id, baidulat, baidulng, null);
		else
			udb.insertHouseItem(house_id, thumbnail, title, address, price, unitType, area, garden_id, baidulat, baidulng, null);
		
			// The returned string holds only the fields appended above, not user_id, garden_id,
			// promo_flag or the other fields.
			return strData;
		

		
	}
}
