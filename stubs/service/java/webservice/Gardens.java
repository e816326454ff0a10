/* Part of the web service stand-in (see WebServiceStub): the methods for gardens and open houses. */
package webservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Gardens {
	/** The enrolments taken so far: houseId, name, last_name, sex, phone. */
	private static final List<JSONObject> enrolments = new ArrayList<JSONObject>();

	static void register(final WebServiceStub s) {
		s.on("get_garden_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// district is a district or subdistrict key of ThemeSetting2 ("0000": any)
				List<JSONObject> gardens = new ArrayList<JSONObject>();
				for (JSONObject g : WebServiceStub.filter(s.data("gardens"), p, "district=district_key|subdistrict_key")) {
					gardens.add(Houses.withCounts(s, g));
				}
				return WebServiceStub.counted(gardens, p);
			}
		});
		s.on("get_openhouse_detail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONObject house = s.byId("openhouses", "house_id", p.get("house_id"));
				if (house == null) return new JSONObject();
				return withEnrolments(house).put("openhouse_enrollment_count", allEnrolments(s));
			}
		});
		s.on("openhouse_submit_enrollment", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return new JSONArray().put(new JSONObject().put("result", enrol(s, p)));
			}
		});
	}

	/** 0 taken; -1 refused: no such open house, a name or the phone empty, sex neither 1 nor 2. */
	static synchronized int enrol(WebServiceStub s, Map<String, String> p) throws Exception {
		if (s.byId("openhouses", "house_id", p.get("houseId")) == null) return -1;
		if (empty(p.get("name")) || empty(p.get("last_name")) || empty(p.get("phone"))) return -1;
		int sex = WebServiceStub.intOf(p.get("sex"), 0);
		if (sex != 1 && sex != 2) return -1;
		enrolments.add(new JSONObject().put("houseId", Integer.parseInt(p.get("houseId").trim()))
				.put("name", p.get("name").trim()).put("last_name", p.get("last_name").trim())
				.put("sex", sex).put("phone", p.get("phone").trim()));
		return 0;
	}

	static boolean empty(String v) {
		return v == null || v.trim().length() == 0;
	}

	/** The open houses, each counting the enrolments taken here on top of its earlier ones. */
	static JSONArray openhouses(WebServiceStub s) throws Exception {
		JSONArray all = s.data("openhouses"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) out.put(withEnrolments(all.getJSONObject(i)));
		return out;
	}

	static synchronized JSONObject withEnrolments(JSONObject house) throws Exception {
		int taken = 0;
		for (JSONObject e : enrolments) {
			if (e.getInt("houseId") == house.getInt("house_id")) taken++;
		}
		return Houses.copy(house).put("enrollment_count", house.optInt("enrollment_count") + taken);
	}

	/** All open houses' enrolments together. */
	static int allEnrolments(WebServiceStub s) throws Exception {
		JSONArray all = openhouses(s);
		int n = 0;
		for (int i = 0; i < all.length(); i++) n += all.getJSONObject(i).getInt("enrollment_count");
		return n;
	}
}
