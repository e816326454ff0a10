/*
 * Models one nearby facility parsed from JSON, and holds two static tables that map bit-flag codes
 * to category names: typeMap for the four top-level classes and subTypeMap for the eight
 * subclasses. parseArray turns a JSON array into a list by building one AroundSupport per element.
 * AroundSupportGroup reads subTypeMap to label its headings.
 */
package com.dortavel.android.domain;

import android.util.SparseArray;

import com.dortavel.android.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配套设施
 */
public class AroundSupport implements Serializable{
	
	/**
	 * Both tables are built once, when the class loads, by the builder methods below.
	 */
	public static SparseArray<String> typeMap = initTypeMap();
	public static SparseArray<String> subTypeMap = initSubTypeMap();
	
	/**
	 * Keys are the single bits 1, 2, 4 and 8, added in ascending order, which is the order
	 * SparseArray.append handles most efficiently.
	 */
	public static SparseArray<String> initTypeMap(){
		SparseArray<String> typeMap = new SparseArray<String>();
		typeMap.append(1 << 0, "商业配套");
		typeMap.append(1 << 1, "地铁公交");
		typeMap.append(1 << 2, "文体教育");
		typeMap.append(1 << 3, "健康休闲");
		
		return typeMap;
	}
	
	/**
	 * There are eight single-bit keys from 1 to 128, also appended in ascending order.
	 */
	public static SparseArray<String> initSubTypeMap(){
		SparseArray<String> subTypeMap = new SparseArray<String>();
		subTypeMap.append(1 << 0, "购物");
		subTypeMap.append(1 << 1, "其他消费");
		subTypeMap.append(1 << 2, "地铁");
		subTypeMap.append(1 << 3, "公交");
		subTypeMap.append(1 << 4, "文体");
		subTypeMap.append(1 << 5, "教育");
		subTypeMap.append(1 << 6, "健康");
		subTypeMap.append(1 << 7, "休闲");
		
		return subTypeMap;
	}
	
	/**
	 * 分类
	 */
	public int typeclass;
	/**
	 * 子分类
	 */
	public int typesubclass;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 描述
	 */
	public String description;
	/**
	 * 百度坐标纬度
	 */
	public double baidulat;
	/**
	 * 百度坐标经度
	 */
	public double baidulng;

	public AroundSupport(JSONObject jobj) throws JSONException{
		// optInt yields 0 and optDouble yields NaN when a key is absent, so missing coordinates
		// become NaN rather than 0.
		this.typeclass = jobj.optInt("typeclass");
		this.typesubclass = jobj.optInt("typesubclass");
		this.title = Utils.getJSONString(jobj, "title");
		this.description = Utils.getJSONString(jobj, "description");
		this.baidulat = jobj.optDouble("baidulat");
		this.baidulng = jobj.optDouble("baidulng");
	}
	
	public static List<AroundSupport> parseArray(JSONArray jsa)
	throws JSONException {
		List<AroundSupport> list = new ArrayList<AroundSupport>();
		// A null array gives an empty list; an element that is not an object makes getJSONObject
		// throw JSONException.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			AroundSupport item = new AroundSupport(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}

	private static final long serialVersionUID = -8771504492913692986L;

}
