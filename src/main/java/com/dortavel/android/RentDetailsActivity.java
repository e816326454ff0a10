/*
 * Shows one rental listing, passed in as a HouseItem extra. onCreate loads the item's thumbnail,
 * then getData sends two web-service requests: a house request chosen by the int "type" extra, and
 * a garden request keyed by garden_id. Each callback parses its JSON into mHouse or mGarden and
 * fills its own group of views; the house callback goes through mHandler. Click handlers that need
 * server data check mHouse first, and onResume re-syncs the favourite button.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.HouseDetails;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.ws.WSHelper;
import com.dortavel.android.ws.WSHelper.JSONListener;
import com.dortavel.android.ws.WSHelper.UpdateType;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class RentDetailsActivity extends BaseDetailActivity {
	Handler mHandler;
	HouseItem mItem;
	HouseDetails mHouse;
	GardenDetails mGarden;
	/**
	 * Listing kind from the "type" extra, 0 when absent. It selects the detail request and is
	 * forwarded to the nearby list as use_type.
	 */
	int type;
	ImageFetcher mFetcher;
	/**
	 * Codes 1 to 4 each select a different Config detail request (villa, office, shop, factory).
	 * Every other value, including the default 0, gets the house request.
	 */
	static final SoapObject SoapObjectWithType(int type) {
		SoapObject o=null;
		switch(type) {
		case 1:o=Config.rent_get_villa_detail();break;
		case 2:o=Config.rent_get_office_detail();break;
		case 3:o=Config.rent_get_shop_detail();break;
		case 4:o=Config.rent_get_factory_detail();break;
		default:o=Config.rent_get_house_detail();break;
		}
		return o;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Precondition: the starting intent must carry a HouseItem under its class's simple name,
		// because mItem.thumbnail is read a few lines below without a null check.
		mItem = (HouseItem)getIntent().getSerializableExtra(HouseItem.class.getSimpleName());
		type = getIntent().getIntExtra("type", 0);
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(),2);
		setContentView(R.layout.activity_rent_details);
		ImageView iv = (ImageView) findViewById(R.id.house_photo);
		// Shows the list thumbnail at once; updateHouseDisplay later replaces it with the first
		// full picture if the details have any.
		mFetcher.loadImage(mItem.thumbnail, iv);
		
		// Each response fills only its own views, so the screen does not depend on which request
		// answers first.
		getData();
		initMapFragment(LocManager.toLatLng(mItem.baidulat, mItem.baidulng), R.id.map1, R.id.detail_scroll_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a favourite added elsewhere is reflected on the
		// button.
		checkFavorites();
	}

	private void getData() {
		getHouseData();
		getGardenData();
	}

	private void getGardenData() {
		SoapObject so = Config.get_garden_detail();
		// garden_id comes from the list item, so this request needs no house data and runs
		// alongside getHouseData.
		so.addProperty("garden_id", mItem.garden_id);
		WSHelper.getData(getBaseContext(), UpdateType.CacheFirst, so, new JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// nextValue must yield a JSONObject. Any other value, or a parse error, is
					// caught and logged, and the garden views stay unfilled.
					mGarden = new GardenDetails((JSONObject)jobj.nextValue());
					updateGardenDisplay();
				} catch (Exception e) {
					Logger.e(e.getMessage(),e);
				}
			}
		});
	}

	 
    /**
     * Requires mGarden to be set. Numeric fields become text through String.valueOf or string
     * concatenation, because passing an int directly to setText would be read as a string resource
     * id.
     */
    protected void updateGardenDisplay() {
    	TextView tv  = (TextView) findViewById(R.id.lpzl_lpdz);
    	tv.setText(mGarden.address);
    	tv = (TextView) findViewById(R.id.lpzl_kfs);
    	tv.setText(mGarden.dev_company);
    	tv = (TextView) findViewById(R.id.lpzl_sspq);
    	tv.setText(mGarden.district);
    	tv = (TextView) findViewById(R.id.lpzl_xmts);
    	tv.setText(mGarden.feature);
    	tv = (TextView) findViewById(R.id.lpzl_wylx);
    	tv.setText(mGarden.estate_type);
    	tv= (TextView) findViewById(R.id.lpzl_pdsj);
    	tv.setText(mGarden.first_date);
    	tv= (TextView) findViewById(R.id.lpzl_zdmj);
    	tv.setText(mGarden.full_area+"平方米");
    	tv = (TextView) findViewById(R.id.lpzl_jzmj);
    	tv.setText(mGarden.building_area+ "平方米");
    	tv = (TextView) findViewById(R.id.lpzl_rjl);
    	tv.setText(String.valueOf(mGarden.floor_area_ratio));
    	tv = (TextView) findViewById(R.id.lpzl_lhl);
    	tv.setText(String.valueOf(mGarden.greening_rate));
    	tv = (TextView) findViewById(R.id.lpzl_wygl);
    	tv.setText(String.valueOf(mGarden.prop_management));
    	tv = (TextView) findViewById(R.id.lpzl_tcw);
    	tv.setText(String.valueOf(mGarden.park_count));
    	tv = (TextView) findViewById(R.id.lpzl_dt);
    	tv.setText(String.valueOf(mGarden.near_metro));
    	tv = (TextView) findViewById(R.id.lpzl_gjxl);
    	tv.setText(String.valueOf(mGarden.near_bus));
	}

	private void getHouseData() {
		SoapObject so = SoapObjectWithType(type);
		// setItemType comes before addToHistory, the same order the fav click keeps before its
		// favourite calls. History is written each time getData runs, before any response arrives.
		so.addProperty("house_id", mItem.house_id);
		mItem.setItemType("rent");
		mItem.addToHistory();
		WSHelper.getData(getBaseContext(), UpdateType.CacheFirst, so, new JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// mHouse is stored before posting, and updateHouseRunnable reads it when it
					// runs. mHandler was created in onCreate, so the view updates run on the main
					// thread.
					mHouse = new HouseDetails((JSONObject)jobj.nextValue());
					Logger.d(jobj.toString());
					mHandler.post(updateHouseRunnable);
				} catch (Exception e) {
					Logger.e(e.getMessage(),e);
				}
			}
		});
	}
	Runnable updateHouseRunnable = new Runnable() {
		@Override
		public void run() {
			updateHouseDisplay();
		}
	};
    /**
     * Requires mHouse with a non-null piclist and user_info. The photo falls back to the item
     * thumbnail when piclist is empty, and the unit type and size come from mItem rather than
     * mHouse.
     */
    protected void updateHouseDisplay() {
        ImageView iv = (ImageView) findViewById(R.id.house_photo);
        if(mHouse.piclist.size()>0)
        mFetcher.loadImage(mHouse.piclist.get(0).image, iv);
        else 
        mFetcher.loadImage(mItem.thumbnail, iv);
    	TextView tv = (TextView) findViewById(R.id.top_title);
    	tv.setText(mHouse.garden_name);
    	tv = (TextView) findViewById(R.id.pub_date);
    	tv.setText(mHouse.pub_date);
    	tv = (TextView) findViewById(R.id.house_title);
    	tv.setText(mHouse.title);
    	tv = (TextView) findViewById(R.id.house_price);
    	tv.setText(mHouse.price+" 元/月");
    	tv = (TextView) findViewById(R.id.house_type);
    	tv.setText(mItem.unit_desc);
    	tv = (TextView) findViewById(R.id.house_size);
    	tv.setText(mItem.area+"m²");
    	tv = (TextView) findViewById(R.id.house_avg_price);
    	tv.setText(mHouse.avg_price);
    	tv = (TextView) findViewById(R.id.photo_count);
    	// The count text is the number of pictures in piclist; for example, 3 pictures gives 3
    	// followed by the unit character.
    	tv.setText(mHouse.piclist.size()+"张");
    	tv = (TextView) findViewById(R.id.house_title);
    	tv.setText(mHouse.title);
    	tv = (TextView) findViewById(R.id.house_wylx);
    	tv.setText(mHouse.house_type);
    	tv = (TextView) findViewById(R.id.house_zx);
    	tv.setText(mHouse.decoration);
    	tv = (TextView) findViewById(R.id.house_cx);
    	tv.setText(mHouse.direct);
    	tv = (TextView) findViewById(R.id.house_lc);
    	tv.setText(mHouse.floor_info);
    	tv = (TextView) findViewById(R.id.house_qy);
    	tv.setText(mHouse.district);
    	tv = (TextView) findViewById(R.id.house_kfsj);
    	tv.setText(mHouse.access_time);
    	tv = (TextView) findViewById(R.id.house_zxzq);
    	tv.setText(mHouse.lease_term);
    	tv = (TextView) findViewById(R.id.house_zffs);
    	tv.setText(mHouse.payment_type);
    	tv = (TextView) findViewById(R.id.house_ptss);
    	tv.setText(mHouse.supply_device);
    	tv = (TextView) findViewById(R.id.house_zxxq);
    	tv.setText(mHouse.school_district);
    	tv = (TextView) findViewById(R.id.house_address);
    	tv.setText(mHouse.address);
    	tv = (TextView) findViewById(R.id.house_description);
    	tv.setText(mHouse.house_desc);
    	tv = (TextView) findViewById(R.id.broker_name);
    	// Joins company name and person name with one space; by string concatenation, a null field
    	// prints as "null".
    	tv.setText(mHouse.user_info.company_name +" "+mHouse.user_info.name);
    	tv = (TextView) findViewById(R.id.broker_phone_num);
    	tv.setText(mHouse.user_info.phone);
    }
	
	/**
	 * Picks the image group with the most items for the photo viewer. Ties keep the earlier group
	 * because the test is strictly greater: sizes [3, 5, 5] give index 1. If every group is empty,
	 * mark stays 0 and the first group is returned. The result is null only when mHouse or its
	 * group list is absent or empty.
	 */
	private ImageGroup findLargestGroup() {
		if(mHouse!=null && mHouse.imgGroup!=null && mHouse.imgGroup.size()>0) {
			int max=0;
			int mark=0;
			for(int n=0;n<mHouse.imgGroup.size();n++) {
				int count = mHouse.imgGroup.get(n).items.size();
				if(count>max){
					max=count;
					mark=n;
				}
			}
			return mHouse.imgGroup.get(mark);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.share:
			// Share does nothing until mHouse has loaded. price, area and house_id must be integer
			// types, or %d throws IllegalFormatConversionException. unit_desc falls back to
			// house_type, and the broker name falls back to empty.
			if(mHouse==null) break;
			shareText = String.format("%s，价格：%d元/月，面积：%d米 %s, 经纪人：%s %s",
					mHouse.garden_name, mHouse.price, mHouse.area, 
					mHouse.unit_desc!=null?mHouse.unit_desc:mHouse.house_type, 
					(mHouse.user_info!=null?mHouse.user_info.name:""), 
					mHouse.user_phone);
			// Appends a link built from house_id, then passes the click on to super.onClick with
			// shareText filled in.
			shareText+=String.format("\n\n点击查看 http://market.homes.example/rent/%d.htm", mHouse.house_id);
			super.onClick(v);
			break;
		case R.id.fav:
			// The item kind is set before isInFavor, as in getHouseData. The button's selected
			// state then follows the new favourite state.
			mItem.setItemType("rent");
			if(mItem.isInFavor()){
				mItem.removeFromFavor();
				v.setSelected(false);
			} else {
				mItem.addToFavor();
				v.setSelected(true);
			}
			break;
		case R.id.house_calc:
			MainActivity.switchActivity(this, "calc_dai");
			break;
		case R.id.broker_btn_phone:
			// Dial and SMS need the broker phone from mHouse, so they do nothing until the house
			// response has arrived. ACTION_DIAL only opens the dialler with the number; it does
			// not place the call.
			if(mHouse!=null) {
				String uri = "tel:"+mHouse.user_info.phone;
				Intent intent= new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
			break;
		case R.id.broker_btn_sms:
			if(mHouse!=null) {
				String uri = "sms:"+mHouse.user_info.phone;
				Intent sms_intent= new Intent(Intent.ACTION_SENDTO);
				sms_intent.addCategory(Intent.CATEGORY_DEFAULT);
				sms_intent.setType("vnd.android-dir/mms-sms");
				sms_intent.setData(Uri.parse(uri));
				startActivity(sms_intent);
			}
			break;
		// The garden, broker-shop and list buttons need only mItem, so they work before any
		// response.
		case R.id.house_btn_garden:
			Intent gardenIntent= new Intent(this,GardenDetailsActivity.class);
			gardenIntent.putExtra("garden_id",mItem.garden_id);
			gardenIntent.putExtra(HouseItem.class.getSimpleName(), mItem);
			startActivity(gardenIntent);
			break;
		case R.id.house_btn_broker_shop:
			Intent brokerIntent= new Intent(this,BrokerActivity.class);
			brokerIntent.putExtra("user_id",mItem.user_id);
			startActivity(brokerIntent);
			break;
		case R.id.house_btn_similar_nearby:
			// SameArea mode receives this house id as project_id, which the list sends as
			// similaras. It also receives this screen's type as use_type, so the list uses the
			// same request family.
			Intent nearbyIntent = new Intent(this, SHHouseListActivity.class);
			nearbyIntent.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameArea);
			nearbyIntent.putExtra("project_id", mItem.house_id);
			nearbyIntent.putExtra("use_type", this.type);
			nearbyIntent.putExtra("isRent", true);
			startActivity(nearbyIntent);
			break;
		case R.id.house_btn_same_building:
			// SameGarden mode needs only garden_id; isRent makes the list use the rent garden
			// request and the rent adapter.
			Intent buildingIntent = new Intent(this, SHHouseListActivity.class);
			buildingIntent.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameGarden);
			buildingIntent.putExtra("garden_id", mItem.garden_id);
			buildingIntent.putExtra("isRent", true);
			startActivity(buildingIntent);
			break;
		case R.id.house_photo:
			// Nothing opens before mHouse loads, or when the listing has no image groups.
			ImageGroup ig = findLargestGroup();
			if(ig!=null) {
				Intent photoIntent = new Intent(this,PhotoActivity.class);
				photoIntent.putExtra(ImageGroup.class.getSimpleName(), ig);
				startActivity(photoIntent);
			}
			break;
		case R.id.map1:
		case kIdFakeMapView: // the map's screenshot, once the page has scrolled
			Intent mapIntent = new Intent(this,MapDetailActivity.class);
			mapIntent.putExtra("loc_lat",mItem.baidulat);
			mapIntent.putExtra("loc_lng",mItem.baidulng);
			mapIntent.putExtra("title", mItem.garden_name);
			startActivity(mapIntent);
		}
	}

	/**
	 * Only ever sets the button selected and never clears it; un-selecting happens in the fav
	 * click handler. A missing button is tolerated by the null check.
	 */
	private void checkFavorites() {
		if(mItem!=null&&mItem.isInFavor()) {
			ImageButton btn = (ImageButton)findViewById(R.id.fav);
			if(btn!=null) btn.setSelected(true);
		}
	}
}
