/*
 * Extends the house listing with detail-page fields read from the same JSON object. The base
 * constructor runs first for the shared fields, then each detail string is read with optString, so
 * a missing key gives "". The "piclist" array is read twice: once as a flat picture list and once
 * grouped by title into ImageGroup sections.
 */
package com.dortavel.android.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseDetails extends HouseItem {
	
	private static final long serialVersionUID = -7244793966927951518L;
	
	/**
	 * Field initializers, such as the empty imgGroup list, run after super(root) and before this
	 * body, so the assignment below replaces that list.
	 */
	public HouseDetails(JSONObject root) throws JSONException{
		super(root);
		avg_price = root.optString("avg_price");
		house_desc = root.optString("house_desc");
		decoration = root.optString("decoration");
		direct = root.optString("direct");
		floor_info = root.optString("floor_info");
		build_date = root.optString("build_date");
		supply_device = root.optString("supply_device");
		prop_ownership = root.optString("prop_ownership");
		district = root.optString("district");
		school_district = root.optString("school_district");
		payment_type=root.optString("payment_type");
		lease_term=root.optString("lease_term");
		access_time=root.optString("access_time");
		piclist = PictureItem.parseArray(root.optJSONArray("piclist"));
		// Consecutive pictures with the same "title" become one group, as
		// ImageGroup.parseArrayHouse builds them.
		imgGroup = ImageGroup.parseArrayHouse(root.optJSONArray("piclist"));
		user_info = new UserDetails(root.optJSONObject("user_info"));
	}
	
	//一个String类型的均价
	public String avg_price;
	
	public String house_desc;
	public String decoration;
	//朝向
	public String direct;
	public String floor_info;
	public String build_date;
	public String supply_device;
	//产权年限
	public String prop_ownership;
	//隶属区域
	public String district;
	public String school_district;
	
	//付款方式
	public String payment_type;
	
	//租赁期限
	public String lease_term;
	
	//入住时间
	public String  access_time;
	public List<ImageGroup> imgGroup = new ArrayList<ImageGroup>();
	public List<PictureItem> piclist;
	public UserDetails user_info;
	
	
}
