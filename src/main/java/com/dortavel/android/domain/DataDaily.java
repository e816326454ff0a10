/*
 * Holds one row of per-area daily figures read from JSON, with parseArray building one row per
 * array element.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时数据
 */
public class DataDaily implements Serializable{
	/**
	 * 城区
	 */
	public String area;
	/**
	 * 成交面积
	 */
	public double cjsize;
	/**
	 * 成交价格
	 */
	public double cjprice;
	public double pjprice;
	/**
	 * 成交套数
	 */
	public long cjcount;
	
	public DataDaily(JSONObject root) {
		// No step here throws: an absent key gives "" for area, NaN for the three doubles and 0
		// for cjcount.
		this.area = root.optString("area");
        this.cjsize = root.optDouble("cjsize");
        this.cjprice = root.optDouble("cjprice");
        this.pjprice = root.optDouble("pjprice");
        this.cjcount = root.optLong("cjcount");
	}
	
	public static List<DataDaily> parseArray(JSONArray jsa)
	throws JSONException {
		List<DataDaily> list = new ArrayList<DataDaily>();
		// A null array yields an empty list, and an element that is not an object throws
		// JSONException.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			DataDaily item = new DataDaily(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}

	private static final long serialVersionUID = -8713738347773531145L;

}
