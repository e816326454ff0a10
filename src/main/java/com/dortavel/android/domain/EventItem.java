/*
 * Holds one event parsed from JSON, with parseArray building one event per array element and
 * ActiveDateString formatting its date for display.
 */
package com.dortavel.android.domain;

import com.dortavel.android.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动
 */
public class EventItem implements Serializable{
	
	public static final String TITLE1 = "所看楼盘及参考均价"; 
	public static final String TITLE2 = "集合信息";
	
	public long Id;
	/**
	 * 活动日期字符串
	 */
	public String ActiveDateString() {
		// Calendar.MONTH is zero-based, hence the +1, and both parts are zero-padded, so March 5
		// gives "03月05日". ActiveDate must be non-null when this is called.
		return String.format("%02d月%02d日", ActiveDate.get(Calendar.MONTH) + 1, ActiveDate.get(Calendar.DAY_OF_MONTH));
	}
	public Calendar ActiveDate;
	
	public String ActiveTitle;
	public String PhoneDescription;
	public String PhoneName1;
	public String PhoneNo1;
	public String PhoneName2;
	public String PhoneNo2;
	
	public String PicturePath;
	
	public EventItem(JSONObject root) {
		this.Id = root.optLong("Id");
        // ActiveDate is set only when the key is present; otherwise it stays null.
        if(root.has("ActiveDate")) {
        	this.ActiveDate = Utils.parseDotNetDate(root.optString("ActiveDate"));
        }
        // The text fields use optString, so absent keys become "".
        this.ActiveTitle = root.optString("ActiveTitle");
        this.PhoneDescription = root.optString("PhoneDescription");
        this.PhoneName1 = root.optString("PhoneName1");
        this.PhoneNo1 = root.optString("PhoneNo1");
        this.PhoneName2 = root.optString("PhoneName2");
        this.PhoneNo2 = root.optString("PhoneNo2");
        this.PicturePath = root.optString("PicturePath");
        
	}
	
	public static List<EventItem> parseArray(JSONArray jsa)
	throws JSONException {
		List<EventItem> list = new ArrayList<EventItem>();
		// A null array gives an empty list; a non-object element makes getJSONObject throw.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			EventItem item = new EventItem(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}

	private static final long serialVersionUID = -4337459994674471566L;

}
