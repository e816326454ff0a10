/*
 * Extends the garden summary with the full detail record from the same JSON object. The base
 * constructor reads the shared fields first. This one then fills descriptive, numeric and
 * nearby-facility fields and builds two picture collections from the piclist array. Every scalar
 * field here is read with an opt method, so a sparse object still constructs. The only steps that
 * can throw JSONException are the base constructor and the two picture parsers.
 */
package com.dortavel.android.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GardenDetails extends GardenItem {

	public String on_sale_date; // 开盘时间
	public String district;
	public String near_school;
	public String near_middleschool;
	public String near_nursery;
	public String near_entertainments;
	public String near_park;
	public String feature;
	public String occupy_date;
	public int total_source;
	public String prop_management;
	public String glf; // 管理费
	public String estate_type;
	public int full_area;
	public double floor_area_ratio;
	public String dev_company;
	public String first_date;
	public int building_area;
	public int greening_rate;
	public int park_count;
	public String near_shopping;
	public String near_bank;
	public String near_metro;
	public String near_bus;
	public String near_hospital;
	public int building_count;
	public String building_floor_range;
	public String building_area_range;
	public String building_unit_desc;
	public String building_use_rate;
	public String building_trade_hot;
	public String building_unit_list;
	public String garden_desc;

	/**
	 * 图片列表
	 */
	public List<PictureItem> piclist;
	/**
	 * Starts as an empty list, but the constructor replaces it with the result of parseArrayHouse.
	 */
	public List<ImageGroup> imgGroup = new ArrayList<ImageGroup>();

	public GardenDetails(JSONObject root) throws JSONException {
		// Must run first, as Java requires; GardenItem reads its own fields from the same root.
		super(root);

		// optString turns absent keys into "", so a missing key never leaves these text fields
		// unset.
		on_sale_date = root.optString("on_sale_date");
		district = root.optString("district");
		near_school = root.optString("near_school");
		near_middleschool = root.optString("near_middleschool");
		near_nursery = root.optString("near_nursery");
		near_entertainments = root.optString("near_entertainments");
		near_park = root.optString("near_park");
		feature = root.optString("feature");
		occupy_date = root.optString("occupy_date");

		// optInt accepts numbers or numeric strings and drops any fraction, so "35" and 35.6 both
		// give 35. Anything else, including an absent key, gives 0.
		total_source = root.optInt("total_source");
		prop_management = root.optString("prop_management");
		glf = root.optString("glf");
		estate_type = root.optString("estate_type");
		full_area = root.optInt("full_area");
		// floor_area_ratio uses optDouble, so a missing ratio is NaN rather than 0.
		floor_area_ratio = root.optDouble("floor_area_ratio");
		dev_company = root.optString("dev_company");
		first_date = root.optString("first_date");
		building_area = root.optInt("building_area");
		greening_rate = root.optInt("greening_rate");
		park_count = root.optInt("park_count");

		near_shopping = root.optString("near_shopping");
		near_bank = root.optString("near_bank");
		near_metro = root.optString("near_metro");
		near_bus = root.optString("near_bus");
		near_hospital = root.optString("near_hospital");

		building_count = root.optInt("building_count");
		building_floor_range = root.optString("building_floor_range");
		building_area_range = root.optString("building_area_range");
		building_unit_desc = root.optString("building_unit_desc");
		building_use_rate = root.optString("building_use_rate");
		building_trade_hot = root.optString("building_trade_hot");
		building_unit_list = root.optString("building_unit_list");
		garden_desc = root.optString("garden_desc");

		// The same piclist array feeds two structures: a flat PictureItem list and the ImageGroup
		// groups built by parseArrayHouse.
		piclist = PictureItem.parseArray(root.optJSONArray("piclist"));
		imgGroup = ImageGroup.parseArrayHouse(root.optJSONArray("piclist"));

	}

	private static final long serialVersionUID = -6685668033741338135L;

}
