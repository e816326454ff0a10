/* Part of the web service stand-in (see WebServiceStub): the methods for news. */
package webservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * thnews.json holds the articles, newest first; picnews.json names the articles the gallery shows
 * (by the article's Id, so both lists open the same detail) with the gallery's picture.
 */
class News {
	private static final Pattern DOTNET_DATE = Pattern.compile("/Date\\((\\d+)[^)]*\\)/");

	static void register(final WebServiceStub s) {
		s.on("get_pic_news_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONArray pics = s.data("picnews"), out = new JSONArray();
				for (int i = 0; i < pics.length(); i++) {
					JSONObject pic = pics.getJSONObject(i);
					JSONObject news = s.byId("thnews", "Id", pic.getString("newsId"));
					if (news == null) continue;
					out.put(new JSONObject().put("newsId", news.getLong("Id"))
							.put("newsTitle", news.getString("Title")).put("imgUrl", pic.getString("imgUrl")));
				}
				return out;
			}
		});
		s.on("get_thnews_list", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				// the list's rows leave out the article's body and source
				JSONArray all = s.data("thnews");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (int i = 0; i < all.length(); i++) {
					JSONObject news = all.getJSONObject(i);
					rows.add(new JSONObject().put("Id", news.getLong("Id")).put("Title", news.getString("Title"))
							.put("ImageUrl", news.getString("ImageUrl")).put("PostTime", news.getString("PostTime"))
							.put("Describe", news.getString("Describe")));
				}
				return WebServiceStub.page(rows, p);
			}
		});
		s.on("get_thnews_detail", new WebServiceStub.Method() {
			public Object answer(Map<String, String> p) throws Exception {
				JSONObject news = s.byId("thnews", "Id", p.get("newsId"));
				if (news == null) return new JSONObject();
				return new JSONObject().put("Subject", news.getString("Title")).put("Source", news.getString("Source"))
						.put("Detail", news.getString("Detail")).put("ShowFrom", showFrom(news.getString("PostTime")));
			}
		});
	}

	/** "/Date(ms+0800)/" as the service shows it: "yyyy-MM-dd HH:mm" in Beijing time. */
	private static String showFrom(String dotNetDate) {
		Matcher m = DOTNET_DATE.matcher(dotNetDate);
		if (!m.find()) return "";
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(new Date(Long.parseLong(m.group(1))));
	}
}
