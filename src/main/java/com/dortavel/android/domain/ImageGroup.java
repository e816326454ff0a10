/*
 * Represents one titled section of a listing's photo gallery, with its cover thumbnail, picture
 * count and ImageItem entries. parseArray reads groups that already exist in JSON. parseArrayHouse
 * builds groups from a flat picture array by cutting it wherever "title" changes, then calls
 * parseImgItems on each slice to fill items. Relative image paths are prefixed with a fixed image
 * host so the stored URLs are absolute.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGroup implements Serializable {
	private static final long serialVersionUID = -2689343455028746027L;

	/**
	 * 图片类型
	 */
	public int imgtype;

	/**
	 * 类型描述，如样板间，房屋设施等
	 */
	public String typename;
	/**
	 * 缩略图
	 */
	public String thumbnail;
	/**
	 * 图片数
	 */
	public int count;

	/**
	 * Stays null until parseImgItems runs; groups built by parseArray never get items.
	 */
	public List<ImageItem> items;

	public ImageGroup(JSONObject jobj) throws JSONException {
		imgtype = jobj.optInt("imgtype");
		typename = jobj.optString("typename");
		thumbnail = jobj.optString("thumbnail");
		count = jobj.optInt("count");
	}

	public static List<ImageGroup> parseArray(JSONArray jsa)
			throws JSONException {
		List<ImageGroup> list = new ArrayList<ImageGroup>();
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			ImageGroup ig = new ImageGroup(jsa.getJSONObject(i));
			list.add(ig);
		}
		return list;
	}

	/**
	 * 将jsa中[from, to)区间的图片解析为本组的图片项，
	 * 相对路径的图片地址补全为完整URL
	 */
	public void parseImgItems(JSONArray jsa, int from, int to)
			throws JSONException {
		List<ImageItem> list = new ArrayList<ImageItem>();
		// Indexes run from from to to-1, so the caller must pass bounds inside jsa; each item
		// carries this group's imgtype and typename.
		for (int i = from; i < to; i++) {
			JSONObject hObj = jsa.getJSONObject(i);
			JSONObject pObj = new JSONObject();
			pObj.put("imgtype", imgtype);
			pObj.put("typename", typename);
			String image = hObj.optString("image");
			if (image != null && image.startsWith("http://") == false) {
				image = "http://images.example/uploadfiles/openhouse/"
						+ image;
			}
			pObj.put("imgmaster", image);
			if (hObj.optString("thumbnail") == null)
				pObj.put("thumbnail", image);
			else {
				if (image != null && image.startsWith("http://") == false) {
					image = "http://images.example/uploadfiles/openhouse/"
							+ image;
				}
				// The thumbnail ends up as the same full URL as imgmaster.
				pObj.put("thumbnail", image);
			}

			ImageItem item = new ImageItem(pObj);
			list.add(item);
		}
		// Replaces any items set by an earlier call.
		this.items = list;
	}

	public static List<ImageGroup> parseArrayHouse(JSONArray jsa)
			throws JSONException {
		List<ImageGroup> list = new ArrayList<ImageGroup>();
		String typeLast = null;
		int indexFirst = 0;
		JSONObject jObjLast = null;
		// Worked example: titles [A, A, B] give group A (imgtype 1, count 2, items 0–1) and group
		// B (imgtype 2, count 1, item 2). A title that returns later, as in [A, B, A], starts a
		// new group each time.
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			JSONObject jobj = jsa.getJSONObject(i);
			String typeNew = jobj.optString("title");
			// On the first element typeLast is null, so equals is false and a group always starts;
			// optString never returns null.
			if (typeNew.equals(typeLast) == false) {// 不相同
				typeLast = typeNew;
				if (jObjLast != null) {// 添加上一组
					// The previous group ends just before i, so its count is i - indexFirst; count
					// is put before the constructor reads it.
					jObjLast.put("count", i - indexFirst);
					ImageGroup ig = new ImageGroup(jObjLast);
					ig.parseImgItems(jsa, indexFirst, i);
					list.add(ig);
				}

				indexFirst = i;// 记录起始索引
				jObjLast = new JSONObject();
				// The previous group has already been added, so size()+1 is this group's 1-based
				// position.
				jObjLast.put("imgtype", list.size() + 1);
				jObjLast.put("typename", typeNew);
				String thumbnail = jobj.optString("thumbnail");
				// Uses the entry's own thumbnail, falling back to its full image when the
				// thumbnail is empty.
				if (thumbnail == null || thumbnail.length() == 0) {
					thumbnail = jobj.optString("image");
				}
				if (thumbnail != null && thumbnail.startsWith("http://") == false){
					thumbnail = "http://images.example/uploadfiles/openhouse/"
							+ thumbnail;
				}
				jObjLast.put("thumbnail", thumbnail);
			}
		}
		// The loop closes a group only when a new title appears, so the last one is added here; an
		// empty or null array leaves jObjLast null and returns an empty list.
		if (jObjLast != null) {// 添加最后一组
			jObjLast.put("count", jsa.length() - indexFirst);
			ImageGroup ig = new ImageGroup(jObjLast);
			ig.parseImgItems(jsa, indexFirst, jsa.length());
			list.add(ig);
		}
		return list;
	}


	@Override
	public String toString() {
		return typename;
	}
}
