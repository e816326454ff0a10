/*
 * Lists the brokers of one garden, passed in as a serialized GardenDetails extra. getData requests
 * that garden's expert list cache-first and refills the adapter from the "list" array. Clicking a
 * row opens BrokerActivity for that broker's user_id, and a phone button dials the number held in
 * its tag.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortavel.android.adapter.BrokerAdapter;
import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.UserDetails;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class BrokerListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	BrokerAdapter mAdapter;
	ImageFetcher mFetcher;
	GardenDetails mItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broker_list);
		// The extra must be present, since getData reads its garden_id.
		mItem = (GardenDetails) getIntent().getSerializableExtra(GardenDetails.class.getSimpleName());
		mFetcher = SharedImageFetcher.getNewFetcher(this, 2);
		ListView list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter = new BrokerAdapter(this, mFetcher));

		getData();
	}

	private void getData() {
		SoapObject so = Config.get_garden_expert_list();
		so.addProperty("garden_id", mItem.garden_id);
		WSHelper.getData(this, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONObject root = (JSONObject) jobj.nextValue();
					List<UserDetails> items = UserDetails.parseArray(root.getJSONArray("list"));
					// Clearing before adding replaces the contents, so a second result does not
					// duplicate rows.
					mAdapter.clear();
					mAdapter.addAll(items);
				}
				catch (Exception e) {
					Logger.e(e);
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone:
			// The clicked view's tag must hold the number; a null tag throws here.
			String uri = "tel:" + v.getTag().toString();
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose tag is a UserDetails open that broker's screen; others are ignored.
		if (view.getTag() instanceof UserDetails) {
			UserDetails data = (UserDetails) view.getTag();
			Intent i = new Intent(this, BrokerActivity.class);
			i.putExtra("user_id", data.user_id);
			startActivity(i);
		}
	}

	@Override
	public void onHome(View v) {
		finish();
	}
}
