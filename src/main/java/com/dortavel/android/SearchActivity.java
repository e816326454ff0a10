/*
 * Builds the search form for four tabs (new homes, second-hand sale, rent, garden), lets the user
 * pick a value for each filter row in a picker dialog, and opens a result list with the chosen
 * values as intent extras. The shared options list is the single source of rows: onTabChange and
 * onItemClick rebuild it, and each rebuild is followed by a new OptionAdapter loaded from it. Each
 * SearchOption holds either a plain choice list with selectIndex, or, for featured types 1 to 3,
 * an index path in featuredIndex that ThemeSetting2 turns into a district, metro or school. The
 * tab index decides which launch method onClick runs.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ArrayAdapter;
import com.dortavel.android.domain.City;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.util.AdvancedObjectPicker;
import com.dortavel.android.util.DistrictPicker;
import com.dortavel.android.util.MetroPicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.util.SchoolPicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, SimpleTab.OnTabChangeListener {
	
	private static final String TAG = "SearchActivity";

	// 搜索条件
	public List<SearchOption> options = new ArrayList<SearchOption>();
	
	/**
	 * The five rows of PRICE, RENT_PRICE, AREA and TYPE are indexed by shSelectedUseType, so their
	 * order must match getSHSearchUseTypeList: house, villa, office, shop, factory. These arrays
	 * are filled once, when the class is initialized, so replacing ThemeSetting2.sSetting later
	 * does not change the lists they hold.
	 */
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] PRICE = new List[] {
		ThemeSetting2.sSetting.house_sale_price,
		ThemeSetting2.sSetting.villa_sale_price,
		ThemeSetting2.sSetting.office_sale_price,
		ThemeSetting2.sSetting.shop_sale_price,
		ThemeSetting2.sSetting.factory_sale_price};
	
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] RENT_PRICE = new List[] {
		ThemeSetting2.sSetting.house_rent_price,
		ThemeSetting2.sSetting.villa_rent_price,
		ThemeSetting2.sSetting.office_rent_price,
		ThemeSetting2.sSetting.shop_rent_price,
		ThemeSetting2.sSetting.factory_rent_price};
	
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] AREA = new List[] {
		ThemeSetting2.sSetting.house_area,
		ThemeSetting2.sSetting.villa_area,
		ThemeSetting2.sSetting.office_area,
		ThemeSetting2.sSetting.shop_area,
		ThemeSetting2.sSetting.factory_area };
	
	@SuppressWarnings("unchecked")
	static final List<KeyNameItem>[] TYPE = new List[] {
		ThemeSetting2.sSetting.house_type,
		ThemeSetting2.sSetting.villa_type,
		ThemeSetting2.sSetting.office_type,
		ThemeSetting2.sSetting.shop_type,
		ThemeSetting2.sSetting.factory_type };
	
	ListView list;

	public OptionAdapter adapter;
	
	public City mCity;
	
	public SimpleTab mTab;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// The first city supplies the districts, price levels and metro lines for the new-home
		// rows, so it must be set before initOptionsNew.
		mCity = ThemeSetting.sSetting.cities.get(0);
		
		// This fills the tab-0 rows; setIndex below ignores index 0 because it is already current,
		// so these rows stay unless init_tab asks for another tab.
		initOptionsNew();

		list = (ListView) findViewById(R.id.list);
		// The footer is added before setAdapter, which older ListView versions require.
		list.addFooterView(LayoutInflater.from(this).inflate(R.layout.btn_complete, null));

		View v = findViewById(R.id.type_tab_container);
		mTab = new SimpleTab(v, SimpleTab.HOUSE_TYPES);
		mTab.setListener(this);
		// A non-zero index fires onTabChange, which uses list, so list must be assigned before
		// this call.
		mTab.setIndex(getIntent().getIntExtra("init_tab", 0));
		
		list.setAdapter(adapter = new OptionAdapter());
		list.setOnItemClickListener(this);
	}

	// A reused screen (the callers reorder it to the front) also opens on the asked tab.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mTab.setIndex(intent.getIntExtra("init_tab", 0));
	}

	/**
	 * 初始化新房筛选条件列表
	 */
	private void initOptionsNew() {
		options.clear();
		options.add(new SearchOption("区域", "district", addNoSelectItem(mCity.districts)));
		options.add(new SearchOption("类型", "xmlx", addNoSelectItem(ThemeSetting.sSetting.types)));
		options.add(new SearchOption("价格", "price", addNoSelectItem(mCity.price_levels)));
		options.add(new SearchOption("地铁", "dtyx", addNoSelectItem(mCity.metro_lines)));
		options.add(new SearchOption("销售状态", "xmzt", addNoSelectItem(ThemeSetting.sSetting.on_sale_status)));
	}

	/**
	 * 在选项列表中加入不限项
	 * @param list 选项列表
	 * @return 加入"不限"选项的新列表
	 */
	public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
		// Returns a new list with a key-0 "不限" entry first, so the default selectIndex 0 means no
		// limit; the given list is not changed. For example, [A, B] becomes [不限, A, B] and
		// selectIndex 1 picks A.
		List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
		nl.add(new KeyNameItem(0, "不限"));
		nl.addAll(list);
		return nl;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
		case R.id.btn_top_right:
			
			// The sale (1) and rent (2) tabs share one second-hand launcher; any other index does
			// nothing.
			switch (mTab.getIndex()) {
			case 0:
				doSearch();
				Log.d(TAG, "onClick(View v)");
				break;
			case 1:
			case 2:
				doSearchForShHouse();
				break;
			case 3:
				doSearchForGarden();
				break;
			}
			break;
		}
	}

	public void doSearch() {
		Intent i = new Intent(this, ProjectListActivity.class);
		i.putExtra(ProjectListActivity.ListType.class.getSimpleName(),
				ProjectListActivity.ListType.Search);
		i.putExtra("city", mCity.key);
		i.putExtra("keyword", ((TextView)findViewById(R.id.search_input)).getText().toString());
		// Each row adds one extra named by its keyName holding the selected item's key, so the
		// receiving screen reads district, xmlx, price, dtyx and xmzt.
		for (SearchOption so : options) {
			i.putExtra(so.keyName, so.getOptionKey());
		}
		startActivity(i);
		
		Log.d(TAG, "doSearch()");
	}
	
	public void doSearchForShHouse() {
		Intent i = new Intent(this, SHHouseListActivity.class);
		i.putExtra(SHHouseListActivity.ListType.class.getSimpleName(),
				SHHouseListActivity.ListType.Search);
		i.putExtra("similaras", 0);
		i.putExtra("keywords", ((TextView)findViewById(R.id.search_input)).getText().toString());
		for (SearchOption so : options) {
			// The use-type row sends its position (0 to 4, house to factory) instead of its key;
			// the location row, whichever of the three it is, is sent under the shared name
			// search_key.
			if(so.featuredOptionType == 98)
				i.putExtra(so.keyName, so.selectIndex);
			else
				i.putExtra(so.keyName, so.getOptionKey());
		}
		// The same list screen serves sale and rent; only tab 2 sets isRent to true.
		i.putExtra("isRent", mTab.getIndex()==2);
		startActivity(i);
	}
	
	public void doSearchForGarden() {
		Intent i = new Intent(this, GardenListActivity.class);
		i.putExtra(ProjectListActivity.ListType.class.getSimpleName(),
				ProjectListActivity.ListType.Search);
		i.putExtra("keywords", ((TextView)findViewById(R.id.search_input)).getText().toString());
		for (SearchOption so : options) {
			i.putExtra(so.keyName, so.getOptionKey());
		}
		startActivity(i);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row's SearchOption comes from the tag that getView sets on each bound view.
		final SearchOption so = (SearchOption) v.getTag();
		switch (so.featuredOptionType) {
		case 1:
			// District and metro pickers get a new two-element array holding the row's first two
			// indices; the school picker below gets the row's own three-element array. On a pick,
			// the row's featuredIndex is replaced with the array the picker returns.
			int[] districtIndex = { so.featuredIndex[0], so.featuredIndex[1] };
			new DistrictPicker(this, districtIndex).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
				public void onObjectPicked(int[] index) {
					so.featuredIndex = index;
					adapter.notifyDataSetChanged();
				}
			});
			break;
		case 2:
			int[] metroIndex = { so.featuredIndex[0], so.featuredIndex[1] };
			new MetroPicker(this, metroIndex).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
				public void onObjectPicked(int[] index) {
					so.featuredIndex = index;
					adapter.notifyDataSetChanged();
				}
			});
			break;
		case 3:
			new SchoolPicker(this, so.featuredIndex).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
				public void onObjectPicked(int[] index) {
					so.featuredIndex = index;
					adapter.notifyDataSetChanged();
				}
			});
			break;
		default:
			new ObjectPicker<KeyNameItem>(this, so.options, so.selectIndex).show(
					new ObjectPicker.OnObjectPickListener() {
						public void onObjectPicked(int index) {
							so.selectIndex = index;
							adapter.notifyDataSetChanged();
							switch(so.featuredOptionType) {
							case 98:
								// Changing the use type rebuilds the second-hand rows so that
								// type, price and area use that type's lists; picking the same
								// value leaves the rows and their selections alone.
								if(shSelectedUseType != index) {
									shSelectedUseType = index;
									initOptionsSHHouse(mTab.getIndex(), shSelectedUseType);
									list.setAdapter(adapter = new OptionAdapter());
								}
								break;
							case 99:
								// Changing the search type rebuilds the rows so that the third row
								// becomes a district, metro or school picker. The two top rows
								// keep their selection from the fields, while every other row
								// starts again at index 0.
								if(shSelectedSearchType != index) {
									shSelectedSearchType = index;
									initOptionsSHHouse(mTab.getIndex(), shSelectedUseType);
									list.setAdapter(adapter = new OptionAdapter());
								}
								break;
							}
							Log.d(TAG,"onItemClick");
						}
					});
			break;
		}

	}

	/**
	 * Rows are loaded from options when the adapter is built, so a rebuilt options list needs a
	 * new adapter to appear.
	 */
	class OptionAdapter extends ArrayAdapter<SearchOption> {
		public OptionAdapter() {
			super(getBaseContext(), 0);
			addAll(options);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.search_entry_item, null);
			}

			SearchOption so = getItem(position);
			// The tag is set on every bind, including reused views, so a click always reads the
			// option now shown in that row.
			convertView.setTag(so);

			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText(so.label);
			TextView selection = (TextView) convertView
					.findViewById(R.id.selection);
			selection.setText(so.getOptionName());

			return convertView;
		}
	}

	/**
	 * One filter row: label is the shown caption, keyName is the extra name used when searching,
	 * and the selection is either selectIndex into options or featuredIndex for featured types.
	 */
	static class SearchOption implements Serializable {
		private static final long serialVersionUID = -2993308186928301977L;
		public String label;
		public String keyName;
		public List<KeyNameItem> options;
		public int selectIndex;
		
		/**
		 * 0 is a plain list row; 1, 2 and 3 are district, metro and school pickers; 98 is the
		 * second-hand use type and 99 the search type, both of which also carry lists.
		 */
		public int featuredOptionType = 0;
		public int[] featuredIndex = new int[3];

		public SearchOption(String label, String searchKey, List<KeyNameItem> options) {
			super();
			this.label = label;
			this.keyName = searchKey;
			this.options = options;
			this.selectIndex = 0; // default to 'all'
		}

		public SearchOption(String label, String searchKey, int type) {
			// Featured rows have no options list; getOption reads only featuredIndex for types 1
			// to 3.
			this(label, searchKey, null);
			featuredOptionType = type;
		}

		public String getOption(int attributeIndex) {
			String s;
			
			// An attributeIndex above 0 returns the key, otherwise the display name. For example,
			// with options [不限, A, B] and selectIndex 2, getOption(1) returns B's key and
			// getOption(0) returns B's name.
			switch (featuredOptionType) {
			case 1:
				s = attributeIndex > 0 ? ThemeSetting2.sSetting.getDistrictKey(featuredIndex) : ThemeSetting2.sSetting
						.getDistrictName(featuredIndex);
				break;
			case 2:
				s = attributeIndex > 0 ? ThemeSetting2.sSetting.getMetroKey(featuredIndex)
						: ThemeSetting2.sSetting.getMetroName(featuredIndex);
				break;
			case 3:
				s = attributeIndex > 0 ? ThemeSetting2.sSetting.getSchoolKey(featuredIndex)
						: ThemeSetting2.sSetting.getSchoolName(featuredIndex);
				break;
			default:
				s = attributeIndex > 0 ? options.get(selectIndex).key : options
						.get(selectIndex).name;
				break;
			}

			return s;
		}
		
		public String getOptionKey() {
			return getOption(1);
		}
		
		public String getOptionName() {
			return getOption(0);
		}
	}
	
	///////////////////二手房搜索//////////////////
	
	private int shSelectedSearchType = 0;	//初始搜索类型
	/**
	 * These two selections outlive rebuilds, so they carry over between the sale and rent tabs and
	 * survive a change to the other top row.
	 */
	private int shSelectedUseType = 0;	//初始搜索物业类型

	/**
	 * 设置二手房搜索类型
	 */
	private List<KeyNameItem> getSHSearchTypeList() {
		// A selectIndex of 0, 1 or 2 in this list chooses the district, metro or school row in
		// initOptionsSHHouse; the switch there uses the position, not the item number.
		List<KeyNameItem> l = new ArrayList<KeyNameItem>();
		l.add(new KeyNameItem(1, "按区域搜索"));
		l.add(new KeyNameItem(2, "按地铁搜索"));
		l.add(new KeyNameItem(3, "按学校搜索"));
		return l;
	}
	
	/**
	 * 设置二手房物业类型
	 */
	private List<KeyNameItem> getSHSearchUseTypeList() {
		List<KeyNameItem> l = new ArrayList<KeyNameItem>();
		l.add(new KeyNameItem(0, "住宅"));
		l.add(new KeyNameItem(1, "别墅"));
		l.add(new KeyNameItem(2, "写字楼"));
		l.add(new KeyNameItem(3, "商铺"));
		l.add(new KeyNameItem(4, "厂房"));
		return l;
	}
	
	/**
	 * 初始化二手房筛选条件列表
	 */
	private void initOptionsSHHouse(int idx, int viewtype) {
		
		// Rows are built in a fixed order: need, use, location picker, type, price, area, viewing
		// time and sort. These lists are used as given, without a 不限 entry being added.
		options.clear();
		//搜索类型
		SearchOption searchTypeOption = new SearchOption("需求","search_type",getSHSearchTypeList());
		searchTypeOption.featuredOptionType = 99;
		searchTypeOption.selectIndex = shSelectedSearchType;
		options.add(searchTypeOption);
		//物业类型
		SearchOption useTypeOption = new SearchOption("用途","use_type",getSHSearchUseTypeList());
		useTypeOption.featuredOptionType = 98;
		useTypeOption.selectIndex = shSelectedUseType;
		options.add(useTypeOption);
		
		switch(shSelectedSearchType) {
		case 0:
			options.add(new SearchOption("区域", "search_key", 1));//区域
			break;
		case 1:
			options.add(new SearchOption("地铁", "search_key", 2));//地铁
			break;
		case 2:
			options.add(new SearchOption("学校", "search_key", 3));//学校
			break;
		}
		
		// viewtype is the use type, so house (0) and villa (1) label the row 户型, and office, shop
		// and factory label it 类型.
		options.add(new SearchOption(viewtype <= 1 ? "户型" : "类型", "type", TYPE[shSelectedUseType]));
		// The rent tab shows the price row as monthly rent, with the rent price lists.
		options.add(idx == 2 ? new SearchOption("月租", "price", RENT_PRICE[shSelectedUseType])
				: new SearchOption("价格", "price", PRICE[shSelectedUseType]));
		options.add(new SearchOption("面积", "area", AREA[shSelectedUseType]));
		options.add(new SearchOption("看房时间", "access_time", ThemeSetting2.sSetting.access_time));
		options.add(new SearchOption("排序", "orderby", ThemeSetting2.sSetting.orderby));
	}
	
	/**
	 * 初始化花园搜索列表
	 */
	private void initOptionsGarden() {
		options.clear();
		// The garden tab has only a district picker row, which is sent as district.
		options.add(new SearchOption("区域", "district", 1));
	}
	
	@Override
	public void onTabChange(SimpleTab tab, int idx) {
		switch (idx) {
		case 0:
			initOptionsNew();
			break;
		case 1:
		case 2:
			initOptionsSHHouse(idx,shSelectedUseType);
			break;
		case 3:
			initOptionsGarden();
			break;
		}
		// Every tab change rebuilds options and then installs a new adapter over them.
		list.setAdapter(adapter = new OptionAdapter());
	}
}
