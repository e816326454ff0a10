/*
 * Represents a news list entry from several feeds. fromHotspot, fromTHNews and fromPicNews each
 * map their own key names onto the same fields, and the JSONObject constructor handles a fourth
 * shape. Each has a matching array parser that returns an empty list for a null array. getSynopsis
 * and getShortTimeString format the synopsis and pub_date for list rows, and only the hotspot and
 * TH factories fill those fields.
 */
package com.dortavel.android.domain;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortavel.android.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because getShortTimeString formats with the default locale.
 */
@SuppressLint("DefaultLocale")
public class NewsEntry implements Serializable {
	private static final long serialVersionUID = -5137162069214148987L;
	
	public long newsid;
	public String newssubject;
	public String newshtmurl;
	
	public NewsEntry(){
		
	}
	
	public static NewsEntry fromHotspot(JSONObject root){
		NewsEntry entry = new NewsEntry();
		
		entry.newsid = root.optLong("news_id");
		entry.newssubject = root.optString("title");
		entry.picture = root.optString("picture");
		// pub_date, synopsis and body are set only when their keys are present, and otherwise stay
		// null.
		if (root.has("pub_date")){
			entry.pub_date = Utils.parseDotNetDate(root.optString("pub_date"));
		}
		if (root.has("synopsis")){
			entry.synopsis = root.optString("synopsis");
		}
		if (root.has("body")){
			entry.body = root.optString("body");
		}
		
		return entry;
	}
	
	public static List<NewsEntry> parseHotspotArray(JSONArray jsa) throws JSONException{
		List<NewsEntry> list = new ArrayList<NewsEntry>();
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(NewsEntry.fromHotspot(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	/*
	 * TH接口的资讯信息
	 * */
	public static NewsEntry fromTHNews(JSONObject root){
		NewsEntry entry = new NewsEntry();
		
		// Fills the same fields as fromHotspot, read from capitalized key names.
		entry.newsid = root.optLong("Id");
		entry.newssubject = root.optString("Title");
		entry.picture = root.optString("ImageUrl");
		if (root.has("PostTime")){
			entry.pub_date = Utils.parseDotNetDate(root.optString("PostTime"));
		}
		if (root.has("Describe")){
			entry.synopsis = root.optString("Describe");
		}
		if (root.has("Detail")){
			entry.body = root.optString("Detail");
		}
		
		return entry;
	}
	
	public static List<NewsEntry> parseTHNewsArray(JSONArray jsa) throws JSONException{
		List<NewsEntry> list = new ArrayList<NewsEntry>();
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(NewsEntry.fromTHNews(jsa.getJSONObject(i)));
		}
		return list;
	}

	/*
	 * 图片新闻信息：{"newsId":641,"newsTitle":"hgkfhkj","imgUrl":"20130603144335335.jpg"}
	 * 
	 * */
	public static NewsEntry fromPicNews(JSONObject root) {
		NewsEntry entry = new NewsEntry();
		
		// Picture news carries only an id, a title and an image; pub_date, synopsis and body stay
		// null.
		entry.newsid = root.optLong("newsId");
		entry.newssubject = root.optString("newsTitle");
		entry.picture = root.optString("imgUrl");
		
		return entry;
	}
	
	public static List<NewsEntry> parsePicNewsArray(JSONArray jsa) throws JSONException {
		List<NewsEntry> list = new ArrayList<NewsEntry>();
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(NewsEntry.fromPicNews(jsa.getJSONObject(i)));
		}
		return list;
	}
			
	
	public NewsEntry(JSONObject jobj) throws JSONException{
		// "newsid" is required and getLong throws if it is missing; this is the only path that
		// sets newshtmurl.
		newsid = jobj.getLong("newsid");
		newssubject = jobj.optString("newssubject");
		newshtmurl = jobj.optString("newshtmurl");
	}
	
	public static List<NewsEntry> parseArray(JSONArray jsa) throws JSONException{
		List<NewsEntry> list = new ArrayList<NewsEntry>();
		for (int i = 0; jsa != null && i < jsa.length(); i++){
			list.add(new NewsEntry(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	@Override
	public String toString(){
		return newssubject;
	}
	
	/**
	 * 对于热点资讯
	 * 将概要synopsis处去掉全角空格，并在必要处用省略号替换
	 */
	public String getSynopsis(){
		// Full-width ideographic spaces (U+3000) are removed before the length is measured.
		String str = synopsis.replace("\u3000", "");
		// A synopsis longer than 26 characters is cut to 26 plus "...", e.g. 30 characters give
		// 29; 26 or fewer are returned unchanged.
		if (str.length() > 26){
			str = str.substring(0, Math.min(str.length(), 26));
			str = str + "...";
		}
		return str;
	}
	
	public String getShortTimeString(Context ctx){
		// Calendar.MONTH is zero-based, hence the +1, e.g. 5 March gives "03/05".
		String strDate = String.format("%02d/%02d", pub_date.get(Calendar.MONTH) + 1, pub_date.get(Calendar.DATE));
		return strDate;
	}
	
	public String synopsis;
	public Calendar pub_date;
	public String picture;
	public String body;
}
