/* Part of the web service stand-in (see WebServiceStub): the methods for second-hand and rent houses, brokers,
 * and the garden and open-house records they lead to (gardens.json, openhouses.json). */
package webservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Houses {
	static final String[] FAMILIES = { "secondhand", "rent" };

	/**
	 * The list filters: search_key is a district, subdistrict, metro line or station, or school key;
	 * type and access_time are keys of the theme settings' lists (the records' type is the kind's
	 * name, their access_time the text shown).
	 */
	static final String[] ALIASES = {
			"search_key=district_key|subdistrict_key|metro_line|metro_station|school_key|middle_school_key",
			"type=type_key", "access_time=access_key" };

	static void register(final WebServiceStub s) {
		for (final String family : FAMILIES) {
			for (final String kind : Core.KINDS) {
				final String file = family + "_" + kind;
				s.on(family + "_get_" + kind + "_list", new WebServiceStub.Method() {
					public Object answer(Map<String, String> p) throws Exception {
						return WebServiceStub.counted(list(s, file, p), p);
					}
				});
				s.on(family + "_get_" + kind + "_detail", new WebServiceStub.Method() {
					public Object answer(Map<String, String> p) throws Exception {
						JSONObject house = s.byId(file, "house_id", p.get("house_id"));
						// the house kind's detail answers a listing of any kind of its family (the
						// favourites and history reopen every listing as a house)
						List<JSONObject> any = all(s, family, "house_id", p.get("house_id"));
						if (house == null && "house".equals(kind) && !any.isEmpty()) house = any.get(0);
						if (house == null) return new JSONObject();
						JSONObject agent = s.byId("agents", "user_id", house.optString("user_id"));
						return copy(house).put("user_info", agent != null ? agent : new JSONObject());
					}
				});
			}
		}
		s.on("get_garden_sale_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return WebServiceStub.counted(all(s, "secondhand", "garden_id", p.get("garden_id")), p);
			}
		});
		s.on("get_garden_rent_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return WebServiceStub.counted(all(s, "rent", "garden_id", p.get("garden_id")), p);
			}
		});
		s.on("get_garden_detail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONObject garden = s.byId("gardens", "garden_id", p.get("garden_id"));
				return garden == null ? new JSONObject() : withCounts(s, garden);
			}
		});
		s.on("get_garden_expert_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// the brokers with listings in the garden
				List<JSONObject> houses = all(s, "secondhand", "garden_id", p.get("garden_id"));
				houses.addAll(all(s, "rent", "garden_id", p.get("garden_id")));
				JSONArray agents = s.data("agents"), out = new JSONArray();
				for (int i = 0; i < agents.length(); i++) {
					for (JSONObject h : houses) {
						if (h.optInt("user_id") == agents.getJSONObject(i).getInt("user_id")) {
							out.put(agents.getJSONObject(i));
							break;
						}
					}
				}
				return new JSONObject().put("list", out);
			}
		});
		s.on("get_agent_user_detail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONObject agent = s.byId("agents", "user_id", p.get("user_id"));
				if (agent == null) return new JSONObject();
				return copy(agent).put("sale_list", new JSONArray(all(s, "secondhand", "user_id", p.get("user_id"))))
						.put("rent_list", new JSONArray(all(s, "rent", "user_id", p.get("user_id"))));
			}
		});
		s.on("get_openhouse_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return new JSONObject().put("list", Gardens.openhouses(s));
			}
		});
	}

	/** The houses of one file matching the request's filters, in the asked order. */
	static List<JSONObject> list(WebServiceStub s, String file, Map<String, String> p) throws Exception {
		Map<String, String> q = new HashMap<String, String>(p);
		for (Map.Entry<String, String> e : p.entrySet()) {
			if ("z".equals(e.getValue())) q.remove(e.getKey()); // the callers' "any"
		}
		List<JSONObject> out = WebServiceStub.filter(s.data(file), q, ALIASES);
		// similaras = a house's id: the others of its kind in its district
		JSONObject like = WebServiceStub.unset(p.get("similaras")) ? null : s.byId(file, "house_id", p.get("similaras"));
		if (like != null) {
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject h : out) {
				if (h != like && h.optString("district_key").equals(like.optString("district_key"))) near.add(h);
			}
			out = near;
		}
		order(out, WebServiceStub.intOf(p.get("orderby"), 0));
		return out;
	}

	/** orderby_info: 1 price up, 2 price down, 3 area up, 4 area down, 5 newest; else as stored. */
	static void order(List<JSONObject> list, int orderby) {
		if (orderby < 1 || orderby > 5) return;
		final String field = orderby <= 2 ? "price" : orderby <= 4 ? "area" : "pub_date";
		final int sign = orderby == 1 || orderby == 3 ? 1 : -1;
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				Object x = a.opt(field), y = b.opt(field);
				if (x instanceof Number && y instanceof Number) {
					return sign * Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
				}
				return sign * String.valueOf(x).compareTo(String.valueOf(y));
			}
		});
	}

	/** The houses of every kind of a family (secondhand, rent) whose FIELD is VALUE. */
	static List<JSONObject> all(WebServiceStub s, String family, String field, String value) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String kind : Core.KINDS) {
			JSONArray a = s.data(family + "_" + kind);
			for (int i = 0; i < a.length(); i++) {
				if (WebServiceStub.same(a.getJSONObject(i).opt(field), value)) out.add(a.getJSONObject(i));
			}
		}
		return out;
	}

	/** A garden record with its sale_count and rent_count counted from the houses. */
	static JSONObject withCounts(WebServiceStub s, JSONObject garden) throws Exception {
		String id = garden.optString("garden_id");
		return copy(garden).put("sale_count", all(s, "secondhand", "garden_id", id).size())
				.put("rent_count", all(s, "rent", "garden_id", id).size());
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}
}
