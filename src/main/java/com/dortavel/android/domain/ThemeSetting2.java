/*
 * Holds the option lists for a property search screen, all parsed from one JSON object in the
 * constructor. Each field is filled from its own key, and the three nested classes parse the lists
 * that have a second level: schools, districts and metro lines. The getters turn a picker's index
 * array into either a display name or a request key. When an index falls outside a list, they fall
 * back to the parent entry or to a default: "不限" for names and "0000" for keys.
 */
package com.dortavel.android.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房源搜索setting
 * 
 * 
 */
public class ThemeSetting2 {

	/**
	 * The order of this array defines the indices that indexOfStrType returns.
	 */
	public static final String[] STR_TYPES = { "住宅", "别墅", "写字楼", "商铺",
			"厂房" };
	/**
	 * A shared static slot for one parsed instance; it is a plain public field with no
	 * synchronization.
	 */
	public static ThemeSetting2 sSetting;

	/**
	 * Scans STR_TYPES with equals and returns the first match. An unknown or null type also
	 * returns 0, so a miss looks the same as the first entry, "住宅".
	 */
	public static int indexOfStrType(String type) {
		for (int i = 0; i < STR_TYPES.length; i++) {
			if (STR_TYPES[i].equals(type)) {
				return i;
			}
		}
		return 0;
	}

	public List<KeyNameItem> garden_price, garden_type;

	public List<KeyNameItem> orderby;
	public List<MetroInfo> metro_info;
	public List<SchoolInfo> school_info;
	public List<DistrictInfo> districts_info;

	public List<KeyNameItem> house_sale_price;
	public List<KeyNameItem> house_rent_price;
	public List<KeyNameItem> house_area;
	public List<KeyNameItem> house_type;

	public List<KeyNameItem> access_time;

	// 别墅
	public List<KeyNameItem> villa_type;
	public List<KeyNameItem> villa_area;
	public List<KeyNameItem> villa_rent_price, villa_sale_price;

	// 写字楼
	public List<KeyNameItem> office_area, office_type;

	public List<KeyNameItem> office_sale_price, office_rent_price;

	// 商铺

	public List<KeyNameItem> shop_type, shop_area;
	public List<KeyNameItem> shop_sale_price, shop_rent_price;

	// 厂房
	public List<KeyNameItem> factory_type, factory_area, factory_rent_price,
			factory_sale_price;

	/**
	 * Every key is read with getJSONArray, which throws JSONException if the key is missing or is
	 * not an array. A single absent key therefore aborts the whole construction and no partial
	 * object is returned.
	 */
	public ThemeSetting2(JSONObject root) throws JSONException {

		office_type = KeyNameItem.parseArray(root.getJSONArray("office_type"));
		office_area = KeyNameItem.parseArray(root.getJSONArray("office_area"));
		factory_sale_price = KeyNameItem.parseArray(root
				.getJSONArray("factory_sale_price"));
		villa_type = KeyNameItem.parseArray(root.getJSONArray("villa_type"));

		shop_area = KeyNameItem.parseArray(root.getJSONArray("shop_area"));
		villa_rent_price = KeyNameItem.parseArray(root
				.getJSONArray("villa_rent_price"));
		shop_rent_price = KeyNameItem.parseArray(root
				.getJSONArray("shop_rent_price"));
		house_sale_price = KeyNameItem.parseArray(root
				.getJSONArray("house_sale_price"));
		house_rent_price = KeyNameItem.parseArray(root
				.getJSONArray("house_rent_price"));
		villa_sale_price = KeyNameItem.parseArray(root
				.getJSONArray("villa_sale_price"));
		factory_type = KeyNameItem
				.parseArray(root.getJSONArray("factory_type"));

		villa_area = KeyNameItem.parseArray(root.getJSONArray("villa_area"));
		// The JSON key "accesstime_info" differs from the field name, so renaming one does not
		// rename the other.
		access_time = KeyNameItem.parseArray(root
				.getJSONArray("accesstime_info"));

		office_sale_price = KeyNameItem.parseArray(root
				.getJSONArray("office_sale_price"));
		office_rent_price = KeyNameItem.parseArray(root
				.getJSONArray("office_rent_price"));
		garden_type = KeyNameItem
				.parseArray(root.getJSONArray("garden_type"));
		house_area = KeyNameItem.parseArray(root.getJSONArray("house_area"));

		house_type = KeyNameItem.parseArray(root.getJSONArray("house_type"));

		shop_type = KeyNameItem.parseArray(root.getJSONArray("shop_type"));
		shop_sale_price = KeyNameItem.parseArray(root
				.getJSONArray("shop_sale_price"));
		garden_price = KeyNameItem.parseArray(root
				.getJSONArray("garden_price"));

		factory_rent_price = KeyNameItem.parseArray(root
				.getJSONArray("factory_rent_price"));

		factory_area = KeyNameItem
				.parseArray(root.getJSONArray("factory_area"));
		// Read from "orderby_info", not "orderby".
		orderby = KeyNameItem.parseArray(root.getJSONArray("orderby_info"));

		// These nested parsers also require name, key and their own sub-arrays in every element.
		school_info = SchoolInfo.parseArray(root.getJSONArray("school_info"));
		districts_info = DistrictInfo.parseArray(root
				.getJSONArray("districts_info"));
		metro_info = MetroInfo.parseArray(root.getJSONArray("metro_info"));

	}

