/*
 * Shows one open-house listing passed in as a serialized OpenHouseItem extra. onCreate shows the
 * item's thumbnail and a map at its coordinates at once. It then requests the full
 * OpenHouseDetails by house_id (cache first), and when the reply arrives it fills the texts and
 * swaps the photo for the first image of the largest image group. onResume syncs the favourite
 * button with the stored favourite state. Clicks share a link, toggle the favourite, open the
 * largest image group in PhotoActivity, start enrollment or list the open houses.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.OpenHouseDetails;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class OpenHouseDetailsActivity extends BaseDetailActivity {
	
	OpenHouseItem mItem;
	OpenHouseDetails mDetails;
	
	ImageFetcher mFetcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra must be present: mItem is dereferenced below without a null check.
		mItem = (OpenHouseItem)getIntent().getSerializableExtra(OpenHouseItem.class.getSimpleName());
		setContentView(R.layout.activity_openhouse_details);
		
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
		
		ImageView iv = (ImageView)findViewById(R.id.house_photo);
		mFetcher.loadImage(mItem.thumbnail, iv);
		
		getData();
		
		// The map is placed from the item's coordinates, so it does not wait for the detail
		// request.
		initMapFragment(LocManager.toLatLng(mItem.baidulat, mItem.baidulng), R.id.map1, R.id.detail_scroll_view);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Running this in onResume refreshes the button after returning from another screen; it
		// only sets the selected state and never clears it.
		checkFavorites();
	}
	
	
	private void getData() {
		getDetailData();
	}
	
	private void getDetailData() {
		
		SoapObject so = Config.get_openhouse_detail();
		so.addProperty("house_id", mItem.house_id);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			
			@Override
			public void onResult(JSONTokener jobj) {
				
				try {
					// The reply must be a single JSON object. On any error it is logged, and the
					// screen keeps the thumbnail and empty texts.
					mDetails = new OpenHouseDetails((JSONObject)jobj.nextValue());
					
					updateDisplay();
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}
	
	protected void updateDisplay() {
		
		// The banner count uses openhouse_enrollment_count, while oh_enroll_count below shows
		// enrollment_count.
		showMemberCount(mDetails.openhouse_enrollment_count);
		// Load photo
		
		ImageView iv = (ImageView)findViewById(R.id.house_photo);
		
		ImageGroup ig = findLargestGroup();
		if(ig != null) {
			// The first image of the largest group replaces the thumbnail; with no groups, the
			// thumbnail is loaded again.
			mFetcher.loadImage(ig.items.get(0).imgmaster, iv);
		}else{
			mFetcher.loadImage(mItem.thumbnail, iv);
		}
		
	
		iv = (ImageView)findViewById(R.id.sponsor_logo);
		
		mFetcher.loadImage(mDetails.user_company_logo, iv);
		
		TextView view = (TextView) findViewById(R.id.lpzl_lpdz);
		
		TextView tv = (TextView)findViewById(R.id.photo_count);
		// The photo count comes from pic_list, not from the image groups used for the photo
		// itself.
		tv.setText(String.format("%s张", mDetails.pic_list.size()));
		
		tv = (TextView)findViewById(R.id.sponsor_name);
		tv.setText(String.format("本期开发由%s提供独家荐盘支持", mDetails.user_company_name));
		
		tv = (TextView)findViewById(R.id.oh_enroll_count);
		tv.setText(String.format("已报名 %s 人", mDetails.enrollment_count));
		
		tv = (TextView)findViewById(R.id.oh_event_time);
		tv.setText(mDetails.open_date_detail);
		
		tv = (TextView)findViewById(R.id.house_main_desc);
		tv.setText(mDetails.main_desc);
		
		tv = (TextView)findViewById(R.id.house_address);
		tv.setText(mDetails.address);
		
		tv = (TextView)findViewById(R.id.oh_fyms);
		tv.setText(mDetails.house_desc);
		
		tv = (TextView)findViewById(R.id.oh_garden_info);
		tv.setText(mDetails.garden_detail);
		
		
		tv = (TextView)findViewById(R.id.oh_zbpt);
		tv.setText(mDetails.nearby_info);
		
		tv = (TextView)findViewById(R.id.oh_gj);
		tv.setText(mDetails.bus_info);
	}
	
	protected void showMemberCount(int count) {
		
		TextView tv = (TextView)findViewById(R.id.openhouse_member_count);
		
		String cStr  = String.valueOf(count);
		String text = String.format("报名openhouse的已有  %s 人", cStr);
		SpannableString sp = new SpannableString(text);
		int flags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
		// The prefix holds no digits, so indexOf finds the count itself. For count 5 the span
		// covers index 16 to 17, just the "5".
		int start = text.indexOf(cStr);
		int end = start + cStr.length();
		sp.setSpan(new TextAppearanceSpan(this, R.style.TextAppearanceClubcount), 
				start, end, 
				flags);
		
		tv.setText(sp);
				
		
	}
	
	private ImageGroup findLargestGroup() {
		if ((mDetails != null) && (mDetails.imgGroup != null) && (mDetails.imgGroup.size() > 0)) {

			// max starts at 0 and the test is strictly greater, so ties go to the earlier group.
			// Sizes [3,5,5] pick index 1, and if every group is empty, group 0 is returned.
			int max = 0;
			int mark = 0;

			for (int n = 0; n < mDetails.imgGroup.size(); n++) {
				
				int count = mDetails.imgGroup.get(n).items.size();
				if ( count > max) {
					max = count;
					mark = n;
				}
			}
			
			return mDetails.imgGroup.get(mark);
		}
		
		return null;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			// shareText is set before the click is passed to super.onClick, which receives the
			// share click.
			shareText = String.format("%s\n\n点击查看 http://housing.example/openhouse/detail.aspx?id=%d",
					mItem.title, mItem.house_id);
			super.onClick(v);
			break;
		case R.id.fav: {
			// The stored favourite and the button's selected state are flipped together.
			if(mItem.isInFavor()) {
				mItem.removeFromFavor();
				v.setSelected(false);
			}else{
				mItem.addToFavor();
				v.setSelected(true);
			}
		
		}
		break;
		case R.id.house_photo: {
			ImageGroup ig = findLargestGroup();
			// The photo screen opens only after details arrive with at least one image group.
			if(ig != null) {
				
				Intent i = new Intent(this, PhotoActivity.class);
				i.putExtra(ImageGroup.class.getSimpleName(), ig);
				startActivity(i);
			}
		}
			break;
		case R.id.oh_btn_enroll:
			Intent i = new Intent(this, OpenHouseEnrollActivity.class);
			// The id the detail is asked by, so 报名 works before the detail arrives.
			i.putExtra("house_id", mItem.house_id);
			startActivity(i);
			break;
		case R.id.oh_btn_sametime:
			// The list screen is started without any extras.
			startActivity(new Intent(this, OpenHouseListActivity.class));
			break;
		default:
			break;
		}
	}
	
	private void checkFavorites() {
		// Only a stored favourite sets the button; a missing button is skipped.
		if(mItem != null && mItem.isInFavor()) {
			ImageButton btn = (ImageButton)findViewById(R.id.fav);
			if(btn != null)
				btn.setSelected(true);
		}
	}

}
