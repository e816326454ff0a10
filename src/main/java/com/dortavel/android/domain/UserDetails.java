/*
 * Builds a user profile from a JSON object using opt lookups, so a missing user_id becomes 0 and a
 * missing string field becomes an empty string instead of throwing.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详细信息
 * 
 */
public class UserDetails implements Serializable {

	/**
	 * Fixed so serialized instances stay readable; changing it makes earlier serialized data fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -6336693629739703035L;
	
	public int user_id;
	public String name, company_name, phone, photo, branch_name, district;

	public UserDetails(JSONObject root) {
		user_id = root.optInt("user_id");
		name = root.optString("name");
		company_name = root.optString("company_name");
		phone = root.optString("phone");
		photo = root.optString("photo");
		branch_name = root.optString("branch_name");
		district = root.optString("district");

	}

	public static List<UserDetails> parseArray(JSONArray jsa)
			throws JSONException {
		List<UserDetails> list = new ArrayList<UserDetails>();
		// A null array gives an empty list, and any element that is not an object throws
		// JSONException.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			UserDetails item=new UserDetails(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
}