	/**
	 * index[0] selects a district and index[1] a subdistrict. Example: with 3 districts, where
	 * district 1 has 2 subdistricts, {1,5} returns district 1's own key, {1,0} returns its first
	 * subdistrict's key, and {4,0} returns "0000". A negative index passes the size checks and
	 * makes get throw.
	 */
	public String getDistrictKey(int[] index) {
		String district;
		if (districts_info == null || districts_info.size() <= index[0]) {
			district = "0000";
		} else {
			DistrictInfo di = districts_info.get(index[0]);
			if (di.subdistricts == null || di.subdistricts.size() <= index[1]) {
				district = di.key;
			} else {
				district = di.subdistricts.get(index[1]).key;
			}
		}
		return district;
	}

	/**
	 * Uses the same selection and fallback as getDistrictKey, but returns names and uses "不限" when
	 * index[0] is out of range.
	 */
	public String getDistrictName(int[] index) {
		String district;
		if (districts_info == null || districts_info.size() <= index[0]) {
			district = "不限";
		} else {
			DistrictInfo di = districts_info.get(index[0]);
			if (di.subdistricts == null || di.subdistricts.size() <= index[1]) {
				district = di.name;
			} else {
				district = di.subdistricts.get(index[1]).name;
			}
		}
		return district;
	}

	/**
	 * index is SchoolPicker's {school_info position, 0 小学 / 1 中学, school position}. index[0] of 0
	 * always gives "不限". A positive index[1] reads middle_schools at index[2], and 0 reads
	 * schools. index[2] is not range-checked, so an out-of-range value throws
	 * IndexOutOfBoundsException.
	 */
	public String getSchoolName(int[] index) {
		String str;
		if (school_info == null || school_info.size() <= index[0]
				|| index[0] == 0) {
			str = "不限";
		} else {
			SchoolInfo si = school_info.get(index[0]);
			if (index[1] > 0) {
				str = si.middle_schools.get(index[2]).name;
			} else {
				str = si.schools.get(index[2]).name;
			}
		}
		return str;
	}

	/**
	 * Same selection rule as getSchoolName, with "0000" in place of "不限".
	 */
	public String getSchoolKey(int[] index) {
		String str;
		if (school_info == null || school_info.size() <= index[0]
				|| index[0] == 0) {
			str = "0000";
		} else {
			SchoolInfo si = school_info.get(index[0]);
			if (index[1] > 0) {
				str = si.middle_schools.get(index[2]).key;
			} else {
				str = si.schools.get(index[2]).key;
			}
		}
		return str;
	}

	/**
	 * index[0] selects a metro line and index[1] a station. If the station index is past the end,
	 * the line's own name is returned. If the line index is past the end, "不限" is returned.
	 */
	public String getMetroName(int[] index) {
		String str;
		if (metro_info == null || metro_info.size() <= index[0]) {
			str = "不限";
		} else {
			MetroInfo mi = metro_info.get(index[0]);
			if (mi.stations == null || mi.stations.size() <= index[1]) {
				str = mi.name;
			} else {
				str = mi.stations.get(index[1]).name;
			}
		}
		return str;
	}

	/**
	 * Same rule as getMetroName, returning keys, with "0000" for an out-of-range line.
	 */
	public String getMetroKey(int[] index) {
		String str;
		if (metro_info == null || metro_info.size() <= index[0]) {
			str = "0000";
		} else {
			MetroInfo mi = metro_info.get(index[0]);
			if (mi.stations == null || mi.stations.size() <= index[1]) {
				str = mi.key;
			} else {
				str = mi.stations.get(index[1]).key;
			}
		}
		return str;
	}

	/**
	 * One school_info entry: a named area holding separate lists of primary and middle schools.
	 */
	public static class SchoolInfo {
		public String name, key;
		public List<KeyNameItem> middle_schools, schools;

		public SchoolInfo(JSONObject root) throws JSONException {
			name = root.getString("name");
			key = root.getString("key");

			middle_schools = KeyNameItem.parseArray(root
					.getJSONArray("middle_schools"));
			schools = KeyNameItem.parseArray(root.getJSONArray("schools"));
		}

		public static List<SchoolInfo> parseArray(JSONArray jsa)
				throws JSONException {
			List<SchoolInfo> list = new ArrayList<SchoolInfo>();
			// A null array yields an empty list rather than an exception. Any element that is not
			// an object makes getJSONObject throw. DistrictInfo and MetroInfo parse their arrays
			// the same way.
			for (int i = 0; jsa != null && i < jsa.length(); i++) {
				list.add(new SchoolInfo(jsa.getJSONObject(i)));
			}
			return list;
		}
	}

	public static class DistrictInfo {
		public String name, key;
		public List<KeyNameItem> subdistricts;

		public DistrictInfo(JSONObject root) throws JSONException {
			name = root.getString("name");
			key = root.getString("key");
			subdistricts = KeyNameItem.parseArray(root
					.getJSONArray("subdistricts"));
		}

		public static List<DistrictInfo> parseArray(JSONArray jsa)
				throws JSONException {
			List<DistrictInfo> list = new ArrayList<DistrictInfo>();
			for (int i = 0; jsa != null && i < jsa.length(); i++) {
				list.add(new DistrictInfo(jsa.getJSONObject(i)));
			}
			return list;
		}
	}

	public static class MetroInfo {
		public String name, key;
		public List<KeyNameItem> stations;

		public MetroInfo(JSONObject root) throws JSONException {
			name = root.getString("name");
			key = root.getString("key");

			// The JSON key is the singular "station", while the field is stations.
			stations = KeyNameItem.parseArray(root.getJSONArray("station"));
		}

		public static List<MetroInfo> parseArray(JSONArray jsa)
				throws JSONException {
			List<MetroInfo> list = new ArrayList<MetroInfo>();
			for (int i = 0; jsa != null && i < jsa.length(); i++) {
				list.add(new MetroInfo(jsa.getJSONObject(i)));
			}
			return list;
		}
	}
}
