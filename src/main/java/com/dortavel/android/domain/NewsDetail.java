/*
 * Holds one news article for display. It is filled either by the JSONObject constructor for one
 * feed or by fromTHNewsDetail for a feed with capitalized keys, and getPubTime picks the
 * publish-time text from whichever source set it.
 */
package com.dortavel.android.domain;

import android.content.Context;

import com.dortavel.android.util.Utils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

public class NewsDetail implements Serializable {
	private static final long serialVersionUID = -6418872419957735452L;

	public int category;
	public String subject;
	public String author;
	public String source;
	public String detail;
	/**
	 * 详情页的html地址
	 */
	public String htmurl;
	
	public NewsDetail(){
		
	}
	
	public NewsDetail(JSONObject jobj){
		category = jobj.optInt("category");
		subject = Utils.getJSONString(jobj, "subject");
		author = Utils.getJSONString(jobj, "author");
		source = Utils.getJSONString(jobj, "source");
		detail = Utils.getJSONString(jobj, "detail");
		htmurl = Utils.getJSONString(jobj, "htmurl");
		// posttime stays null without the key, so getPubTime then returns "" unless pub_time is
		// set.
		if (jobj.has("posttime")){
			posttime = Utils.parseDotNetDate(jobj.optString("posttime"));
		}
	}
	
	public String pub_time;
	public Calendar posttime;
	
	/**
	 * A non-null pub_time wins even if posttime is also set; otherwise posttime is formatted with
	 * the context, and "" is returned when neither exists.
	 */
	public String getPubTime(Context ctx){
		if (pub_time != null){
			return pub_time;
		}
		else if (posttime != null){
			return Utils.toFormatDate(ctx, posttime);
		}
		else return "";
	}
	
	public static NewsDetail fromTHNewsDetail(JSONObject root){
		NewsDetail entry = new NewsDetail();
		
		entry.subject = root.optString("Subject");
		entry.source = root.optString("Source");
		entry.detail = root.optString("Detail");
		// optString gives "" for a missing "ShowFrom", so getPubTime then returns "" rather than
		// formatting posttime.
		entry.pub_time = root.optString("ShowFrom");
		
		return entry;
	}
}
