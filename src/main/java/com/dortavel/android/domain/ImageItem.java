/*
 * Holds one gallery picture: its group type and name, full-size and thumbnail URLs, and a caption.
 * Every field is read with opt*, so missing keys give 0 or "", and ImageGroup builds these from
 * JSON it assembles itself.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageItem implements Serializable {
	private static final long serialVersionUID = -8162184042373533075L;
	
	/**
	 * 图片类型
	 */
	public int imgtype;
	/**
	 * 类型描述，如样板间，房屋设施等
	 */
	public String typename;
	/*
	 * 大图地址
	 * */
	public String imgmaster;
	public String thumbnail;
	
	/**
	 * 描述，如：'99平米三房两厅，配置XXXXX'
	 * 
	 */
	public String description;
	
	public ImageItem(JSONObject jobj) throws JSONException{
		imgtype = jobj.optInt("imgtype");
		typename = jobj.optString("typename");
		imgmaster = jobj.optString("imgmaster");
		thumbnail = jobj.optString("thumbnail");
		description = jobj.optString("description");
	}
	
	public static List<ImageItem> parseArray(JSONArray jsa) throws JSONException{
		List<ImageItem> list = new ArrayList<ImageItem>();
		// A null array gives an empty list.
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(new ImageItem(jsa.getJSONObject(i)));
		}
		return list;
	}
}
