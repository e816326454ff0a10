/*
 * Holds a picture's type, image and title read from a JSON object, with optString turning missing
 * keys into empty strings; parseArray maps a JSON array to a list in order, and gives an empty
 * list for null.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureItem implements Serializable {
	
	private static final long serialVersionUID = 8312719038336763865L;

	public String type;
	
	public String image;
	
	public String title;
	
	public PictureItem(JSONObject root) {
		type = root.optString("type");
		image = root.optString("image");
		title = root.optString("title");
	}
	
	public static List<PictureItem> parseArray(JSONArray jsa) throws JSONException {
		List<PictureItem> list = new ArrayList<PictureItem>();
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			PictureItem item = new PictureItem(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}

}
