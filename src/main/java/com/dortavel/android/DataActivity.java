/*
 * Hosts a tabbed data screen in which each tab button swaps in one of several nested fragments,
 * and each fragment queries a web service through WSHelper. The activity tracks the selected tab
 * id and saves it across recreation. It shows a tab by detaching the last fragment and then
 * attaching, or adding, the fragment tagged with that id. The daily, dragon-tiger, sale-rank and
 * price-rank fragments share one shape: onCreateView builds a header and a list wrapped in
 * OverPullWrap, then updateAll sets the date labels and sends a request whose callback replaces
 * the adapter's rows, or clears them when parsing throws. The individual fragment instead loads a
 * ranking once, filters it by search text and shows the figures of the project picked from the
 * filtered list.
 */
package com.dortavel.android;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ArrayAdapter;
import com.dortavel.android.domain.DataDaily;
import com.dortavel.android.domain.ProjectStat;
import com.dortavel.android.util.DatePicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.util.Utils;
import com.dortavel.android.widget.OverPullWrap;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class DataActivity extends BaseActivity {

	/**
	 * Fragment shown by the last showSelectTab call, and null before the first. It is detached
	 * before the next tab is shown, so only one tab's view sits in R.id.content.
	 */
	Fragment lastFragment;

	/**
	 * Only the first entry is read here, as the tab selected by default.
	 */
	static final int[] TAB_IDS = { R.id.tab_daily, R.id.tab_price_rank, R.id.tab_dragon_tiger, R.id.tab_individual };

	/**
	 * Id of the selected tab button. As a decimal string it is also the tag of that tab's
	 * fragment.
	 */
	private int selectTabId = TAB_IDS[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		// A recreated screen (after a rotation) shows the tab it showed, whose fragment is restored.
		if (savedInstanceState != null)
			selectTabId = savedInstanceState.getInt("selectTabId");
		// Marks the current tab button before its fragment is shown.
		findViewById(selectTabId).setSelected(true);
		showSelectTab();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectTabId", selectTabId);
	}

	/**
	 * Finds the selected tab's fragment by its tag and attaches it, or creates the matching
	 * fragment and adds it under that tag. For example, the first switch from daily to price rank
	 * finds no fragment tagged with the price-rank id, so it adds a new PriceRankFragment;
	 * switching back finds the daily fragment by its tag and reattaches it.
	 */
	private void showSelectTab() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (lastFragment != null)
			ft.detach(lastFragment);
		Fragment f = fm.findFragmentByTag(String.valueOf(selectTabId));
		if (f != null) {
			ft.attach(f);
		} else {
			switch (selectTabId) {
				case R.id.tab_daily:
					f = new DailyFragment();
					break;
				case R.id.tab_sale_rank:
					f = new SaleRankFragment();
					break;
				case R.id.tab_price_rank:
					f = new PriceRankFragment();
					break;
				case R.id.tab_dragon_tiger:
					f = new DrangonTigerFragment();
					break;
				case R.id.tab_individual:
					f = new IndividualFragment();
					break;
			}
			ft.add(R.id.content, f, String.valueOf(selectTabId));
		}
		// commit schedules the transaction; lastFragment is recorded at once so the next switch
		// detaches this fragment.
		ft.commit();
		lastFragment = f;
	}

	/**
	 * A tap on the tab already selected does nothing. Any listed tab id moves the selected state
	 * from the old button to v and shows its fragment, and other ids are ignored.
	 */
	public void onClick(View v) {
		if (selectTabId == v.getId())
			return;
		switch (v.getId()) {
			case R.id.tab_daily:
			case R.id.tab_sale_rank:
			case R.id.tab_price_rank:
			case R.id.tab_dragon_tiger:
			case R.id.tab_individual:
				findViewById(selectTabId).setSelected(false);
				v.setSelected(true);
				selectTabId = v.getId();
				showSelectTab();
				break;
		}
	}

	/**
	 * Requests the "sold" ranking with ForceUpdate and only logs the returned array.
	 */
	public void getRanking() {
		SoapObject so = Config.getDatawarehouseRanking();
		so.addProperty("ranking", "sold");
		WSHelper.getData(this, WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray) jobj.nextValue();
					Logger.d(jsa.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static String formatDate(Calendar c) {
		// Calendar.MONTH is zero-based, hence the +1, so a MONTH of 0 prints as 1.
		return String.format("%d年%d月%d日", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Lists DataDaily rows per area for the type chosen in the header (sent as "yt") and one day
	 * (sent as "datebegin").
	 */
	public static class DailyFragment extends Fragment implements View.OnClickListener {

		/**
		 * Day shown and queried. A picked date replaces it, and getDailyData moves it while no
		 * date has been picked.
		 */
		Calendar c;
		/**
		 * Id of the selected type button, whose text is sent as "yt".
		 */
		int selectId;
		TextView headDate, listDate;
		ListView mListView;
		OverPullWrap pullWrap;
		ArrayAdapter<DataDaily> adapter;

		static final int[] typeIds = { R.id.type_zz, R.id.type_sy, R.id.type_xzl };
		/**
		 * Set when the date label is tapped, even before a date is picked. It is never reset, so
		 * from then on getDailyData keeps c as it is.
		 */
		boolean hasSelectedDate = false;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
			// Every view build starts again from today and the first type, while the adapter kept
			// in its field is reused.
			c = Calendar.getInstance();
			selectId = R.id.type_zz;
			mListView = (ListView) inflater.inflate(R.layout.list_project, null);
			View lHead = inflater.inflate(R.layout.data_daily_list_head, null);
			listDate = (TextView) lHead.findViewById(R.id.list_head_date);
			// The header is added before setAdapter, which older Android versions require.
			mListView.addHeaderView(lHead);
			mListView.setDividerHeight(0);
			mListView.setCacheColorHint(Color.WHITE);
			View head = inflater.inflate(R.layout.data_daily_head, null);
			head.findViewById(R.id.type_zz).setOnClickListener(this);
			head.findViewById(R.id.type_sy).setOnClickListener(this);
			head.findViewById(R.id.type_xzl).setOnClickListener(this);
			headDate = (TextView) head.findViewById(R.id.date);
			headDate.setOnClickListener(this);
			head.findViewById(selectId).setSelected(true);
			// pullWrap holds head and the list and is the fragment's root view, so the type
			// buttons are later found through it.
			pullWrap = new OverPullWrap(container.getContext(), head, null, mListView);
			// The adapter is built once per fragment instance, so after a detach and attach the
			// old rows show until the new response arrives.
			if (adapter == null) {
				adapter = new ArrayAdapter<DataDaily>(getActivity(), R.layout.data_daily_list_item, 0) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null)
							convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_daily_list_item, null);
						DataDaily dd = getItem(position);
						TextView tv = (TextView) convertView.findViewById(R.id.area);
						// Row 0 gets colour 0xFFF26521 in every column; other rows use black for
						// the area and 0xFF00AEEF for the figures.
						tv.setTextColor(position == 0 ? 0xFFF26521 : Color.BLACK);
						tv.setText(dd.area);
						tv = (TextView) convertView.findViewById(R.id.pjprice);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						// Two decimals with the default locale, e.g. 12345.678 becomes "12345.68".
						tv.setText(String.format("%.2f", dd.pjprice));
						tv = (TextView) convertView.findViewById(R.id.cjcount);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						tv.setText(String.valueOf(dd.cjcount));
						tv = (TextView) convertView.findViewById(R.id.cjprice);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						// cjprice is narrowed to float for Utils.toBigNumberString.
						tv.setText(Utils.toBigNumberString((float) dd.cjprice));
						tv = (TextView) convertView.findViewById(R.id.cjsize);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						tv.setText(String.valueOf(dd.cjsize));
						return convertView;
					}
				};
			}
			mListView.setAdapter(adapter);
			updateAll();
			return pullWrap;
		}

		@Override
		public void onClick(View v) {
			// A tap on the type already selected is ignored. The date id never equals a type id,
			// so date taps always get through.
			if (selectId == v.getId())
				return;
			switch (v.getId()) {
				case R.id.type_zz:
				case R.id.type_sy:
				case R.id.type_xzl:
					// The head lives inside pullWrap, so the old type button is looked up there.
					pullWrap.findViewById(selectId).setSelected(false);
					v.setSelected(true);
					selectId = v.getId();
					updateAll();
					break;
				case R.id.date:
					hasSelectedDate = true;
					Calendar now = Calendar.getInstance();
					int minYear = now.get(Calendar.YEAR) - 10;
					int maxYear = now.get(Calendar.YEAR);
					// The picker allows years from ten before the current year up to the current
					// one and starts at c.
					new DatePicker(getActivity(), minYear, maxYear, c).show(new DatePicker.OnDatePickListener() {

						@Override
						public void onDatePicked(Calendar cc) {
							// The picked calendar replaces c, and updateAll then refetches and
							// relabels.
							c = cc;
							updateAll();
						}
					});
					break;
			}
		}

		/**
		 * The request comes first: getDailyData moves c to the day it queries, so the labels show
		 * that day.
		 */
		protected void updateAll() {
			getDailyData();
			String dStr = formatDate(c);
			headDate.setText(dStr);
			listDate.setText(dStr);
		}

		public void getDailyData() {
			SoapObject so = Config.getDatawarehouseAreafix();
			// d is the same object as c, not a copy, so setting d's time also moves c.
			Calendar d = c;
			if (!hasSelectedDate) {
				// without a picked date, query two days back
				Date date = new Date(System.currentTimeMillis() - 86400 * 2000L);
				d.setTime(date);
			}
			// Zero-padded month and day, e.g. MONTH 2 and day 5 give "-03-05" after the year.
			String strDate = String.format("%d-%02d-%02d", d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
			so.addProperty("datebegin", strDate);
			// The visible text of the selected button is the value sent, so the layout's wording
			// is the request value.
			so.addProperty("yt", ((TextView) pullWrap.findViewById(selectId)).getText().toString());
			WSHelper.getData(getActivity(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

				@Override
				public void onResult(JSONTokener jobj) {
					try {
						// A response that is not a JSON array makes the cast throw, which lands in
						// the catch and empties the list.
						JSONArray jsa = (JSONArray) jobj.nextValue();
						List<DataDaily> list = DataDaily.parseArray(jsa);
						// Clearing before addAll leaves only the latest response's rows.
						adapter.clear();
						adapter.addAll(list);
					} catch (Exception e) {
						adapter.clear();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Lists ProjectStat rows for one district over the month, quarter or year that ends on the
	 * chosen date.
	 */
	public static class DrangonTigerFragment extends Fragment implements View.OnClickListener {

		/**
		 * c and selectId are set in field initialisers, not in onCreateView, so they keep their
		 * values across detach and attach.
		 */
		Calendar c = Calendar.getInstance();
		int selectId = R.id.range_month;
		TextView headDate, listDate, headDistrict;
		ListView mListView;
		OverPullWrap pullWrap;
		ArrayAdapter<ProjectStat> adapter;
		/**
		 * Index into districts. That name is shown and sent as "szq".
		 */
		int selectDistrict = 0;

		static final int[] typeIds = { R.id.range_month, R.id.range_quater, R.id.range_year };
		/**
		 * Each name is both the label shown and the value sent.
		 */
		static final String[] districts = { "福田", "罗湖", "南山", "宝安", "龙岗", "盐田" };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
			mListView = (ListView) inflater.inflate(R.layout.list_project, null);
			View lHead = inflater.inflate(R.layout.data_dt_list_head, null);
			listDate = (TextView) lHead.findViewById(R.id.list_head_date);
			mListView.addHeaderView(lHead);
			mListView.setDividerHeight(0);
			mListView.setCacheColorHint(Color.WHITE);
			View head = inflater.inflate(R.layout.data_dt_head, null);
			head.findViewById(R.id.range_month).setOnClickListener(this);
			head.findViewById(R.id.range_quater).setOnClickListener(this);
			head.findViewById(R.id.range_year).setOnClickListener(this);
			headDate = (TextView) head.findViewById(R.id.date);
			headDate.setOnClickListener(this);
			headDistrict = (TextView) head.findViewById(R.id.district);
			headDistrict.setOnClickListener(this);
			// Marks the range button that is kept across view rebuilds.
			head.findViewById(selectId).setSelected(true);
			pullWrap = new OverPullWrap(container.getContext(), head, null, mListView);
			if (adapter == null) {
				adapter = new ArrayAdapter<ProjectStat>(getActivity(), R.layout.data_dt_list_item, 0) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null)
							convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_dt_list_item, null);
						ProjectStat item = getItem(position);
						TextView tv = (TextView) convertView.findViewById(R.id.rank);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF97A59F);
						// The rank is the adapter position plus one. ListView wraps the adapter
						// for its header, so the header is not counted.
						tv.setText(String.valueOf(position + 1));
						tv = (TextView) convertView.findViewById(R.id.cjsize);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						tv.setText(Utils.formatPrice(item.cjsize));
						tv = (TextView) convertView.findViewById(R.id.project_name);
						tv.setText(item.projectname);
						tv = (TextView) convertView.findViewById(R.id.pjprice);
						tv.setText(Utils.formatPrice(item.pjprice));
						tv = (TextView) convertView.findViewById(R.id.cjcount);
						tv.setText(String.valueOf(item.cjcount));
						return convertView;
					}

				};
			}
			mListView.setAdapter(adapter);
			updateAll();
			return pullWrap;
		}

		@Override
		public void onClick(View v) {
			// The date and district ids never equal a range id, so taps on them always pass this
			// check.
			if (selectId == v.getId())
				return;
			switch (v.getId()) {
				case R.id.range_month:
				case R.id.range_quater:
				case R.id.range_year:
					pullWrap.findViewById(selectId).setSelected(false);
					v.setSelected(true);
					selectId = v.getId();
					updateAll();
					break;
				case R.id.date:
					Calendar now = Calendar.getInstance();
					int minYear = now.get(Calendar.YEAR) - 10;
					int maxYear = now.get(Calendar.YEAR);
					new DatePicker(getActivity(), minYear, maxYear, c).show(new DatePicker.OnDatePickListener() {

						@Override
						public void onDatePicked(Calendar cc) {
							c = cc;
							updateAll();
						}
					});
					break;
				case R.id.district:
					// The picker starts at the current district. The picked index relabels the
					// screen and refetches.
					new ObjectPicker<String>(getActivity(), districts, selectDistrict).show(new ObjectPicker.OnObjectPickListener() {

						@Override
						public void onObjectPicked(int index) {
							selectDistrict = index;
							updateAll();
						}
					});
					break;
			}
		}

		protected void updateAll() {
			String dStr = formatDate(c);
			headDate.setText(dStr);
			headDistrict.setText(districts[selectDistrict]);
			// The list head shows the date and the district separated by four spaces.
			listDate.setText(dStr + "    " + districts[selectDistrict]);
			getDragonTiger();
		}

		/**
		 * Sends the chosen date as "dateend" and the date one, three or twelve months earlier as
		 * "datebegin".
		 */
		public void getDragonTiger() {
			SoapObject so = Config.getDatawarehouseDrangonTiger();
			// This local c shadows the field. The field's time is copied into it, so shifting
			// months leaves the field untouched.
			Calendar c = Calendar.getInstance();
			c.setTime(this.c.getTime());
			// dateend is added before the shift, as a Date object.
			so.addProperty("dateend", c.getTime());
			switch (selectId) {
				case R.id.range_month:
					// Calendar clamps the day: from the 31st of a month, going back into a 30-day
					// month gives its 30th.
					c.add(Calendar.MONTH, -1);
					break;
				case R.id.range_quater:
					c.add(Calendar.MONTH, -3);
					break;
				case R.id.range_year:
					c.add(Calendar.MONTH, -12);
					break;
			}
			so.addProperty("datebegin", c.getTime());
			so.addProperty("szq", districts[selectDistrict]);
			WSHelper.getData(getActivity(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {
				@Override
				public void onResult(JSONTokener jobj) {
					try {
						JSONArray jsa = (JSONArray) jobj.nextValue();
						List<ProjectStat> list = ProjectStat.parseArray(jsa);
						adapter.clear();
						adapter.addAll(list);
					} catch (Exception e) {
						adapter.clear();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Ranks projects by the value sent as "sold", as of the chosen date (sent as "dateend"). The
	 * date is shown in the header and list head.
	 */
	public static class SaleRankFragment extends Fragment implements View.OnClickListener {
		/**
		 * Reset to today on every view build.
		 */
		Calendar c;
		TextView headDate, listDate;
		ListView mListView;
		OverPullWrap pullWrap;
		ArrayAdapter<ProjectStat> adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
			c = Calendar.getInstance();
			mListView = (ListView) inflater.inflate(R.layout.list_project, null);
			View lHead = inflater.inflate(R.layout.data_sale_rank_list_head, null);
			listDate = (TextView) lHead.findViewById(R.id.list_head_date);
			mListView.addHeaderView(lHead);
			mListView.setDividerHeight(0);
			mListView.setCacheColorHint(Color.WHITE);
			View head = inflater.inflate(R.layout.data_sale_rank_head, null);
			// This head has only the date control, so onClick handles only R.id.date.
			headDate = (TextView) head.findViewById(R.id.date);
			headDate.setOnClickListener(this);
			pullWrap = new OverPullWrap(container.getContext(), head, null, mListView);
			if (adapter == null) {
				adapter = new ArrayAdapter<ProjectStat>(getActivity(), R.layout.data_sale_rank_list_item, 0) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null)
							convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_sale_rank_list_item, null);
						ProjectStat item = getItem(position);
						TextView tv = (TextView) convertView.findViewById(R.id.rank);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF97A59F);
						tv.setText(String.valueOf(position + 1));
						tv = (TextView) convertView.findViewById(R.id.cjsize);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF00AEEF);
						// Only the rank, the formatted cjsize and the name are shown.
						tv.setText(Utils.formatPrice(item.cjsize));
						tv = (TextView) convertView.findViewById(R.id.project_name);
						tv.setText(item.projectname);
						return convertView;
					}

				};
			}
			mListView.setAdapter(adapter);
			updateAll();
			return pullWrap;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.date:
					Calendar now = Calendar.getInstance();
					int minYear = now.get(Calendar.YEAR) - 10;
					int maxYear = now.get(Calendar.YEAR);
					new DatePicker(getActivity(), minYear, maxYear, c).show(new DatePicker.OnDatePickListener() {

						@Override
						public void onDatePicked(Calendar cc) {
							c = cc;
							updateAll();
						}
					});
					break;
			}
		}

		protected void updateAll() {
			String dStr = formatDate(c);
			headDate.setText(dStr);
			listDate.setText(dStr);
			// The labels are set before the request so they show the new date at once.
			getRanking();
		}

		public void getRanking() {
			SoapObject so = Config.getDatawarehouseRanking();
			so.addProperty("ranking", "sold");
			// c's Date is sent as the ranking date, with ForceUpdate so each date change asks the
			// service again.
			so.addProperty("dateend", c.getTime());
			WSHelper.getData(getActivity(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

				@Override
				public void onResult(JSONTokener jobj) {
					try {
						JSONArray jsa = (JSONArray) jobj.nextValue();
						List<ProjectStat> list = ProjectStat.parseArray(jsa);
						adapter.clear();
						adapter.addAll(list);
					} catch (Exception e) {
						adapter.clear();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Ranks projects by the value sent as "price", as of the chosen date (sent as "dateend"). It
	 * reuses the sale-rank head layout for its date control.
	 */
	public static class PriceRankFragment extends Fragment implements View.OnClickListener {
		Calendar c;
		TextView headDate, listDate;
		ListView mListView;
		OverPullWrap pullWrap;
		ArrayAdapter<ProjectStat> adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
			c = Calendar.getInstance();
			mListView = (ListView) inflater.inflate(R.layout.list_project, null);
			View lHead = inflater.inflate(R.layout.data_price_rank_list_head, null);
			listDate = (TextView) lHead.findViewById(R.id.list_head_date);
			mListView.addHeaderView(lHead);
			mListView.setDividerHeight(0);
			mListView.setCacheColorHint(Color.WHITE);
			// Reuses the sale-rank head layout, which provides the R.id.date label.
			View head = inflater.inflate(R.layout.data_sale_rank_head, null);
			headDate = (TextView) head.findViewById(R.id.date);
			headDate.setOnClickListener(this);
			pullWrap = new OverPullWrap(container.getContext(), head, null, mListView);
			if (adapter == null) {
				adapter = new ArrayAdapter<ProjectStat>(getActivity(), R.layout.data_price_rank_list_item, 0) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null)
							convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_price_rank_list_item, null);

						ProjectStat item = getItem(position);
						TextView tv = (TextView) convertView.findViewById(R.id.rank);
						tv.setTextColor(position == 0 ? 0xFFF26521 : 0xFF97A59F);
						tv.setText(String.valueOf(position + 1));
						tv = (TextView) convertView.findViewById(R.id.project_name);
						tv.setText(item.projectname);
						tv = (TextView) convertView.findViewById(R.id.pjprice);
						// Raw String.valueOf values, where the other fragments use
						// Utils.formatPrice.
						tv.setText(String.valueOf(item.pjprice));
						tv = (TextView) convertView.findViewById(R.id.cjsize);
						tv.setText(String.valueOf(item.cjsize));
						return convertView;
					}

				};
			}
			mListView.setAdapter(adapter);
			updateAll();
			return pullWrap;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.date:
					Calendar now = Calendar.getInstance();
					int minYear = now.get(Calendar.YEAR) - 10;
					int maxYear = now.get(Calendar.YEAR);
					new DatePicker(getActivity(), minYear, maxYear, c).show(new DatePicker.OnDatePickListener() {

						@Override
						public void onDatePicked(Calendar cc) {
							c = cc;
							updateAll();
						}
					});
					break;
			}
		}

		protected void updateAll() {
			String dStr = formatDate(c);
			headDate.setText(dStr);
			listDate.setText(dStr);
			getRanking();
		}

		public void getRanking() {
			SoapObject so = Config.getDatawarehouseRanking();
			// Same request as SaleRankFragment except that the ranking value is "price".
			so.addProperty("ranking", "price");
			so.addProperty("dateend", c.getTime());
			WSHelper.getData(getActivity(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

				@Override
				public void onResult(JSONTokener jobj) {
					try {
						JSONArray jsa = (JSONArray) jobj.nextValue();
						List<ProjectStat> list = ProjectStat.parseArray(jsa);
						adapter.clear();
						adapter.addAll(list);
					} catch (Exception e) {
						adapter.clear();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Loads the price ranking once, lets the user narrow it by a search string, and shows the
	 * figures of the project picked from the narrowed list.
	 */
	public static class IndividualFragment extends Fragment implements View.OnClickListener, ObjectPicker.OnObjectPickListener {

		EditText inputEditText;
		Handler mHandler;

		/**
		 * Null until getData's callback succeeds, and the source that filterProject reads.
		 */
		List<ProjectStat> mAllProjects;

		/**
		 * List offered by the picker and indexed by mIndex. After loading it is the same list
		 * object as mAllProjects until the first filter.
		 */
		List<ProjectStat> mFilteredProjects = new ArrayList<ProjectStat>();

		/**
		 * Index of the last pick in mFilteredProjects. It is kept when the list is refiltered, and
		 * updateDisplay checks it against the list size before use.
		 */
		int mIndex = 0;

		/**
		 * Posted through mHandler and reads its views from getView().
		 */
		Runnable updateDisplay = new Runnable() {

			@Override
			public void run() {
				// the picked project's figures; a pick from an empty list changes nothing
				if (mIndex >= mFilteredProjects.size())
					return;
				View v = getView();
				ProjectStat ps = mFilteredProjects.get(mIndex);
				((TextView) v.findViewById(R.id.selector)).setText(ps.projectname);
				((TextView) v.findViewById(R.id.jj)).setText(Utils.formatPrice(ps.pjprice));
				((TextView) v.findViewById(R.id.ysts)).setText(String.valueOf(ps.cjcount));
				((TextView) v.findViewById(R.id.ysmj)).setText(Utils.formatPrice(ps.cjsize));
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
			View v = inflater.inflate(R.layout.frag_data_individual, null);
			inputEditText = (EditText) v.findViewById(R.id.input);
			// When the layout has no input field, no search listener is set and the full list
			// stays offered.
			if (inputEditText != null) {
				inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the Search action filters and consumes the event; other actions
						// return false for default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							filterProject(String.valueOf(v.getText()));
							return true;
						}
						return false;
					}
				});
			}
			TextView tv = (TextView) v.findViewById(R.id.selector);
			tv.setOnClickListener(this);
			// Title taps reach onClick, where no case matches, so they are ignored.
			tv = (TextView) v.findViewById(R.id.title);
			tv.setOnClickListener(this);
			// Created in onCreateView on the main thread, so the posts run there.
			mHandler = new Handler();
			return v;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			getData();
		}

		void getData() {
			SoapObject so = Config.getDatawarehouseRanking();
			so.addProperty("ranking", "price");
			// CacheFirst, unlike the other tabs' ForceUpdate, and no date is sent.
			WSHelper.getData(getActivity(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

				@Override
				public void onResult(JSONTokener jobj) {
					try {
						JSONArray jsa = (JSONArray) jobj.nextValue();
						List<ProjectStat> list = ProjectStat.parseArray(jsa);
						mAllProjects = list;
						// Both fields point at the same parsed list.
						mFilteredProjects = list;
						AnimationHelper.fadeinViews(2, getView());
					} catch (Exception e) {
						// On failure both lists keep their old values, so before any success the
						// picker offers an empty list.
						Logger.e("DataActivity", e);
					}
				}
			});
		}

		/**
		 * Keeps projects whose name contains filter, case-sensitively: "ab" keeps "xaby" but not
		 * "AB". An empty filter keeps them all, and before loading nothing happens.
		 */
		public void filterProject(String filter) {
			if (mAllProjects != null) {
				mFilteredProjects = new ArrayList<ProjectStat>();
				for (ProjectStat ps : mAllProjects) {
					if (ps.projectname.contains(filter)) {
						mFilteredProjects.add(ps);
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.selector:
					// The picker gets the current filtered list and the last index, and this
					// fragment receives the pick.
					new ObjectPicker<ProjectStat>(getActivity(), mFilteredProjects, mIndex).show(this);
					break;
			}
		}

		@Override
		public void onObjectPicked(int index) {
			mIndex = index;
			mHandler.post(updateDisplay);
		}
	}
}
