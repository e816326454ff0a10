/*
 * Shows one news article passed in as a serialized NewsEntry extra, and finishes at once if the
 * extra is absent. It asks the web service for the article by newsid (cache first) and builds a
 * NewsDetail from the first object of the JSON array reply. The detail's fields are filled into an
 * HTML template from assets, and the result is loaded into a WebView. Links tapped in the page are
 * handed to the system as ACTION_VIEW intents instead of loading in the WebView. Both the back and
 * menu handlers close the screen.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.domain.NewsDetail;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.util.Utils;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class NewsDetailActivity extends Activity {
	
	NewsDetail mDetail;
	NewsEntry entry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		entry = (NewsEntry)getIntent()
				.getSerializableExtra(NewsEntry.class.getSimpleName());
		
		// The return keeps setContentView and the request from running with a null entry.
		if(entry == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_news_detail);
		TextView topTitle = (TextView)findViewById(R.id.top_title);
		topTitle.setText("最新动态");
		findViewById(R.id.top_right_btn_wrap).setVisibility(View.GONE);
		
		getNewsDetail();
	}
	
	protected void getNewsDetail() {
		
		SoapObject so = Config.newsDetail();
		so.addProperty("newsid", entry.newsid);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, 
				new WSHelper.JSONListener() {
			
					@Override
					public void onResult(JSONTokener jobj) {
						
						try {
						
							// The response must be a JSON array, and only its first object is
							// used. Parse errors are printed and told, and no article is shown.
							JSONArray jsa = (JSONArray)jobj.nextValue();
							
							mDetail = new NewsDetail(jsa.getJSONObject(0));
							
							showDetail();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getBaseContext(), "新闻加载失败", Toast.LENGTH_SHORT).show();
						}
							
					}
		});
	}
	
	protected void showDetail() {
		
		String data = mDetail.detail;
		
		try{
			// If the asset can't be read, or a replace throws (String.replace with a null
			// replacement throws NullPointerException), the exception is swallowed and the bare
			// detail HTML is shown without the template.
			String str = new String(Utils.IS2ByteArray(getAssets().open("news_template.html")));
			
			str = str.replace("${Title}", mDetail.subject);
			str = str.replace("${Source}", "来源: " + mDetail.source);
			// ${Content} is filled last, so placeholder text inside the article body is never
			// replaced by the earlier calls.
			str = str.replace("${Date}", mDetail.getPubTime(this))
				.replace("${Content}", data);
			
			data = str;
		}catch(Exception e){
			
		}
		
		WebView wv = (WebView)findViewById(R.id.news_content);
		// The empty base URL and explicit UTF-8 encoding let the template's Chinese text render as
		// built.
		wv.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
		
		WebSettings settings = wv.getSettings();
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		
		wv.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Every navigation, whatever its scheme, leaves the app; returning true stops the
				// WebView from loading the URL itself.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			
			
		});
		
	}

	public void onBack(View v) {
		finish();
	}

	/**
	 * The menu button closes the screen the same way as back.
	 */
	public void onMenu(View v) {
		finish();
	}

}
