/* Part of the web service stand-in (see WebServiceStub): the theme settings, the home screen's
 * counters, the geocoder and the home ad. */
package webservice;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Core {
	static final String[] KINDS = { "house", "villa", "office", "shop", "factory" };

	static void register(final WebServiceStub s) {
		s.on("themeSetting", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return s.data("themesetting");
			}
		});
		s.on("get_dortavel2_themesetting", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				return s.data("themesetting2").getJSONObject(0);
			}
		});
		s.on("update_homepage_info", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				int sell = 0, rent = 0;
				for (String kind : KINDS) {
					sell += s.data("secondhand_" + kind).length();
					rent += s.data("rent_" + kind).length();
				}
				return new JSONObject().put("sellAmount", sell).put("rentAmount", rent);
			}
		});
		s.on("update_newhouse_info", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// on sale: 热销 (1) and 在售 (2)
				JSONArray projects = s.data("projects");
				int onSale = 0;
				for (int i = 0; i < projects.length(); i++) {
					int status = projects.getJSONObject(i).optInt("xmzt");
					if (status == 1 || status == 2) onSale++;
				}
				return new JSONObject().put("newhouse_on_sale", onSale);
			}
		});
		s.on("get_geocoder_address", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				String[] latlng = p.get("latlng").split(",");
				double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
				JSONArray places = s.data("places");
				JSONObject nearest = null;
				double best = Double.MAX_VALUE;
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					double dlat = place.getDouble("lat") - lat, dlng = place.getDouble("lng") - lng;
					if (dlat * dlat + dlng * dlng < best) {
						best = dlat * dlat + dlng * dlng;
						nearest = place;
					}
				}
				if (nearest == null) return new JSONObject().put("status", "ZERO_RESULTS");
				return new JSONObject().put("status", "OK").put("result", nearest.getString("name"));
			}
		});
		s.on("get_advertisement", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// col_0 the picture's file name, col_1 the project's name, col_2 its id
				JSONArray ads = s.data("ads"), out = new JSONArray();
				for (int i = 0; i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					JSONObject project = s.byId("projects", "id", ad.getString("project_id"));
					if (project == null) continue;
					out.put(new JSONObject().put("col_0", ad.getString("picture"))
							.put("col_1", project.optString("tgmc")).put("col_2", String.valueOf(project.getInt("id"))));
				}
				return out;
			}
		});
	}
}
