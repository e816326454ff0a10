/* Part of the web service stand-in (see WebServiceStub): the methods for new-house projects.
 * Data: projects (the projects, with their house styles "zlhx"), project_news (each project's news),
 * project_hotspots (the hot news), project_images (each project's picture groups), project_around
 * (the places around, by district). */
package webservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewHouses {
	/** Fields only the detail answers; the lists leave them out. */
	static final Set<String> DETAIL_ONLY = new HashSet<String>(Arrays.asList("xmsm", "kfs", "wyglgs", "dls",
			"glf", "xmts", "zdmj", "jzmj", "rjl", "lhl", "tcw", "cwb", "rhsj", "zlhx"));

	/** The theme settings' price_levels keys 1..5 (2万以下 .. 6万以上) as ranges of the price in 元/m². */
	static final String[] PRICE_LEVELS = { "0", "0-19999", "20000-29999", "30000-39999", "40000-59999", "60000-" };

	/** The request's filters as record fields: city, district, type; a price level as its range. */
	static final String[] ALIASES = { "city=cityid", "district=districtid", "xmlx=projecttype" };

	static void register(final WebServiceStub s) {
		// The home screen's two lists: typeid 0 the projects on sale (热销, 在售), newest opening
		// first; typeid 1 those coming (即将推出).
		s.on("projectListHomeNewest", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				boolean coming = "1".equals(p.get("typeid"));
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject r : WebServiceStub.filter(s.data("projects"), only(p, "city"), ALIASES)) {
					int status = r.optInt("xmzt");
					if (coming ? status == 3 : status == 1 || status == 2) list.add(r);
				}
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return b.optString("fsrq").compareTo(a.optString("fsrq"));
					}
				});
				return new JSONArray().put(counted(list, list.size(), p));
			}
		});
		// city, district, xmzt, price (level key), xmlx, dtyx (metro line), keyword; orderby 1 price
		// up, 2 price down; paged by recordindex and pagesize.
		s.on("projectList", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				Map<String, String> q = new LinkedHashMap<String, String>(p);
				int level = WebServiceStub.intOf(p.get("price"), 0);
				q.put("price", level > 0 && level < PRICE_LEVELS.length ? PRICE_LEVELS[level] : "0");
				List<JSONObject> list = WebServiceStub.filter(s.data("projects"), q, ALIASES);
				final int order = WebServiceStub.intOf(p.get("orderby"), 0);
				if (order == 1 || order == 2) {
					Collections.sort(list, new Comparator<JSONObject>() {
						public int compare(JSONObject a, JSONObject b) {
							int d = a.optInt("price") - b.optInt("price");
							return order == 1 ? d : -d;
						}
					});
				}
				return new JSONArray().put(counted(list, WebServiceStub.intOf(p.get("pagesize"), 10), p));
			}
		});
		// The other projects of the project's district, nearest first (paged by pagesize; topN is
		// not used).
		s.on("sameAreaProject", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				final JSONObject project = s.byId("projects", "id", p.get("projectid"));
				List<JSONObject> list = related(s, project, "districtid");
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distance(project, a), distance(project, b));
					}
				});
				return new JSONArray().put(counted(list, WebServiceStub.intOf(p.get("pagesize"), 10), p));
			}
		});
		// The other projects of the project's city in its price level, closest price first.
		s.on("samePriceProject", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				final JSONObject project = s.byId("projects", "id", p.get("projectid"));
				List<JSONObject> list = new ArrayList<JSONObject>();
				if (project != null) {
					String level = PRICE_LEVELS[priceLevel(project.optInt("price"))];
					for (JSONObject r : related(s, project, "cityid")) {
						if (WebServiceStub.matches(r.opt("price"), level)) list.add(r);
					}
				}
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int price = project.optInt("price");
						return Math.abs(a.optInt("price") - price) - Math.abs(b.optInt("price") - price);
					}
				});
				return new JSONArray().put(counted(list, WebServiceStub.intOf(p.get("pagesize"), 10), p));
			}
		});
		// The project with its news and house styles; {} for an unknown id.
		s.on("projectDetail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONObject project = s.byId("projects", "id", p.get("projectid"));
				if (project == null) return new JSONObject();
				JSONObject detail = new JSONObject(project.toString());
				JSONArray news = new JSONArray();
				for (JSONObject n : WebServiceStub.filter(s.data("project_news"), only(p, "projectid"))) {
					news.put(new JSONObject().put("newsid", n.getLong("newsid"))
							.put("newssubject", n.optString("newssubject")).put("newshtmurl", n.optString("newshtmurl")));
				}
				return detail.put("news", news);
			}
		});
		// The places of the project's district, nearest first.
		s.on("projectAround", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				final JSONObject project = s.byId("projects", "id", p.get("projectid"));
				JSONArray out = new JSONArray();
				if (project == null) return out;
				Map<String, String> district = new LinkedHashMap<String, String>();
				district.put("districtid", project.optString("districtid"));
				List<JSONObject> list = WebServiceStub.filter(s.data("project_around"), district);
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distance(project, a), distance(project, b));
					}
				});
				for (JSONObject r : list) out.put(r);
				return out;
			}
		});
		// The project's picture groups: 户型图 (imgtype 1, one picture per house style) first, then
		// those of project_images; count is the number of pictures getImageDetail answers.
		s.on("getImageSummary", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject g : imageGroups(s, p.get("projectid"))) {
					JSONArray items = g.getJSONArray("items");
					out.put(new JSONObject().put("imgtype", g.getInt("imgtype")).put("typename", g.getString("typename"))
							.put("thumbnail", items.getJSONObject(0).getString("thumbnail")).put("count", items.length()));
				}
				return out;
			}
		});
		// The pictures of the project's group "type".
		s.on("getImageDetail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				for (JSONObject g : imageGroups(s, p.get("projectid"))) {
					if (WebServiceStub.same(g.get("imgtype"), p.get("type"))) return g.getJSONArray("items");
				}
				return new JSONArray();
			}
		});
		// Hot news, newest first.
		s.on("newhouse_get_hotspot_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				List<JSONObject> list = WebServiceStub.filter(s.data("project_hotspots"), p);
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return b.optString("pub_date").compareTo(a.optString("pub_date"));
					}
				});
				return new JSONArray().put(counted(list, list.size(), p));
			}
		});
		// A project news or a hot news article by its id: [detail], or [] for an unknown id.
		s.on("newsDetail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				String id = p.get("newsid");
				JSONObject n = s.byId("project_news", "newsid", id);
				if (n != null) {
					return new JSONArray().put(new JSONObject().put("category", 1).put("subject", n.optString("newssubject"))
							.put("author", n.optString("author")).put("source", n.optString("source"))
							.put("detail", n.optString("detail")).put("htmurl", n.optString("newshtmurl"))
							.put("posttime", n.optString("posttime")));
				}
				JSONObject h = s.byId("project_hotspots", "news_id", id);
				if (h != null) {
					return new JSONArray().put(new JSONObject().put("category", 2).put("subject", h.optString("title"))
							.put("author", h.optString("author")).put("source", h.optString("source"))
							.put("detail", h.optString("body")).put("htmurl", "").put("posttime", h.optString("pub_date")));
				}
				return new JSONArray();
			}
		});
	}

	/** The property NAME alone, for a filter. */
	static Map<String, String> only(Map<String, String> p, String name) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put(name, p.get(name));
		return q;
	}

	/** {"recordcount", "list": the page} with the list rows as the lists show them. */
	static JSONObject counted(List<JSONObject> list, int pagesize, Map<String, String> p) throws JSONException {
		Map<String, String> q = new LinkedHashMap<String, String>(p);
		q.put("pagesize", String.valueOf(pagesize));
		JSONArray page = WebServiceStub.page(list, q), rows = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			JSONObject row = new JSONObject(page.getJSONObject(i).toString());
			for (String f : DETAIL_ONLY) row.remove(f);
			rows.put(row);
		}
		return new JSONObject().put("recordcount", list.size()).put("list", rows);
	}

	/** The other projects holding the project's FIELD value. */
	static List<JSONObject> related(WebServiceStub s, JSONObject project, String field) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (project == null) return list;
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put(field, project.optString(field));
		for (JSONObject r : WebServiceStub.filter(s.data("projects"), q)) {
			if (r.getInt("id") != project.getInt("id")) list.add(r);
		}
		return list;
	}

	static int priceLevel(int price) {
		for (int i = PRICE_LEVELS.length - 1; i > 0; i--) {
			if (WebServiceStub.matches(price, PRICE_LEVELS[i])) return i;
		}
		return 0;
	}

	static double distance(JSONObject a, JSONObject b) {
		double dlat = a.optDouble("baidulat") - b.optDouble("baidulat");
		double dlng = a.optDouble("baidulng") - b.optDouble("baidulng");
		return dlat * dlat + dlng * dlng;
	}

	/** The project's groups, each with its "items" in the shape getImageDetail answers. */
	static List<JSONObject> imageGroups(WebServiceStub s, String projectid) throws Exception {
		List<JSONObject> groups = new ArrayList<JSONObject>();
		JSONObject project = s.byId("projects", "id", projectid);
		if (project == null) return groups;
		int id = project.getInt("id");
		JSONArray styles = project.optJSONArray("zlhx"), items = new JSONArray();
		for (int i = 0; styles != null && i < styles.length(); i++) {
			JSONObject style = styles.getJSONObject(i);
			items.put(item(1, "户型图", "p" + id + "-hx" + style.getInt("hxid"), style.optString("hxname")));
		}
		if (items.length() > 0) groups.add(new JSONObject().put("imgtype", 1).put("typename", "户型图").put("items", items));
		JSONArray all = s.data("project_images");
		for (int i = 0; i < all.length(); i++) {
			JSONObject g = all.getJSONObject(i);
			if (g.getInt("projectid") != id) continue;
			JSONArray pictures = g.getJSONArray("pictures");
			items = new JSONArray();
			for (int k = 0; k < pictures.length(); k++) {
				items.put(item(g.getInt("imgtype"), g.getString("typename"), "p" + id + "-" + g.getInt("imgtype") + "-" + (k + 1),
						pictures.getString(k)));
			}
			groups.add(new JSONObject().put("imgtype", g.getInt("imgtype")).put("typename", g.getString("typename"))
					.put("items", items));
		}
		return groups;
	}

	static JSONObject item(int imgtype, String typename, String name, String description) throws JSONException {
		return new JSONObject().put("imgtype", imgtype).put("typename", typename).put("imgmaster", "{img}/" + name + ".png")
				.put("thumbnail", "{img}/" + name + "-s.png").put("description", description);
	}
}
