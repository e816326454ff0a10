/*
 * Lists rental or sale listings in one of three modes, chosen by a ListType extra. onCreate reads
 * the mode, the isRent flag and the filter extras. It finishes at once when the mode is missing;
 * otherwise it installs the rent or sale adapter and calls searchProjects. searchProjects builds a
 * SOAP request for the mode, asks for the first 20 records and hands the parsed "list" array to
 * whichever adapter the same flag chose. Tapping a row opens the rent or sale detail screen,
 * picked by the row's holder class.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.adapter.UsedListAdapter.ItemHolder;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;
import com.dortavel.android.ws.WSHelper.JSONListener;
import com.dortavel.android.ws.WSHelper.UpdateType;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class SHHouseListActivity extends Activity implements
		OnItemClickListener {
	/**
	 * Mode sent in the intent under this enum's simple name. SameGarden queries by garden_id,
	 * SameArea by a listing id sent as similaras, and Search applies the filter extras.
	 */
	public static enum ListType implements Serializable {
		SameGarden, SameArea,Search
	}
	private int use_type=0;
	private ListType type;
	private String search_key;//:关键字
	private String search_type;//:区域
	private String price;//:价格
	private String area;//:面积
	private String house_type;//:户型
	private String access_time;//:入住;
	private String orderby;//:排序
	private String keywords;//:关键字
	private int projectid;//: 项目id
	private int gardenid;
	/**
	 * Read from the "isRent" extra, false when absent. True selects the rent requests and
	 * RentListAdapter; false selects the second-hand requests and UsedListAdapter.
	 */
	private boolean rentOrSale;//0,出售；1，出租
	boolean isRent;
	
	
	ListView mListView;
	UsedListAdapter mSaleAdapter;
	RentListAdapter mRentAdapter;
	ImageFetcher mFetcher;
	/**
	 * Uses the same type codes as RentDetailsActivity (1 to 4, anything else falls to the house
	 * list), with the flag choosing the rent or the second-hand list request.
	 */
	static final SoapObject SoapObjectWithType(boolean isRent,int type) {
		SoapObject o=null;
		switch(type) {
		case 1:o=isRent?Config.rent_get_villa_list():Config.secondhand_get_villa_list();break;
		case 2:o=isRent?Config.rent_get_office_list():Config.secondhand_get_office_list();break;
		case 3:o=isRent?Config.rent_get_shop_list():Config.secondhand_get_shop_list();break;
		case 4:o=isRent?Config.rent_get_factory_list():Config.secondhand_get_factory_list();break;
		default:o=isRent?Config.rent_get_house_list():Config.secondhand_get_house_list();break;
		}
		return o;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = (ListType) getIntent().getSerializableExtra(
				ListType.class.getSimpleName());
		projectid = getIntent().getIntExtra("project_id",0);
		gardenid = getIntent().getIntExtra("garden_id",0);
		rentOrSale = getIntent().getBooleanExtra("isRent", false);
		search_type = getIntent().getStringExtra("search_type");
		use_type= getIntent().getIntExtra("use_type", 0);
		search_key = getIntent().getStringExtra("search_key");
		// Here the string extra "type" is the layout filter, unlike the int "type" that the detail
		// screens read.
		house_type = getIntent().getStringExtra("type");
		price = getIntent().getStringExtra("price");
		area = getIntent().getStringExtra("area");
		access_time= getIntent().getStringExtra("access_time");
		orderby = getIntent().getStringExtra("orderby");
		keywords = getIntent().getStringExtra("keywords");
		// Without a mode nothing can be requested, so the screen closes before any layout is set;
		// the extras read above then go unused.
		if (type == null) {
			finish();
		} else {
			setContentView(R.layout.activity_shhouse_list);
			TextView title = (TextView) findViewById(R.id.top_title);
			title.setText(getTypeTitle());
			mListView = (ListView) findViewById(R.id.project_list);
			mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(),2);
			if(rentOrSale) {
				mRentAdapter = new RentListAdapter(mFetcher);
				mListView.setAdapter(mRentAdapter);
			} else {
				mSaleAdapter = new UsedListAdapter(mFetcher);
				mListView.setAdapter(mSaleAdapter);
			}
			mListView.setOnItemClickListener(this);
			searchProjects();
		}
	}

	/**
	 * type is non-null here, because onCreate calls this only after its null check; each of the
	 * three values has a title.
	 */
	private String getTypeTitle() {
		String res="";
		switch(type){
		case SameArea:res="周边相近";break;
		case SameGarden:res="本楼盘房源";break;
		case Search:res="搜索";break;
		}
		return res;
	}

	private void searchProjects() {
		SoapObject so;
		// SameGarden sends only garden_id. SameArea sends the listing id as similaras, with every
		// filter fixed at "z", orderby 1 and empty keywords. Search, the default, sends similaras
		// 0 and passes each filter extra through, which is null when the intent lacked it.
		switch(type) {
		case SameGarden:
			so=rentOrSale?Config.get_garden_rent_list():Config.get_garden_sale_list();
			so.addProperty("garden_id", gardenid);
			break;
		case SameArea:
			so=SoapObjectWithType(rentOrSale,use_type);
			so.addProperty("similaras", projectid);
			so.addProperty("price","z");
			so.addProperty("area","z");
			so.addProperty("type", "z");
			so.addProperty("access_time", "z");
			so.addProperty("orderby",1);
			so.addProperty("keywords","");
			break;
		default:
			so = SoapObjectWithType(rentOrSale,use_type);
			so.addProperty("similaras", 0);
			so.addProperty("search_type", search_type);
			so.addProperty("search_key", search_key);
			so.addProperty("price", price);
			so.addProperty("area", area);
			so.addProperty("type", house_type);
			so.addProperty("orderby", orderby);
			so.addProperty("access_time", access_time);
			so.addProperty("keywords", keywords);
			break;
		}
		
		// Only the first page of 20 is requested; nothing here asks for later pages.
		so.addProperty("recordindex",1);
		so.addProperty("pagesize", 20);
		WSHelper.getData(getBaseContext(), UpdateType.CacheFirst, so,
				new JSONListener() {
					@Override
					public void onResult(JSONTokener jobj) {
						try {
							JSONObject obj = (JSONObject) jobj.nextValue();
							List<HouseItem> list = HouseItem.parseArray(obj
									.getJSONArray("list"));
							// rentOrSale picks the adapter exactly as onCreate did, so the adapter
							// used here is the one that was created. A missing "list" array
							// throws, is logged, and leaves the adapter unchanged.
							if(rentOrSale) mRentAdapter.setList(list);
							else mSaleAdapter.setList(list);
						} catch (Exception e) {
							Logger.e("search/get used list error", e);
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> adp, View v, int position, long id) {
		// The holder class decides the target; "type" is the item's own kind (a garden lists every
		// kind), as BrokerActivity sends it.
		Object tag = v.getTag();
		if (tag instanceof ItemHolder) {
			HouseItem p = ((ItemHolder) tag).data;
			Intent i = new Intent(this, UsedDetailsActivity.class);
			i.putExtra(HouseItem.class.getSimpleName(), p);
			// indexOfStrType turns the item's string kind into the int code the detail screen uses
			// to pick its request.
			i.putExtra("type", ThemeSetting2.indexOfStrType(p.type));
			startActivity(i);
		}
		if (tag instanceof com.dortavel.android.adapter.RentListAdapter.ItemHolder) {
			HouseItem p = ((com.dortavel.android.adapter.RentListAdapter.ItemHolder) tag).data;
			Intent i = new Intent(this, RentDetailsActivity.class);
			i.putExtra(HouseItem.class.getSimpleName(), p);
			i.putExtra("type", ThemeSetting2.indexOfStrType(p.type));
			startActivity(i);
		}
	}
	
	/**
	 * A row's 电话 (item_used's android:onClick): its tag is the broker's phone.
	 */
	public void onClick(View v) {
		// Exceptions from building or starting the intent, such as no app handling ACTION_DIAL,
		// are caught and only logged.
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + v.getTag()));
			startActivity(intent);
		} catch (Exception e) {
			Logger.d("phone dial failed", e);
		}
	}

	/**
	 * onBack and onMenu both just close this screen.
	 */
	public void onBack(View v) {
		finish();
	}
	
	public void onMenu(View v) {
		finish();
	}
}
