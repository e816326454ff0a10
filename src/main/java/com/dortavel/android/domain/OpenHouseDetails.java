/*
 * Extends the open-house listing with detail-page text, an enrollment count and pictures parsed
 * from the same JSON object. The base constructor runs first. Then "pic_list" is read twice: once
 * as a flat PictureItem list whose relative image paths get the image-host prefix, and once
 * grouped by title into imgGroup.
 */
package com.dortavel.android.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenHouseDetails extends OpenHouseItem {

	private static final long serialVersionUID = 3952553500237590408L;

	public String user_company_logo;
	public String user_company_name;
	public String open_date_detail;
	public String main_desc;
	public String house_desc;
	public String address;
	//交通出行
	public String bus_info;
	//配套设施
	public String garden_detail;
	//周边信息
	public String nearby_info;
	//参与人数
	public int openhouse_enrollment_count;
	/**
	 * The constructor replaces this empty list, so it exists only until then.
	 */
	public List<ImageGroup> imgGroup = new ArrayList<ImageGroup>();
	
	public List<PictureItem> pic_list;
	public OpenHouseDetails(JSONObject root) throws JSONException {
		super(root);
		user_company_logo = root.optString("user_company_logo");
		user_company_name = root.optString("user_company_name");
		open_date_detail = root.optString("open_date_detail");
		main_desc = root.optString("main_desc");
		house_desc = root.optString("house_desc");
		address = root.optString("address");
		bus_info =root.optString("bus_info");
		garden_detail=root.optString("garden_detail");
		nearby_info = root.optString("nearby_info");
		openhouse_enrollment_count = root.optInt("openhouse_enrollment_count");
		pic_list = PictureItem.parseArray(root.optJSONArray("pic_list"));
		// Only the PictureItem objects are rewritten here; the JSON array is untouched, and
		// parseArrayHouse does its own prefixing when it builds imgGroup.
		for (int i = 0; i < pic_list.size(); i++){
			PictureItem pic = pic_list.get(i);
			if (pic.image != null && pic.image.startsWith("http://") == false){
				pic.image = "http://images.example/uploadfiles/openhouse/" + pic.image;
			}
		}
		imgGroup = ImageGroup.parseArrayHouse(root.optJSONArray("pic_list"));
	}
}
