/*
 * Holds a project's sales statistics read from a JSON object and fills missing counts and sizes
 * with estimates. parseArray converts an array in order, and toString returns the project name.
 */
package com.dortavel.android.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectStat implements Serializable {

	private static final long serialVersionUID = -6724032965268780763L;
	
	public int id;
	public String projectname;
	public double cjsize;
	public double cjprice;
	public double pjprice;
	public int cjcount;
	public int soldcount;
	public double soldsize;
	
	public ProjectStat(JSONObject root) {
		id = root.optInt("id");
		projectname = root.optString("projectname");
		// The size comes from "cjsize", or from "cjszie" when that key is absent.
		if (root.has("cjsize"))
			cjsize = root.optDouble("cjsize");
		else
			cjsize = root.optDouble("cjszie");
		cjprice = root.optDouble("cjprice");
		pjprice = root.optDouble("pjprice");	
		cjcount = root.optInt("cjcount");
		soldcount = root.optInt("soldcount");
		// The estimate truncates toward zero, so a cjcount of 7 gives 5.
		if (soldcount <= 0) // if no soldcount, assume 75%
			soldcount = (int) (cjcount * 0.75);
		soldsize = root.optDouble("soldsize");
		// A missing sold size (NaN casts to 0) or one below 1 is replaced by 75% of cjsize,
		// truncated, e.g. 1000.9 gives 750.0.
		if ((int)soldsize == 0)
			soldsize = (int) (cjsize * 0.75);
	}
	
	public static List<ProjectStat> parseArray(JSONArray jsa) throws JSONException {
		List<ProjectStat> list = new ArrayList<ProjectStat>();
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			ProjectStat item = new ProjectStat(jsa.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
	
	@Override
	public String toString() {
		return projectname;
	}
	
}
