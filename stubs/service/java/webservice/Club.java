/* Part of the web service stand-in (see WebServiceStub): the methods for club events and enrolments. */
package webservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Club {
	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)[+-]?\\d*\\)/");

	/** The enrolments taken so far: activeId, name, phoneNo. */
	private static final List<JSONObject> enrolments = new ArrayList<JSONObject>();

	static void register(final WebServiceStub s) {
		s.on("getCrmCount", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return new JSONArray().put(new JSONObject().put("result", s.data("club_members").length()));
			}
		});
		s.on("getSzhomegoActiveList", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// newest first; recordIndex counts from 0
				JSONArray all = s.data("club_events");
				List<JSONObject> events = new ArrayList<JSONObject>();
				for (int i = 0; i < all.length(); i++) events.add(all.getJSONObject(i));
				Collections.sort(events, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.valueOf(time(b)).compareTo(time(a));
					}
				});
				int from = Math.max(WebServiceStub.intOf(p.get("recordIndex"), 0), 0);
				int size = WebServiceStub.intOf(p.get("pageSize"), WebServiceStub.DEFAULT_PAGE_SIZE);
				JSONArray out = new JSONArray();
				for (int i = from; i < events.size() && i < from + size; i++) out.put(events.get(i));
				return out;
			}
		});
		s.on("insert_szhomego_phonerollin", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return new JSONArray().put(new JSONObject().put("result", enrol(s, p)));
			}
		});
	}

	/** 0 taken, -1 bad phone (empty too), -2 bad event id, -3 no such event, -4 phone already enrolled. */
	static synchronized int enrol(WebServiceStub s, Map<String, String> p) throws Exception {
		int id = WebServiceStub.intOf(p.get("activeId"), 0);
		if (id <= 0) return -2;
		if (s.byId("club_events", "Id", String.valueOf(id)) == null) return -3;
		String phone = p.get("phoneNo") == null ? "" : p.get("phoneNo").trim();
		if (!phone.matches("1\\d{10}")) return -1;
		for (JSONObject e : enrolments) {
			if (e.getInt("activeId") == id && e.getString("phoneNo").equals(phone)) return -4;
		}
		enrolments.add(new JSONObject().put("activeId", id).put("name", p.get("name")).put("phoneNo", phone));
		return 0;
	}

	static long time(JSONObject event) {
		Matcher m = DATE.matcher(event.optString("ActiveDate"));
		return m.matches() ? Long.parseLong(m.group(1)) : 0;
	}
}
