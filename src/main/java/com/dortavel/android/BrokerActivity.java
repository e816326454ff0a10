/*
 * Shows one broker's profile and listings. onCreate reads the "user_id" extra and builds sale and
 * rent adapters sharing one image fetcher. It then requests the agent detail cache-first through
 * WSHelper. The result fills the header views and both adapters. The top button toggles which
 * adapter the list shows, and clicking a row opens the matching detail screen.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.domain.UserDetails;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class BrokerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	ListView mList;
	/**
	 * True shows the sale list with a "租" button to switch to rent; false the reverse.
	 */
	boolean isShowingUsed = true;
	ImageFetcher mFetcher;
	UsedListAdapter mUsedAdapter;
	RentListAdapter mRentAdapter;
	/**
	 * 0 when the extra is missing, and 0 is still sent in the request.
	 */
	int mUserId;
	UserDetails mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broker);
		mUserId = getIntent().getIntExtra("user_id", 0);
		mFetcher = SharedImageFetcher.getNewFetcher(this, 2);
		mList = (ListView) findViewById(R.id.list);
		mList.setFooterDividersEnabled(false);

		View head = new View(this);
		// Spacer header of 30 dp and footer of 60 dp converted to pixels; at density 2 that is 60
		// px and 120 px.
		head.setLayoutParams(new AbsListView.LayoutParams(0, (int) (30 * getResources().getDisplayMetrics().density)));
		mList.addHeaderView(head);

		View foot = new View(this);
		foot.setLayoutParams(new AbsListView.LayoutParams(0, (int) (60 * getResources().getDisplayMetrics().density)));
		mList.addFooterView(foot);

		mUsedAdapter = new UsedListAdapter(mFetcher);
		mRentAdapter = new RentListAdapter(mFetcher);
		mList.setOnItemClickListener(this);
		// The empty sale list shows first; getData fills the adapters when the result arrives.
		switchList();
		getData();
	}

	private void getData() {
		SoapObject so = Config.get_agent_user_detail();
		so.addProperty("user_id", mUserId);
		WSHelper.getData(this, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONObject root = (JSONObject) jobj.nextValue();
					// Header fields are set first, so a missing "sale_list" is logged with the
					// header filled and rent left empty; a missing "rent_list" leaves only rent
					// empty.
					mUser = new UserDetails(root);
					updateUI();

					List<HouseItem> used = HouseItem.parseArray(root.getJSONArray("sale_list"));
					mUsedAdapter.setList(used);

					List<HouseItem> rent = HouseItem.parseArray(root.getJSONArray("rent_list"));
					mRentAdapter.setList(rent);
				}
				catch (Exception e) {
					Logger.e(e);
				}
			}
		});
	}

	public void switchList() {
		TextView btn = (TextView) findViewById(R.id.top_edit);
		// The button labels the other list: with sale showing it reads "租".
		btn.setText(isShowingUsed ? "租" : "售");
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(isShowingUsed ? "经纪人店铺-售" : "经纪人店铺-租");
		mList.setAdapter(isShowingUsed ? mUsedAdapter : mRentAdapter);
	}

	protected void updateUI() {
		ImageView iv = (ImageView) findViewById(R.id.broker_photo);
		// Called only after mUser has been parsed.
		mFetcher.loadImage(mUser.photo, iv);

		TextView tv = (TextView) findViewById(R.id.broker_name);
		tv.setText(mUser.name);

		tv = (TextView) findViewById(R.id.broker_company);
		tv.setText(mUser.company_name);

		tv = (TextView) findViewById(R.id.broker_branch);
		tv.setText(mUser.branch_name);

		tv = (TextView) findViewById(R.id.broker_district);
		tv.setText(mUser.district);

		tv = (TextView) findViewById(R.id.broker_phone_num);
		tv.setText(mUser.phone);

		tv = (TextView) findViewById(R.id.bk_name);
		tv.setText(mUser.company_name + " " + mUser.name);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_edit:
			isShowingUsed = !isShowingUsed;
			switchList();
			break;

		case R.id.broker_btn_phone:
			// Dial and SMS do nothing until the detail result has arrived, as they read mUser.phone.
			if (mUser == null) break;
			String uri = "tel:" + mUser.phone;
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
			break;

		case R.id.broker_btn_sms:
			if (mUser == null) break;
			uri = "sms:" + mUser.phone;
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
			intent.setData(Uri.parse(uri));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onHome(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object tag = v.getTag();
		// The row's holder type picks the screen; the spacer header and footer carry no tag, so
		// their clicks do nothing.
		if (tag instanceof UsedListAdapter.ItemHolder) {
			HouseItem p = ((UsedListAdapter.ItemHolder) tag).data;
			Intent i = new Intent(this, UsedDetailsActivity.class);
			i.putExtra(HouseItem.class.getSimpleName(), p);
			// "type" is the index ThemeSetting2 gives for the listing's type string.
			i.putExtra("type", ThemeSetting2.indexOfStrType(p.type));
			startActivity(i);
		}
		if (tag instanceof RentListAdapter.ItemHolder) {
			HouseItem p = ((RentListAdapter.ItemHolder) tag).data;
			Intent i = new Intent(this, RentDetailsActivity.class);
			i.putExtra(HouseItem.class.getSimpleName(), p);
			i.putExtra("type", ThemeSetting2.indexOfStrType(p.type));
			startActivity(i);
		}
	}
}
