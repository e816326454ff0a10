/*
 * Represents a project read from JSON, with its image groups and surrounding-support data loaded
 * on demand through WSHelper SOAP requests. The JSON constructor takes the id, then delegates to
 * updateProject, which refills the fields only when the incoming id matches. getImageGroups
 * fetches a group summary, then one detail request per group, counting pending replies in
 * groupToLoad and calling the stored listener when the count reaches zero. getFeaturedImages and
 * getByType read those groups. getAroundSupport fills supportList, which buildAroundGroups then
 * buckets by type class and subclass.
 */
package com.dortavel.android.domain;

import android.content.Context;
import android.util.SparseArray;

import com.dortavel.android.Config;
import com.dortavel.android.Logger;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.util.Utils;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class Project extends BaseItem {

	private static final long serialVersionUID = 1L;
	
	public static String ITEMTYPE = "project";
	
	public interface ImageLoadListener {
	       void onImageLoad();
	}
	
	public int id;
	public String kfs;
	public String xmmc;
	public String tgmc;
	public String xgt;
	public String szq;
	public String xmsm;
	public int projecttype;
	public String wyglgs;
	public String sldh;
	public double zdmj;
	public String xmdz;
	public double jzmj;
	public int price;
	public int tcw;
	public String glf;
	public Calendar fsrq;
	public String dls;
	public int cityid;
	public int districtid;
	public int locationid;
	public double rjl;
	public int xmzt;
	public double baidulat;
	public double baidulng;
	public int housestotal;
	public int housesonsale;
	public String xmts;
	public Calendar rhsj;
	public double cwb;
	public double lhl;
	public List<NewsEntry> news = new ArrayList<NewsEntry>();
	public List<HouseStyle> zlhx = new ArrayList<HouseStyle>();
	public List<ImageGroup> imgGroup = new ArrayList<ImageGroup>();
	public List<AroundSupport> supportList = new ArrayList<AroundSupport>();
	
	/**
	 * Transient, so it is not serialized; it holds the caller waiting on image loading until
	 * notifyListener clears it.
	 */
	private transient ImageLoadListener mListener;
	/**
	 * Number of image-detail replies still pending; 0 means no image load is in progress.
	 */
	private transient int groupToLoad = 0;
	// image group types in the order used for featured images
	static int[] typeOrder = new int[] { 7, 2, 6, 8, 4, 9, 1, 3 };
	
	
	/**
	 * Leaves id at 0 and all string fields null.
	 */
	public Project() {
		item_type = ITEMTYPE;
	}
	
	public Project(JSONObject jobj)throws JSONException {
		// getInt throws when "id" is missing or not numeric, so such an object fails construction.
		id = jobj.getInt("id");
		updateProject(jobj);
		item_type = ITEMTYPE;
	}
	
	public void updateProject(JSONObject jobj) throws JSONException {
		// An object carrying another project's id is ignored, and all fields stay unchanged.
		if (id == jobj.getInt("id")) {
			item_id = id;
			kfs = Utils.getJSONString(jobj, "kfs");
			xmmc = Utils.getJSONString(jobj, "xmmc");
			tgmc = Utils.getJSONString(jobj, "tgmc");
			// The two names fill in for each other, so if only "tgmc" is present, both end up
			// equal to it.
			if (xmmc.length() == 0)
				xmmc = tgmc;
			if (tgmc.length() == 0)
				tgmc = xmmc;
			szq = Utils.getJSONString(jobj, "szq");
			xmsm = Utils.getJSONString(jobj, "xmsm");
			projecttype = jobj.optInt("projecttype");
			wyglgs = Utils.getJSONString(jobj, "wyglgs");
			sldh = Utils.getJSONString(jobj, "sldh");
			zdmj = jobj.optDouble("zdmj");
			xmdz = Utils.getJSONString(jobj, "xmdz");
			if (xmdz.length() == 0)
				xmdz = Utils.getJSONString(jobj, "address");
			jzmj = jobj.optDouble("jzmj");
			price = jobj.optInt("price");
			tcw = jobj.optInt("tcw");
			glf = Utils.getJSONString(jobj, "glf");
			// The dates are replaced only when their keys exist, so an update without them keeps
			// the earlier values, while other fields reset to defaults.
			if (jobj.has("fsrq")) {
				fsrq = Utils.parseDotNetDate(jobj.optString("fsrq"));
			}

			dls = Utils.getJSONString(jobj, "dls");
			xgt = Utils.getJSONString(jobj, "xgt");
			cityid = jobj.optInt("cityid");
			districtid = jobj.optInt("districtid");
			locationid = jobj.optInt("locationid");
			rjl = jobj.optDouble("rjl");
			xmzt = jobj.optInt("xmzt");
			baidulat = jobj.optDouble("baidulat");
			baidulng = jobj.optDouble("baidulng");
			housestotal = jobj.optInt("housestotal");
			housesonsale = jobj.optInt("housesonsale");
			xmts = Utils.getJSONString(jobj, "xmts");
			if (jobj.has("rhsj")) {
				rhsj = Utils.parseDotNetDate(jobj.optString("rhsj"));
			}
			cwb = jobj.optDouble("cwb");
			lhl = jobj.optDouble("lhl");
			// news and zlhx are rebuilt on each update; imgGroup and supportList keep what was
			// already loaded.
			news = NewsEntry.parseArray(jobj.optJSONArray("news"));
			zlhx = HouseStyle.parseArray(jobj.optJSONArray("zlhx"));
		}
	}
	
	public static List<Project> parseArray(JSONArray jsa) throws JSONException {
		List<Project> list = new ArrayList<Project>();
		for (int i = 0; jsa != null && i < jsa.length(); i++) {
			list.add(new Project(jsa.getJSONObject(i)));
		}
		return list;
	}
	
	/**
	 * Clearing the listener and counter means each registered listener fires at most once, and a
	 * later getImageGroups call can start a new load.
	 */
	private void notifyListener() {
		if (mListener != null)
			mListener.onImageLoad();
		mListener = null;
		groupToLoad = 0;
	}
	
	/**
	 * Groups are added whole in typeOrder until more than six images are collected, so the result
	 * can go past seven, e.g. groups of 5 and 4 give 9.
	 */
	public List<ImageItem> getFeaturedImages() {
		List<ImageItem> list = new ArrayList<ImageItem>();
		for (int i : typeOrder) {
			ImageGroup ig = getByType(i);
			if (ig != null && ig.items != null && ig.items.size() > 0) {
				list.addAll(ig.items);
				if (list.size() > 6)
					break;
			}
		}
		return list;
	}
	
	/**
	 * Returns the first group with that type, or null when none matches.
	 */
	public ImageGroup getByType(int type) {
		for (ImageGroup ig : imgGroup) {
			if (ig != null && ig.imgtype == type)
				return ig;
		}
		return null;
	}
	
	public void getAroundSupport(Context context, final WSHelper.SimpleListener listener) {
		// Any non-empty supportList counts as loaded and reports success without a request; an
		// empty list is fetched again.
		if (supportList.size() > 0) {
			if (listener != null)
				listener.onResult(true);
			return;
		}
		final SoapObject so = Config.projectAround();
		so.addProperty("projectid", id);
		WSHelper.getData(context, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				boolean success = false;
				try {
					// A reply that is not an array throws here, which is reported as failure and
					// leaves supportList unchanged.
					JSONArray jsa = (JSONArray) jobj.nextValue();
					Logger.d(jsa.toString());
					supportList = AroundSupport.parseArray(jsa);
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null)
					listener.onResult(success);
			}
		});
	}
	
	public void getImageGroups(final Context context, final ImageLoadListener listener) {
		// While replies are pending, no second request starts; a non-null listener replaces the
		// waiting one, so only the latest caller is notified.
		if (groupToLoad != 0) {
			if (listener != null)
				mListener = listener;
			return;
		}
		mListener = listener;
		// More than one group counts as already loaded; with zero or one group the summary is
		// fetched again.
		if (imgGroup.size() > 1) {
			notifyListener();
			return;			
		}
		
		final SoapObject so = Config.getImageSummary();
		so.addProperty("projectid", id);
		WSHelper.getData(context, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray)jobj.nextValue();
					imgGroup = ImageGroup.parseArray(jsa);
					// The counter is set before any detail request starts, so replies that arrive
					// during the loop cannot drive it to zero early.
					groupToLoad = imgGroup.size();
					for (ImageGroup ig : imgGroup) {
						getImageDetails(context, ig);
					}
					// An empty summary has no detail replies to wait for, so the listener is
					// notified here.
					if (groupToLoad == 0)
						notifyListener();
				} catch (Exception e) {
					e.printStackTrace();
					// On a bad summary the listener still fires, with imgGroup possibly left as
					// before.
					notifyListener();
				}
			}
		});	
	}
	
	protected void getImageDetails(Context context, final ImageGroup ig) {
		final SoapObject so = Config.getImageDetail();
		so.addProperty("projectid", id);
		so.addProperty("type", ig.imgtype);
		WSHelper.getData(context, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray)jobj.nextValue();
					// A failed detail keeps the group's old items but still counts as done below,
					// so one bad group does not block notification.
					ig.items = ImageItem.parseArray(jsa);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (--groupToLoad == 0)
					notifyListener();
			}
		});
	}

	/**
	 * Creates one group per AroundSupport.typeMap entry, in the map's key order. Each supportList
	 * entry is then filed under its typeclass group, in a typesubclass list created on first use.
	 */
	public List<AroundSupportGroup> buildAroundGroups() {
		List<AroundSupportGroup> groups = new ArrayList<AroundSupportGroup>();
		SparseArray<AroundSupportGroup> groupByType = new SparseArray<AroundSupportGroup>();
		for (int i = 0; i < AroundSupport.typeMap.size(); i++) {
			int key = AroundSupport.typeMap.keyAt(i);
			AroundSupportGroup g = new AroundSupportGroup(key, 
					AroundSupport.typeMap.valueAt(i));
			groups.add(g);
			groupByType.append(key, g);
		}
		for (AroundSupport as : supportList) {
			SparseArray<List<AroundSupport>> subclassLists = groupByType.get(as.typeclass).categoryArray;
			List<AroundSupport> list = subclassLists.get(as.typesubclass);
			if (list == null) {
				list = new ArrayList<AroundSupport>();
				subclassLists.append(as.typesubclass, list);
			}
			list.add(as);
		}
		return groups;
	}

	@Override
	public String makeStoreDataString() {
		// Strings are quoted and escaped as JSON strings; coordinates use eight decimals with a
		// '.' in any locale. Every call also writes the project to the local database.
		String str = new StringBuilder("{").append("\"xgt\":").append(JSONObject.quote(xgt))
				.append(",\"id\":").append(id)
				.append(",\"xmmc\":").append(JSONObject.quote(xmmc))
				.append(",\"address\":").append(JSONObject.quote(xmdz))
				.append(",\"price\":").append(String.format("%d", price))
				.append(",\"housestotal\":").append(housestotal)					
				.append(",\"housesonsale\":").append(housesonsale)
				.append(",\"baidulat\":").append(baidulat>0? String.format(Locale.US, "%.8f", baidulat): "null")
				.append(",\"baidulng\":").append(baidulng>0? String.format(Locale.US, "%.8f", baidulng): "null")
				.append("}").toString();
		UserDB.shareDB.insertProjectItem(id, xgt, xmmc, xmdz, price, housestotal, housesonsale, baidulat, baidulng, null);
		return str;
	}
}
