/*
 * Lists open houses and opens a detail or enrolment screen for them. onCreate wires the ListView
 * to an OpenHouseAdapter backed by an image fetcher. getOpenHouseList then fetches the list and
 * replaces the adapter contents when the reply arrives. A row tap sends its tagged OpenHouseItem
 * to OpenHouseDetailsActivity, while the enrol button passes only its house_id to
 * OpenHouseEnrollActivity.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.OpenHouseAdapter;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class OpenHouseListActivity extends Activity implements AdapterView.OnItemClickListener {
    ListView mListView;
    ImageFetcher mFetcher;
    OpenHouseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_house_list);
        setContentView(R.layout.activity_shhouse_list);
        ((TextView) findViewById(R.id.top_title)).setText("同期开放");
        mListView = (ListView) findViewById(R.id.project_list);
        mFetcher = SharedImageFetcher.getNewFetcher(this.getBaseContext(), 2);
        mAdapter = new OpenHouseAdapter(this, mFetcher);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        getOpenHouseList();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        // Rows without an OpenHouseItem tag are ignored. The item is passed whole, under
        // OpenHouseItem's simple class name as the key.
        Object tag = view.getTag();
        if (tag instanceof OpenHouseItem) {
            final OpenHouseItem data = (OpenHouseItem) tag;
            Intent intent = new Intent(this, OpenHouseDetailsActivity.class);
            intent.putExtra(OpenHouseItem.class.getSimpleName(), data);
            startActivity(intent);
        }
    }

    /**
     * The rows' 报名 button (android:onClick in item_open_house); its tag holds its OpenHouseItem.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.oh_btn_enroll) {
            Intent i = new Intent(this, OpenHouseEnrollActivity.class);
            // Only the house id travels; OpenHouseEnrollActivity reads it with a default of 0.
            i.putExtra("house_id", ((OpenHouseItem) v.getTag()).house_id);
            startActivity(i);
        }
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Both the back and the menu buttons only close this screen.
     */
    public void onMenu(View v) {
        finish();
    }

    private void getOpenHouseList() {
        SoapObject request = Config.get_openhouse_list();
        // The reply must be a JSON object holding a list array. The clear-then-addAll pair
        // replaces rows rather than appending them.
        WSHelper.getData(this.getBaseContext(), WSHelper.UpdateType.CacheFirst, request, new WSHelper.JSONListener() {
            @Override
            public void onResult(JSONTokener data) {
                try {
                    JSONObject jObj = (JSONObject) data.nextValue();
                    List<OpenHouseItem> dataList = OpenHouseItem.parseArray(jObj.getJSONArray("list"));
                    mAdapter.clear();
                    mAdapter.addAll(dataList);
                } catch (Exception e) {
                    // A parse failure is logged before clear is reached, so any rows shown before
                    // stay in place.
                    Logger.e(e);
                }
            }
        });
    }
}
