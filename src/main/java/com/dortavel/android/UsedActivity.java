/*
 * Shows a pull-to-refresh list of properties for sale, loaded in pages of ten from a SOAP service,
 * with a bottom tab choosing one of five property kinds and pickers for district, price, layout
 * type and sort order. Each pick or tab change stores an index and calls onRefresh, which rebuilds
 * the merged adapter and empties the list. The endless LoadAdapter then requests pages from record
 * 1 using the current indexes. The merged list shows an open-house section on the first tab until
 * any filter is picked, then a counter header, then the paged results.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.CityListAdapter;
import com.dortavel.android.adapter.EndlessAdapter;
import com.dortavel.android.adapter.MergeAdapter;
import com.dortavel.android.adapter.OpenHouseAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.util.AdvancedObjectPicker;
import com.dortavel.android.util.DistrictPicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.widget.PullToRefreshWrap;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class UsedActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshWrap.OnRefreshListener {
	
	ListView mListView;
	ViewGroup content;
	
	/**
	 * Its index, 0 to 4, selects the property kind: it indexes TYPE, AREA and PRICE and picks the
	 * service call in SoapObjectWithType.
	 */
	SimpleTab mTypeTab;
	
	// 主数据列表
	List<HouseItem> mListHouse = new ArrayList<HouseItem>();
	/**
	 * Renders mListHouse, and each resetAdapter wraps it in a new LoadAdapter.
	 */
	UsedListAdapter mListAdapter;
	
	// 开放日集合适配器
	OpenHouseAdapter mOpenHouseAdapter;
	
	// 合并主、副adapter
	MergeAdapter mMergeAdapter;

	/**
	 * Re-inflated by each resetAdapter, so updateAllData and HeaderCellUpdate write to the header
	 * that is currently in the list.
	 */
	FrameLayout mCounterHeader;
	/**
	 * Total record count from the last page reply; getHouseList writes it and HeaderCellUpdate
	 * reads it.
	 */
	int houseCounter;
		
	ImageFetcher mFetcher;
	EditText mSearchEditText;
	
	PullToRefreshWrap p2rWrap;
	
	Handler mHandler;
	
	/**
	 * Posted to mHandler from getHouseList, so the text view changes on the thread that created
	 * the handler in onCreate.
	 */
	Runnable HeaderCellUpdate = new Runnable() {

		@Override
		public void run() {
			((TextView)mCounterHeader.findViewById(R.id.counter_text)).setText(String.format("共 %d 个房源", houseCounter));
		}
	};
	
	/**
	 * Indexed by tab index in the same order as SoapObjectWithType: house, villa, office, shop,
	 * factory. Being static, these arrays read ThemeSetting2.sSetting once when the class is
	 * initialised, so the settings must already hold these lists by then.
	 */
	static final List<KeyNameItem> TYPE[] = new List[] {
		ThemeSetting2.sSetting.house_type,
		ThemeSetting2.sSetting.villa_type,
		ThemeSetting2.sSetting.office_type,
		ThemeSetting2.sSetting.shop_type,
		ThemeSetting2.sSetting.factory_type
	};
	
	static final List<KeyNameItem> AREA[] = new List[] {
		ThemeSetting2.sSetting.house_area,
		ThemeSetting2.sSetting.villa_area,
		ThemeSetting2.sSetting.office_area,
		ThemeSetting2.sSetting.shop_area,
		ThemeSetting2.sSetting.factory_area
	};
	
	static final List<KeyNameItem> PRICE[] = new List[] {
		ThemeSetting2.sSetting.house_sale_price,
		ThemeSetting2.sSetting.villa_sale_price,
		ThemeSetting2.sSetting.office_sale_price,
		ThemeSetting2.sSetting.shop_sale_price,
		ThemeSetting2.sSetting.factory_sale_price
	};
	
	/**
	 * Tab 0 and any value outside 1 to 4 fall through to the house list call.
	 */
	static final SoapObject SoapObjectWithType(int type) {
		
		SoapObject so;
		
		switch (type) {
		case 1:
			so = Config.secondhand_get_villa_list();
			break;
		case 2:
			so = Config.secondhand_get_office_list();
			break;
		case 3:
			so = Config.secondhand_get_shop_list();
			break;
		case 4:
			so = Config.secondhand_get_factory_list();
			break;
		default:
			so = Config.secondhand_get_house_list();
			break;
		}
		
		return so;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_used);
	
		// 设置搜索类型
		findViewById(R.id.search).setTag(1);
		
		// 初始化图片框架
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
		
		// initialize UI
		mListView = (ListView) getLayoutInflater().inflate(R.layout.list_project, null);
		mListView.setDividerHeight(0);
		
		// 列表底部Tab 切换
		View footer = findViewById(R.id.type_tab_container);
		mTypeTab = new SimpleTab(footer, SimpleTab.HOUSE_TYPES2);

		// Filter indexes are reset because each tab has its own price and type lists, and a stale
		// index could exceed the new list's size when getHouseList and updateCategoryText call
		// get.
		mTypeTab.setListener(new SimpleTab.OnTabChangeListener() {

			@Override
			public void onTabChange(SimpleTab tab, int idx) {
				
				//reset indexes
				idxDistrict[0] = 0;
				idxDistrict[1] = 0;
				idxPrice = 0;
				idxType = 0;
				idxOrder = 0;
				
				// reload the list from its first page
				onRefresh();
			}
			
		});
		
		// The wrapper holds the list view and calls onRefresh on a pull; the wrapper, not
		// mListView, goes into the content view.
		p2rWrap = new PullToRefreshWrap(this, null, mListView);
		p2rWrap.setOnRefreshListener(this);
		
		content = (ViewGroup)findViewById(R.id.content);
		content.addView(p2rWrap);
		
		// 主数据适配器
		mListAdapter = new UsedListAdapter(mFetcher);
		mListAdapter.setList(mListHouse);
		
		// 开放日集合适配器
		mOpenHouseAdapter = new OpenHouseAdapter(this, mFetcher);
				
		// 组合适配器，用于处理header
		resetAdapter();
		
		// onItem click events
		mListView.setOnItemClickListener(this);
		
		// post updates
		mHandler = new Handler();
		
		// update data
		updateAllData();
		
	}	
	
	/**
	 * Builds a fresh MergeAdapter in display order: open-house rows while that adapter exists,
	 * then the counter header, then the paged list. Each call creates a new LoadAdapter around the
	 * same mListAdapter.
	 */
	private void resetAdapter(){
		
		mMergeAdapter = new MergeAdapter();
		
		if (mOpenHouseAdapter != null){
			// 每日开放集合适配器
			mMergeAdapter.addAdapter(mOpenHouseAdapter);
		}

		// header counter
		mCounterHeader = (FrameLayout)getLayoutInflater().inflate(R.layout.list_rent_header_counter, null);
		mMergeAdapter.addView(mCounterHeader);

		// 主数据适配器
        mMergeAdapter.addAdapter(new LoadAdapter(this, mListAdapter));
        
		mListView.setAdapter(mMergeAdapter);
	}
	// 刷新
	public void onRefresh() {
		
		// The adapter must be rebuilt first, because updateAllData writes into the newly inflated
		// counter header.
		resetAdapter();
		
		updateAllData();
		
	}
	
	@Override
	public void onMapSwitch(View v) {
		super.onMapSwitch(v);
		Intent intent = new Intent();
		intent.setClass(this, GardenMapActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}
	
	/**
	 * Current picker selections, where 0 means no filter. idxDistrict holds two levels and is
	 * replaced by the array the district picker returns.
	 */
	private int[] idxDistrict = new int[2];
	private int idxPrice = 0;
	private int idxType = 0;
	private int idxOrder = 0;
	
	/**
	 * Every filter pick sets mOpenHouseAdapter to null before onRefresh, so the open-house section
	 * stays out of every later rebuild for the rest of this activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_type:
        {

    		new ObjectPicker<KeyNameItem>(this, TYPE[mTypeTab.getIndex()], idxType)
    			.show(new ObjectPicker.OnObjectPickListener() {
    				public void onObjectPicked(int index) {
    					mOpenHouseAdapter = null;
    					idxType = index;
    		    		onRefresh();    		    		
    				}
    		});
        }break;
		
		case R.id.category_price:
        {

    		new ObjectPicker<KeyNameItem>(this, PRICE[mTypeTab.getIndex()], idxPrice)
    			.show(new ObjectPicker.OnObjectPickListener() {

					public void onObjectPicked(int index) {
						mOpenHouseAdapter = null;
						idxPrice = index;
						onRefresh();
					}});
        }break;

		case R.id.oh_btn_enroll:{
			// The enroll button's tag carries its open-house item.
			OpenHouseItem data = (OpenHouseItem) v.getTag();
			Intent i = new Intent(this, OpenHouseEnrollActivity.class);
			i.putExtra("house_id", data.house_id);
			startActivity(i);
		}break;
		case R.id.phone: {
			try {
				// The view's tag holds the number. ACTION_DIAL opens the dialer with the number
				// filled in, and any failure is logged rather than thrown.
				String uri = "tel:" + v.getTag();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			} catch (Exception e) {
				Logger.d("phone dial failed",e );
			}
		}break;
		case R.id.city_select:{
			CityListAdapter.showCityDialog(this,v.getLeft(),v.getTop());
		} break;
		case R.id.list_back_top:
		{
			// The flag always ends false; setting it true first makes the second call a real
			// change.
			if (!mListView.isStackFromBottom()) {
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			Log.i("UsedActivity", "mListView.isStackFromBottom() == "+String.valueOf( mListView.isStackFromBottom()));
		}break;
		case R.id.category_area:
		{
            // The picker opens on the current two-level selection.
            new DistrictPicker(this,idxDistrict).show(
            		new AdvancedObjectPicker.OnAdvancedObjectPickListener() {

    					public void onObjectPicked(int[] index) {
    						idxDistrict = index;
    						mOpenHouseAdapter = null;
    						onRefresh();
    					}});}
		
		break;
		case R.id.category_order: {
			// The order list gets a leading default entry, so picker index n maps to orderby entry
			// n-1. getSelectKey and updateCategoryText apply the same shift.
			new ObjectPicker<KeyNameItem>(this, addNoSelectItem(ThemeSetting2.sSetting.orderby), idxOrder)
			.show(new ObjectPicker.OnObjectPickListener() {

				@Override
				public void onObjectPicked(int index) {
					mOpenHouseAdapter = null;
					idxOrder = index;
					onRefresh();
					
				}
			});
		}
		// The order case has no break of its own and also reaches this branch, which only breaks.
		default:
			break;
		}
	}
	
	/**
	 * Returns a new list and leaves the shared settings list unchanged.
	 */
	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
		nl.add(new KeyNameItem(0,"默认排序"));
		nl.addAll(list);
		return nl;
	}
	
	/**
	 * Example: with orderby holding A and B, picker index 2 returns B's key and index 0 returns
	 * "0".
	 */
	public String getSelectKey(List<KeyNameItem> list, int index) {
		return index == 0 ? "0" : list.get(index - 1).key;
	}
	
	/**
	 * Resets the screen for a new load: it updates the filter labels, refills open-house data on
	 * the first tab, shows a loading text and empties mListHouse. It fetches no houses itself,
	 * because the LoadAdapter sees the empty list and requests from record 1. inFetching is set
	 * and cleared within this single call.
	 */
	public void updateAllData() {
		
		if (inFetching) {
			return;
		}
		inFetching = true;
		
		// category title
		updateCategoryText();
		
		if (mOpenHouseAdapter != null){
			mOpenHouseAdapter.clear();
		}

		// The separator and open-house fetch happen only on tab 0 and only while the open-house
		// adapter exists.
		if (mTypeTab.getIndex() < 1 && mOpenHouseAdapter != null) {
			
			// separator
			mCounterHeader.findViewById(R.id.openhouse_separator).setVisibility(View.VISIBLE);
			// openhouse list
			getOpenHouseList();
			
		} else {
			// separator
			mCounterHeader.findViewById(R.id.openhouse_separator).setVisibility(View.GONE);
		}
		
		// update house list counter
		((TextView)mCounterHeader.findViewById(R.id.counter_text)).setText("正在获取数据...");
		// clear data
		mListHouse.clear();
		
		mListAdapter.notifyDataSetChanged();
		
		
		// Ends the pull state at once, because the house rows arrive later through LoadAdapter.
		p2rWrap.onRefreshComplete();
		
		inFetching = false;
	}
	
	/**
	 * Price and type labels use the index directly, while the order label subtracts one for the
	 * default entry that addNoSelectItem prepends. Index 0 shows the plain category name.
	 */
	private void updateCategoryText() {
		TextView tv = (TextView) findViewById(R.id.category_area);
		if (idxDistrict[0] == 0){
			tv.setText("区域");
		}
		else{
			tv.setText(ThemeSetting2.sSetting.districts_info.get(idxDistrict[0]).name);
		}
		
		tv = (TextView) findViewById(R.id.category_price);
		if (idxPrice == 0){
			tv.setText("总价");
		}
		else{
			tv.setText(PRICE[mTypeTab.getIndex()].get(idxPrice).name);
		}
		
		tv = (TextView) findViewById(R.id.category_type);
		if (idxType == 0){
			tv.setText("户型");
		}
		else{
			tv.setText(TYPE[mTypeTab.getIndex()].get(idxType).name);
		}
		tv = (TextView) findViewById(R.id.category_order);
		if (idxOrder == 0){
			tv.setText("排序");
		}
		else{
			tv.setText(ThemeSetting2.sSetting.orderby.get(idxOrder-1).name);
		}
		
	}
	/**
	 * The reply's list array replaces the section's items, and any parse failure is caught and
	 * logged.
	 */
	private void getOpenHouseList() {
		SoapObject so = Config.get_openhouse_list();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONObject root = (JSONObject) jobj.nextValue();
					JSONArray array = root.getJSONArray("list");
					List<OpenHouseItem> items = OpenHouseItem.parseArray(array);
					
					mOpenHouseAdapter.clear();
					mOpenHouseAdapter.addAll(items);
					
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// tag
			Object tag = v.getTag();
			
			// list item has tag
			if (tag instanceof UsedListAdapter.ItemHolder) {
				
				HouseItem house = ((UsedListAdapter.ItemHolder) tag).data;
				Intent i = new Intent(this, UsedDetailsActivity.class);
				i.putExtra(HouseItem.class.getSimpleName(), house);
				i.putExtra("type", mTypeTab.getIndex());
				startActivity(i);
				
			} else if (tag instanceof OpenHouseItem) {
				
				OpenHouseItem data = (OpenHouseItem) tag;
				Intent i = new Intent(this, OpenHouseDetailsActivity.class);
				i.putExtra(OpenHouseItem.class.getSimpleName(), data);
				startActivity(i);
			}
		}
	
	// 分页适配器
	class LoadAdapter extends EndlessAdapter {
		
		public LoadAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_load_more, true);
		}
		
		// 临时数据
		List<HouseItem> tempList;

		/**
		 * Runs the blocking service call. Its result tells the endless adapter whether more rows
		 * exist, and the fetched page waits in tempList until appendCachedData.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			
			// get more data
			return getHouseList();
		}

		/**
		 * Setting tempList to null after the copy keeps a page from being appended twice.
		 */
		@Override
		protected void appendCachedData() {

			// load more list
			if (tempList != null) {
				
				// add
				mListHouse.addAll(tempList);
				mListAdapter.notifyDataSetChanged();
				
				// clear
				tempList = null;
			}
		}
		/**
		 * Builds the request from the current tab and indexes. recordindex is one-based, so with
		 * 20 rows loaded it asks for records from 21 on, 10 at a time. The area filter always
		 * sends the first entry of the tab's area list.
		 */
		private boolean getHouseList() {
			boolean hasMore = false;
			SoapObject so = SoapObjectWithType(mTypeTab.getIndex());
			so.addProperty("similaras", 0);
			so.addProperty("search_type", 1);
			so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));
			so.addProperty("price",PRICE[mTypeTab.getIndex()].get(idxPrice).key);
			so.addProperty("area", AREA[mTypeTab.getIndex()].get(0).key);
			so.addProperty("type", TYPE[mTypeTab.getIndex()].get(idxType).key);
			so.addProperty("recordindex", mListHouse.size() + 1);
			so.addProperty("pagesize", 10);
			// "默认排序" (index 0) sends "0".
			so.addProperty("orderby", getSelectKey(ThemeSetting2.sSetting.orderby, idxOrder));
			so.addProperty("keywords","");
			// 同步调用
			JSONTokener jobj = WSHelper.synGetData(getBaseContext(), so);
			
			int remain = 0;
			
			try {
				JSONObject root = (JSONObject) jobj.nextValue();
				
				remain = root.getInt("recordcount");
				houseCounter = remain;
				// houseCounter is set before the post, so the runnable reads this reply's total.
				mHandler.post(HeaderCellUpdate);
				
				
				// remain is the total minus what is shown minus this page. For example, with
				// recordcount 35, 20 loaded and 10 parsed, 5 remain, so another page is requested.
				// If the response cannot be read, remain is 0 and loading stops.
				remain -= mListHouse.size();
				
				// 追加到临时变量
				tempList = HouseItem.parseArray(root.getJSONArray("list"));
				remain -= tempList.size();
				
				
			} catch (Exception e) {
				Logger.e("get house list error", e);
				remain = 0;
			}
			
			if (remain > 0) {
				hasMore = true;
			}
				
			return hasMore;
		}
	}
	/**
	 * Set and cleared inside updateAllData.
	 */
	private boolean inFetching = false;

	
		
	
	/**
	 * Both lifecycle overrides only call through to the base class.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	};
	
}
