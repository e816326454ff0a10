/* Part of the web service stand-in (see WebServiceStub): the methods for market data.
 * dailydata.json holds the day's figures per area and type ("yt", the client's type label), each
 * dated by "day", the days before today; projectstats.json holds each project's district ("szq")
 * and its deals, each dated by "days_ago". The answers sum them for the asked days. */
package webservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Data {
	static void register(final WebServiceStub s) {
		// datebegin "yyyy-MM-dd", yt: a first row for the whole city, then one row per area
		s.on("getDatawarehouseAreafix", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				int day = daysAgo(p.get("datebegin"));
				JSONArray records = s.data("dailydata"), out = new JSONArray();
				double[] total = new double[3];
				for (int i = 0; i < records.length(); i++) {
					JSONObject r = records.getJSONObject(i);
					if (r.getInt("day") != day || !r.getString("yt").equals(p.get("yt"))) continue;
					double[] f = { r.getInt("cjcount"), r.getDouble("cjsize"), r.getDouble("cjprice") };
					out.put(figures(f).put("area", r.getString("area")));
					for (int k = 0; k < 3; k++) total[k] += f[k];
				}
				if (out.length() == 0) return out;
				JSONArray withTotal = new JSONArray().put(figures(total).put("area", "全市"));
				for (int i = 0; i < out.length(); i++) withTotal.put(out.get(i));
				return withTotal;
			}
		});
		// ranking "sold" (by area sold) or "price" (by average price), over the deals up to dateend
		// (all deals without it)
		s.on("getDatawarehouseRanking", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				int from = p.get("dateend") != null ? daysAgo(p.get("dateend")) : Integer.MIN_VALUE;
				JSONArray projects = s.data("projectstats");
				List<JSONObject> out = new ArrayList<JSONObject>();
				for (int i = 0; i < projects.length(); i++) {
					out.add(stat(projects.getJSONObject(i), from, Integer.MAX_VALUE));
				}
				return ranked(out, "price".equals(p.get("ranking")) ? "pjprice" : "cjsize");
			}
		});
		// the district's projects by area sold between datebegin and dateend
		s.on("getDatawarehouseDrangonTiger", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				int from = daysAgo(p.get("dateend")), to = daysAgo(p.get("datebegin"));
				JSONArray projects = s.data("projectstats");
				List<JSONObject> out = new ArrayList<JSONObject>();
				for (int i = 0; i < projects.length(); i++) {
					JSONObject project = projects.getJSONObject(i);
					if (!project.getString("szq").equals(p.get("szq"))) continue;
					JSONObject stat = stat(project, from, to);
					if (stat.getInt("cjcount") > 0) out.add(stat);
				}
				return ranked(out, "cjsize");
			}
		});
	}

	/** Days from the date (ISO text, "yyyy-MM-dd" first) back to today; the future is negative. */
	static int daysAgo(String iso) throws Exception {
		Calendar day = Calendar.getInstance();
		day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(iso.substring(0, 10)));
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
	}

	/** The project's deals from FROM to TO days ago, summed as a ProjectStat record. */
	static JSONObject stat(JSONObject project, int from, int to) throws Exception {
		JSONArray deals = project.getJSONArray("deals");
		double[] f = new double[3];
		for (int i = 0; i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			int ago = d.getInt("days_ago");
			if (ago < from || ago > to) continue;
			f[0] += d.getInt("cjcount");
			f[1] += d.getDouble("cjsize");
			f[2] += d.getDouble("cjprice");
		}
		return figures(f).put("id", project.getInt("id")).put("projectname", project.getString("projectname"));
	}

	/** count, area and amount, with the average price per m² */
	static JSONObject figures(double[] f) throws Exception {
		return new JSONObject().put("cjcount", (int) f[0]).put("cjsize", Math.round(f[1] * 100) / 100.0)
				.put("cjprice", Math.round(f[2])).put("pjprice", f[1] > 0 ? Math.round(f[2] / f[1] * 100) / 100.0 : 0);
	}

	/** Highest FIELD first. */
	static JSONArray ranked(List<JSONObject> list, final String field) {
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(b.optDouble(field), a.optDouble(field));
			}
		});
		return new JSONArray(list);
	}
}
