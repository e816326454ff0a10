/*
 * Shows a garden's details screen: onCreate reads the id and optional list items from the intent,
 * lays out the screen, starts one web-service fetch and centres the map. When the fetch returns,
 * the callback stores the parsed GardenDetails and fills the header and detail views in one pass.
 * mGarden stays null until that callback runs, so the click handlers that need it do nothing
 * before then. checkFavorites runs on every resume and reads the favourite state from the
 * GardenItem if there is one, otherwise from the local user database.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

/**
 * Shows one garden's details fetched by id. A HouseItem or GardenItem passed in the intent decides
 * where the map is centred. Only a GardenItem extra records history; without one, the fetched
 * garden serves the favourite toggle.
 */
public class GardenDetailsActivity extends BaseDetailActivity {

	/**
	 * Taken from the "garden_id" extra; it is 0 when the extra is missing, and that 0 is still
	 * sent to the server.
	 */
	int mGardenId;
	/**
	 * Null until the web-service callback has parsed the response.
	 */
	GardenDetails mGarden;
	/**
	 * Either the caller's extra or, after the fetch, the fetched garden itself; the favourite
	 * toggle and history both work through it.
	 */
	GardenItem mGardenItem;
	HouseItem mItem;
	/**
	 * Fetcher created with the value 2 for this screen, used only for the header photo.
	 */
	ImageFetcher mFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGardenId = getIntent().getIntExtra("garden_id", 0);
		mItem = (HouseItem) getIntent().getSerializableExtra(HouseItem.class.getSimpleName());
		mGardenItem = (GardenItem) getIntent().getSerializableExtra(GardenItem.class.getSimpleName());
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(),2);

		// The layout must be set before getData, because the fetch callback looks up these views
		// by id and may run as soon as data is available.
		this.setContentView(R.layout.activity_garden_details);
		getData();
		// The map falls back to the current location; a HouseItem's coordinates win over a
		// GardenItem's when both extras are present.
		LatLng latlng = LocManager.getManager(this).getLatLng();
		if (mItem != null) {
			latlng = LocManager.toLatLng(mItem.baidulat, mItem.baidulng);
		} else if (mGardenItem != null) {
			latlng = LocManager.toLatLng(mGardenItem.baidulat, mGardenItem.baidulng);
		}
		initMapFragment(latlng, R.id.map1, R.id.detail_scroll_view);
	}

	/**
	 * Only ever marks the button selected; a garden that is not a favourite leaves the button as
	 * it is. Before the fetch completes with no GardenItem extra, the "garden" favourites table is
	 * looked up by mGardenId; afterwards the fetched garden answers instead.
	 */
	private void checkFavorites() {
		boolean inFavor = false;
		if (mGardenItem != null) {
			inFavor = mGardenItem.isInFavor();
		} else {
			UserDB db = UserDB.shareDB;
			inFavor = db.isInFavorTable("garden", mGardenId);
		}
		
		if (inFavor) {
			ImageButton btn = (ImageButton) findViewById(R.id.fav);
			if (btn != null) {
				btn.setSelected(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the screen, so a favourite changed elsewhere
		// is reflected when the user comes back.
		checkFavorites();
	}

	private void getData() {
		getGardenData();
	}

	private void getGardenData() {
		SoapObject so = Config.get_garden_detail();
		so.addProperty("garden_id", mGardenId);
		
		// History is recorded before the request and only for callers that passed a GardenItem, so
		// opening by id alone adds no history entry.
		if (mGardenItem != null)
			mGardenItem.addToHistory();

		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// Any failure here, such as a response that is not a JSON object or a missing
					// view, is caught and only logged, so the screen can be left partly filled.
					mGarden = new GardenDetails((JSONObject)jobj.nextValue());
					// Callers that send only the id: the fetched garden serves the fav button.
					if (mGardenItem == null)
						mGardenItem = mGarden;
					
					// Header fields are filled first, then the detail sections; both read only
					// mGarden.
					updateHouseDisplay();
					updateGardenDisplay();
					
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Fills the detail sections; several rows join related fields with a single space, for example
	 * shopping and bank, or the three school fields.
	 */
	protected void updateGardenDisplay() {
		TextView addressView = (TextView) findViewById(R.id.lpzl_lpdz);
        addressView.setText(mGarden.address);

        TextView devCompanyView = (TextView) findViewById(R.id.lpzl_kfs);
        devCompanyView.setText(mGarden.dev_company);

        TextView districtView = (TextView) findViewById(R.id.lpzl_sspq);
        districtView.setText(mGarden.district);

        TextView featureView = (TextView) findViewById(R.id.lpzl_xmts);
        featureView.setText(mGarden.feature);

        TextView estateTypeView = (TextView) findViewById(R.id.lpzl_wylx);
        estateTypeView.setText(mGarden.estate_type);

        TextView firstDateView = (TextView) findViewById(R.id.lpzl_pdsj);
        firstDateView.setText(mGarden.first_date);

        TextView fullAreaView = (TextView) findViewById(R.id.lpzl_zdmj);
        // The area fields get a fixed unit suffix appended to the raw value.
        fullAreaView.setText(mGarden.full_area + "平方米");

        TextView buildingAreaView = (TextView) findViewById(R.id.lpzl_jzmj);
        buildingAreaView.setText(mGarden.building_area + "平方米");

        TextView floorAreaRatioView = (TextView) findViewById(R.id.lpzl_rjl);
        floorAreaRatioView.setText(String.valueOf(mGarden.floor_area_ratio));

        TextView greeningRateView = (TextView) findViewById(R.id.lpzl_lhl);
        greeningRateView.setText(String.valueOf(mGarden.greening_rate));

        TextView propManagementView = (TextView) findViewById(R.id.lpzl_wygl);
        propManagementView.setText(String.valueOf(mGarden.prop_management));

        TextView parkCountView = (TextView) findViewById(R.id.lpzl_tcw);
        parkCountView.setText(String.valueOf(mGarden.park_count));

        TextView nearMetroView = (TextView) findViewById(R.id.lpzl_dt);
        nearMetroView.setText(String.valueOf(mGarden.near_metro));

        TextView nearBusView = (TextView) findViewById(R.id.lpzl_gjxl);
        nearBusView.setText(String.valueOf(mGarden.near_bus));

        TextView totalSourceView = (TextView) findViewById(R.id.lpzl_zhs);
        totalSourceView.setText(String.valueOf(mGarden.total_source));

        TextView nearShoppingView = (TextView) findViewById(R.id.lpzl_sypt);
        // String.valueOf here wraps an already concatenated string, so it adds nothing beyond the
        // concatenation.
        nearShoppingView.setText(String.valueOf(mGarden.near_shopping + " " + mGarden.near_bank));

        TextView nearSchoolView = (TextView) findViewById(R.id.lpzl_wtjy);
        nearSchoolView.setText(String.valueOf(mGarden.near_school + " " + mGarden.near_middleschool + " " + mGarden.near_nursery));

        TextView nearHospitalView = (TextView) findViewById(R.id.lpzl_jkxx);
        nearHospitalView.setText(String.valueOf(mGarden.near_hospital + " " + mGarden.near_entertainments));

        TextView buildingCountView = (TextView) findViewById(R.id.lzxq_ds);
        buildingCountView.setText(String.valueOf(mGarden.building_count));

        TextView buildingFloorRangeView = (TextView) findViewById(R.id.lzxq_csfw);
        buildingFloorRangeView.setText(String.valueOf(mGarden.building_floor_range));

        TextView buildingAreaRangeView = (TextView) findViewById(R.id.lzxq_mjfw);
        buildingAreaRangeView.setText(String.valueOf(mGarden.building_area_range));

        TextView buildingUnitDescView = (TextView) findViewById(R.id.lzxq_hxjg);
        buildingUnitDescView.setText(String.valueOf(mGarden.building_unit_desc));

        TextView useRateView = (TextView) findViewById(R.id.lzxq_syl);
        useRateView.setText(String.valueOf(mGarden.building_use_rate));

        TextView tradeHotView = (TextView) findViewById(R.id.lzxq_jyhyd);
        tradeHotView.setText(String.valueOf(mGarden.building_trade_hot));

        TextView priceView = (TextView) findViewById(R.id.lzxq_glf);
        // The fee value gets a fixed unit suffix appended.
        priceView.setText(String.valueOf(mGarden.glf + "元/平/月"));

        TextView buildingUnitListView = (TextView) findViewById(R.id.lzxq_hxgc);
        buildingUnitListView.setText(String.valueOf(mGarden.building_unit_list));

        TextView gardenDescView = (TextView) findViewById(R.id.house_description);
        gardenDescView.setText(String.valueOf(mGarden.garden_desc));

		
	}

	/**
	 * Fills the top card: photo, titles, price, counts and a short summary that repeats some
	 * detail fields under other view ids.
	 */
	protected void updateHouseDisplay() {
		ImageView photoView = (ImageView) findViewById(R.id.house_photo);
		
		// The photo is requested only when the picture list is non-empty; with an empty list the
		// view keeps its layout image while the count still shows 0.
		if (mGarden.piclist.size() > 0) {
			mFetcher.loadImage(mGarden.piclist.get(0).image, photoView);
		}
		
		TextView topTitleView = (TextView)findViewById(R.id.top_title);
		topTitleView.setText(mGarden.garden_name);

		TextView pubDateView = (TextView) findViewById(R.id.house_pub_date);
		pubDateView.setText(mGarden.on_sale_date);

		TextView houseTitleView = (TextView) findViewById(R.id.house_title);
		houseTitleView.setText(mGarden.garden_name);

		TextView priceView = (TextView) findViewById(R.id.house_price);
		priceView.setText(String.valueOf(mGarden.price));

		TextView photoCountView = (TextView) findViewById(R.id.photo_count);
		// The count comes from the picture list, not from the image groups that the photo click
		// opens.
		photoCountView.setText(mGarden.piclist.size() + "张");

		TextView rentCountView = (TextView) findViewById(R.id.garden_rent_count);
		rentCountView.setText(String.valueOf(mGarden.rent_count));

		TextView sellCountView = (TextView) findViewById(R.id.garden_sell_count);
		sellCountView.setText(String.valueOf(mGarden.sale_count));

		TextView districtView = (TextView) findViewById(R.id.house_1_pq);
		districtView.setText(String.valueOf(mGarden.district));

		TextView featureView = (TextView) findViewById(R.id.house_1_xmts);
		featureView.setText(String.valueOf(mGarden.feature));

		TextView devCompanyView = (TextView) findViewById(R.id.house_1_kfs);
		devCompanyView.setText(String.valueOf(mGarden.dev_company));

		TextView occupyDateView = (TextView) findViewById(R.id.house_1_rhrq);
		occupyDateView.setText(String.valueOf(mGarden.occupy_date));

		TextView totalSourceView = (TextView) findViewById(R.id.house_1_zhs);
		totalSourceView.setText(String.valueOf(mGarden.total_source));

		TextView propManagementView = (TextView) findViewById(R.id.house_1_wygl);
		propManagementView.setText(String.valueOf(mGarden.prop_management));

		TextView schoolView = (TextView) findViewById(R.id.house_zxxq);
		schoolView.setText(String.valueOf(mGarden.near_school + " " + mGarden.near_middleschool));

		TextView addressView = (TextView) findViewById(R.id.house_address);
		addressView.setText(String.valueOf(mGarden.address));
	}

	/**
	 * Picks the image group with the most items; ties keep the earliest, since only a strictly
	 * larger count moves the mark. Example: item counts [3, 5, 5] give index 1; counts [0, 0]
	 * leave mark at 0 and return the first group. Returns null before the fetch or when there are
	 * no groups.
	 */
	private ImageGroup findLargestGroup() {
		if (mGarden != null
				&& mGarden.imgGroup != null
				&& mGarden.imgGroup.size() > 0) {
			ImageGroup result = null;
			int max = 0;
			int mark = 0;
			for (int n=0;n<mGarden.imgGroup.size();n++) {
				int count = mGarden.imgGroup.get(n).items.size();
				if (count > max) {
					max = count;
					mark = n;
				}
			}
			
			result = mGarden.imgGroup.get(mark);
			
			return result;
		}
		return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Shares through a chooser: the subject embeds the garden name, the body is the garden
		// description.
		case R.id.share: {
			// Share and the garden's list buttons do nothing until the garden has arrived.
			if (mGarden == null) break;
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("发现一个不错的小区：%s", mGarden.garden_name));
			emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s",mGarden.garden_desc));
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}break;
		// Selected state on the button tracks the stored favourite after each tap.
		case R.id.fav:{
			// The stored favourite and the button's selected state are flipped together. This
			// needs the GardenItem (the extra, or the fetched garden), so it waits for the latter.
			if (mGardenItem == null) break;
			if (mGardenItem.isInFavor()) {
				mGardenItem.removeFromFavor();
				view.setSelected(false);
			} else {
				mGardenItem.addToFavor();
				view.setSelected(true);
			}
		}break;
		// Opens the photo viewer with the largest group; nothing happens when findLargestGroup
		// returns null.
		case R.id.house_photo: {
			ImageGroup ig = findLargestGroup();
			
			if (ig != null) {
				Intent i = new Intent(this, PhotoActivity.class);
				i.putExtra(ImageGroup.class.getSimpleName(), ig);
				startActivity(i);
			}
		}break;
		// The sell and rent buttons open the same list type for this garden and differ only in the
		// "isRent" flag.
		case R.id.garden_btn_sell_info:
		{
			if (mGarden == null) break;
			Intent i = new Intent(this, SHHouseListActivity.class);
			i.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameGarden);
			i.putExtra("garden_id", mGarden.garden_id);
			i.putExtra("isRent", false);
			startActivity(i);
		} break;
		case R.id.garden_btn_rent_info:
		{
			if (mGarden == null) break;
			Intent i = new Intent(this, SHHouseListActivity.class);
			i.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameGarden);
			i.putExtra("garden_id", mGarden.garden_id);
			i.putExtra("isRent", true);
			startActivity(i);
		}break;
		// Hands the whole fetched GardenDetails to the broker list.
		case R.id.house_btn_garden_broker:
		{
			if (mGarden == null) break;
			Intent i = new Intent(this, BrokerListActivity.class);
			i.putExtra(GardenDetails.class.getSimpleName(), mGarden);
			startActivity(i);
		}
		default:
			break;
		}
	}
}
