/*
 * News detail screen that reuses its parent's display and changes only the title and the source of
 * data. getNewsDetail fetches the item named by entry.newsid, parses it into mDetail with
 * NewsDetail.fromTHNewsDetail, and then calls showDetail.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.domain.NewsDetail;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class THNewsDetailActivity extends NewsDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//标题
		((TextView)findViewById(R.id.top_title)).setText("新闻详情");
	}
	
	@Override
	protected void getNewsDetail() {
		SoapObject so = Config.get_thnews_detail();
		// The request carries the id of the entry this screen was opened for.
		so.addProperty("newsId", entry.newsid);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so,
				new WSHelper.JSONListener() {
					public void onResult(JSONTokener jobj) {
						try {
							// showDetail runs only after parsing succeeds. On failure the error is
							// printed and told, and mDetail keeps its previous value.
							mDetail = NewsDetail.fromTHNewsDetail((JSONObject) jobj.nextValue());
							showDetail();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getBaseContext(), "新闻加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

}
