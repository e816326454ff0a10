/*
 * Lists gardens matching the keywords and district passed in the intent, reusing the second-hand
 * house list layout. onCreate wires a ListView to an adapter, then makes one web-service request
 * for the first 20 results and hands the parsed list to the adapter. Tapping a row opens
 * GardenDetailsActivity with both the id and the full GardenItem, so that screen can record
 * history and use the item's coordinates.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.GardenListAdapter;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class GardenListActivity extends Activity implements AdapterView.OnItemClickListener {

    private String keywords;
	private String district;
    GardenListAdapter mAdapter;
    ListView mListView;
    
    ImageFetcher mFetcher;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_shhouse_list);

    	// Either extra may be absent; the value is passed to the request as it is.
    	keywords = getIntent().getStringExtra("keywords");
		district = getIntent().getStringExtra("district");

		TextView tv = (TextView) findViewById(R.id.top_title);
		tv.setText("小区搜索结果");


		mListView = (ListView) findViewById(R.id.project_list);
        mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(),2);
        mAdapter = new GardenListAdapter(mFetcher);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

    	searchGardens();
    }
    
    private void searchGardens() {
		SoapObject so = Config.get_garden_list();
		so.addProperty("district", district);
		// Only the first page is requested: record index 1 with a page size of 20, with no further
		// paging.
		so.addProperty("recordindex", 1);
		so.addProperty("pagesize", 20);
		so.addProperty("keywords", keywords);

		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			
			
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONObject obj = (JSONObject) jobj.nextValue();
					// The response must be an object holding a "list" array; a parse failure is
					// logged and the list stays empty.
					List<GardenItem> list = GardenItem.parseArray(obj.getJSONArray("list"));
					mAdapter.setList(list);
				} catch (Exception e) {
					Logger.e("search/get garden list error", e);
				}
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		// The clicked item is read from the row's ItemHolder tag rather than from the position;
		// rows without that tag are ignored.
		if (tag instanceof GardenListAdapter.ItemHolder) {
			final GardenItem garden = ((GardenListAdapter.ItemHolder)tag).data;
			Intent i = new Intent(this, GardenDetailsActivity.class);
			i.putExtra("garden_id", garden.garden_id);
			i.putExtra(GardenItem.class.getSimpleName(), garden);
			startActivity(i);
		}		
	}
    public void onBack(View v) {
		finish();
	}
    /**
     * Behaves the same as onBack and simply closes the screen.
     */
    public void onMenu(View v) {
    	finish();
	}
}
