/*
 * Drives the second-hand list, the rent list and the same-garden and nearby lists under
 * Robolectric against StubServer, and holds the helpers HouseDetailsTest imports. Lists are
 * checked by their rows' house ids. rows forces a tall layout so every row gets a view, item reads
 * each row's item from its tag, and waitIds idles until the expected number of rows shows. Pickers
 * are driven through the latest dialog: turn taps wheel rows and ok confirms, after which the list
 * reloads with the pick. Clicks are read back through started.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.domain.ThemeSetting2;

import webservice.WebServiceStub;

/** The second-hand and rent lists, through the screens against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseListsTest {

	/**
	 * Same setup as HouseDetailsTest: the server runs and the static ThemeSetting2 is set before
	 * any screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ThemeSetting2.sSetting = new ThemeSetting2(new WebServiceStub().data("themesetting2").getJSONObject(0));
	}

	/** Lays the list out tall enough to show every row (the user scrolls to its end); its rows' views. */
	static List<View> rows(ListView list) {
		// An exact 480 by 100000 px layout leaves no row off screen, so the ListView makes a child
		// view for every adapter row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children whose tag yields no item are skipped. Only rows of the used and rent
			// adapters and open-house promos are counted.
			if (item(list.getChildAt(i)) != null) out.add(list.getChildAt(i));
		}
		return out;
	}

	/** The HouseItem or OpenHouseItem a row shows. */
	static Object item(View row) {
		// Used and rent rows keep a holder in the tag, with the item in its data field. Promo rows
		// keep the OpenHouseItem itself. Any other tag gives null.
		Object tag = row.getTag();
		if (tag instanceof UsedListAdapter.ItemHolder) return ((UsedListAdapter.ItemHolder) tag).data;
		if (tag instanceof RentListAdapter.ItemHolder) return ((RentListAdapter.ItemHolder) tag).data;
		return tag instanceof OpenHouseItem ? tag : null;
	}

	/** The ids of the rows' houses once the list shows COUNT rows. */
	static List<Integer> waitIds(final ListView list, final int count) throws Exception {
		// Waits for an exact count, not a minimum. This is how the first page of 14 rows is told
		// apart from the full list of 18.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == count;
			}
		});
		List<Integer> ids = new ArrayList<Integer>();
		for (View row : rows(list)) {
			Object o = item(row);
			// rows keeps only rows with an item, so anything that is not a HouseItem is an
			// OpenHouseItem.
			ids.add(o instanceof HouseItem ? ((HouseItem) o).house_id : ((OpenHouseItem) o).house_id);
		}
		return ids;
	}

	/** The rows once the promos are in and then, the user scrolling down, the first page. */
	static List<Integer> waitPromosAndFirstPage(final UsedActivity a) throws Exception {
		// The 4 promos arrive first. The 14 rows expected next are those 4 promos plus the first
		// page of 10 houses: 4 + 10 = 14.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.mOpenHouseAdapter.getCount() == 4;
			}
		});
		return waitIds(a.mListView, 14);
	}

	static void click(ListView list, View row) {
		// The row's adapter position is found from its view, so the list's item listener gets the
		// same position a tap would give. The id passed is always 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** In the open picker, turns the wheel ROWS rows on, tapping rows at most 2 from its middle. */
	static void turn(int wheelId, int rows) {
		// Takes the wheel from the most recent dialog, so the picker must already be open.
		WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(wheelId);
		while (rows != 0) {
			// Treats index 5 / 2 = 2 as the middle child and clamps each step to -2..2. For
			// example, rows 3 taps child 4 (step 2), then child 3 (step 1). Rows -3 taps child 0,
			// then child 1.
			int step = Math.max(-2, Math.min(2, rows));
			wheel.getChildAt(5 / 2 + step).performClick();
			rows -= step;
		}
	}

	static void ok() {
		// Confirms the most recent dialog, which applies the pick so the list reloads.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent started(Activity a, Class<?> target) {
		// Consumes the next started intent and fails unless it targets the given class. If no
		// intent was started, it fails with a NullPointerException instead.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(target.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 二手房: the count, pages of 10, each tab its own kind, a row opens its detail with its kind. */
	@Test
	public void usedListPagesAndEachTabListsItsKind() throws Exception {
		// Built with no intent, so the list opens on its house tab with the promos on top.
		UsedActivity a = Robolectric.buildActivity(UsedActivity.class).setup().get();
		// four open-house promos, then (scrolling down) the first page
		assertEquals(14, waitPromosAndFirstPage(a).size());
		// The header counts houses only, so it shows 14 while the list grows to 18 rows with the 4
		// promos.
		assertEquals("共 14 个房源", ((TextView) a.mCounterHeader.findViewById(R.id.counter_text)).getText().toString());
		// The second page brings the remaining 4 houses: 4 promos + 10 + 4 = 18 rows.
		assertEquals(18, waitIds(a.mListView, 18).size());

		// The house list was loaded to its end; the villa tab still loads its own list.
		a.findViewById(R.id.type_tab_shu).performClick();
		// Only villa ids come back, so no promos head this tab.
		assertEquals(Arrays.asList(2001, 2002, 2003, 2004), waitIds(a.mListView, 4));
		View row = rows(a.mListView).get(1);
		click(a.mListView, row);
		Intent i = started(a, UsedDetailsActivity.class);
		assertEquals(2002, ((HouseItem) i.getSerializableExtra("HouseItem")).house_id);
		// The villa tab hands on type 1 along with the row's HouseItem.
		assertEquals(1, i.getIntExtra("type", -1));

		// onMapSwitch is called directly with a view. The used list opens the map with type 2, and
		// the rent list with type 3.
		a.onMapSwitch(a.findViewById(R.id.content));
		assertEquals(2, started(a, GardenMapActivity.class).getIntExtra("type", 0));
		a.findViewById(R.id.search).performClick();
		// Search opens on tab 1 from the used list and on tab 2 from the rent list.
		assertEquals(1, started(a, SearchActivity.class).getIntExtra("init_tab", 0));
	}

	/** The area, price, type and order pickers narrow and order the list and name the picks. */
	@Test
	public void usedPickersNarrowAndOrderTheList() throws Exception {
		// The list is waited to its full 18 rows before any pick is made.
		UsedActivity a = Robolectric.buildActivity(UsedActivity.class).setup().get();
		// loaded to its end first: a page arriving after a pick would join the new list
		waitIds(a.mListView, 18);

		a.findViewById(R.id.category_area).performClick();
		// Wheel steps count from the current pick. The district wheel goes three rows on, then the
		// middle wheel goes two rows on within that district.
		turn(R.id.wheel_left, 3); // 南山区
		turn(R.id.wheel_middle, 2); // 科技园
		ok();
		// the promos are gone once a filter is picked
		assertEquals(Arrays.asList(1008, 1009), waitIds(a.mListView, 2));
		assertEquals("南山区", text(a, R.id.category_area));

		a.findViewById(R.id.category_area).performClick();
		// Turning back by -2 undoes the earlier +2, so the middle wheel sits on its first entry
		// again.
		turn(R.id.wheel_middle, -2); // all of 南山区
		ok();
		assertEquals(Arrays.asList(1007, 1008, 1009, 1010), waitIds(a.mListView, 4));

		// The price pick combines with the district pick, so only 1008 of the four district houses
		// is left.
		a.findViewById(R.id.category_price).performClick();
		turn(R.id.wheel, 3); // 400-600万
		ok();
		assertEquals(Arrays.asList(1008), waitIds(a.mListView, 1));
		assertEquals("400-600万", text(a, R.id.category_price));

		// Each picker is turned back to its start before the next is used, so later checks see the
		// district plus one more pick.
		a.findViewById(R.id.category_price).performClick();
		turn(R.id.wheel, -3);
		ok();
		a.findViewById(R.id.category_type).performClick();
		turn(R.id.wheel, 1); // 一房
		ok();
		assertEquals(Arrays.asList(1009), waitIds(a.mListView, 1));
		assertEquals("一房", text(a, R.id.category_type));

		a.findViewById(R.id.category_type).performClick();
		turn(R.id.wheel, -1);
		ok();
		// Only the order is picked now, with the district still set.
		a.findViewById(R.id.category_order).performClick();
		turn(R.id.wheel, 2); // 价格从高到低
		ok();
		// The order pick reorders the four district houses without narrowing them.
		assertEquals(Arrays.asList(1010, 1007, 1008, 1009), waitIds(a.mListView, 4));
		assertEquals("价格从高到低", text(a, R.id.category_order));
	}

	/** "默认排序" sends its own key, so the list comes back in its default order. */
	@Test
	public void defaultOrderIsNotTheFirstOrder() throws Exception {
		// The rent list is loaded to its 13 rows before the tab is switched, so no late page joins
		// the tab's list.
		RentActivity a = Robolectric.buildActivity(RentActivity.class).setup().get();
		waitIds(a.mListView, 13);
		a.findViewById(R.id.type_tab_lou).performClick();
		assertEquals(Arrays.asList(8001, 8002, 8003, 8004), waitIds(a.mListView, 4));

		a.findViewById(R.id.category_order).performClick();
		turn(R.id.wheel, 1); // 价格从低到高
		ok();
		// Ascending price reorders the four houses to 8002, 8003, 8001, 8004.
		assertEquals(Arrays.asList(8002, 8003, 8001, 8004), waitIds(a.mListView, 4));
		a.findViewById(R.id.category_order).performClick();
		// Back on the first entry, the button falls back to its plain label 排序 instead of naming
		// the picked entry.
		turn(R.id.wheel, -1); // 默认排序
		ok();
		assertEquals("排序", text(a, R.id.category_order));
		assertEquals(Arrays.asList(8001, 8002, 8003, 8004), waitIds(a.mListView, 4));
	}

	/** 租房: monthly rents, rent price bands, a row opens RentDetailsActivity; map and search. */
	@Test
	public void rentListShowsRentsAndOpensRentDetails() throws Exception {
		RentActivity a = Robolectric.buildActivity(RentActivity.class).setup().get();
		waitIds(a.mListView, 13);
		// The first row's price carries the monthly unit.
		assertEquals("12000 元/月", ((TextView) rows(a.mListView).get(0).findViewById(R.id.house_price)).getText().toString());

		a.findViewById(R.id.category_price).performClick();
		// Rent price bands are in 元. Two rows on gives the 2000-4000 band.
		turn(R.id.wheel, 2); // 2000-4000元
		ok();
		assertEquals(Arrays.asList(6003, 6007, 6010, 6012), waitIds(a.mListView, 4));
		assertEquals("2000-4000元", text(a, R.id.category_price));

		click(a.mListView, rows(a.mListView).get(1));
		Intent i = started(a, RentDetailsActivity.class);
		assertEquals(6007, ((HouseItem) i.getSerializableExtra("HouseItem")).house_id);
		// The default rent tab hands on type 0.
		assertEquals(0, i.getIntExtra("type", -1));

		a.onMapSwitch(a.findViewById(R.id.content));
		assertEquals(3, started(a, GardenMapActivity.class).getIntExtra("type", 0));
		a.findViewById(R.id.search).performClick();
		assertEquals(2, started(a, SearchActivity.class).getIntExtra("init_tab", 0));
	}

	/** The open-house promos head the house tab: a promo opens its details, 报名 its enrolment. */
	@Test
	public void promosOpenDetailsAndEnrolment() throws Exception {
		UsedActivity a = Robolectric.buildActivity(UsedActivity.class).setup().get();
		waitPromosAndFirstPage(a);
		// Row 1 is the second promo, since the promos come before the houses.
		View promo = rows(a.mListView).get(1);
		OpenHouseItem item = (OpenHouseItem) item(promo);
		assertEquals(1004, item.house_id);
		// oh_enroll_num shows the enrolment count followed by 人.
		assertEquals("18人", ((TextView) promo.findViewById(R.id.oh_enroll_num)).getText().toString());

		click(a.mListView, promo);
		assertEquals(1004, ((OpenHouseItem) started(a, OpenHouseDetailsActivity.class)
				.getSerializableExtra("OpenHouseItem")).house_id);
		// The 报名 button inside the row is clicked on its own, apart from the row's item click, and
		// hands on house_id.
		promo.findViewById(R.id.oh_btn_enroll).performClick();
		assertEquals(1004, started(a, OpenHouseEnrollActivity.class).getIntExtra("house_id", 0));
	}

	/**
	 * A house's same-garden and nearby lists, for sale and for rent; rows open their own kind's
	 * detail, a row's 电话 dials.
	 */
	@Test
	public void sameGardenAndNearbyLists() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SHHouseListActivity.class);
		i.putExtra("ListType", SHHouseListActivity.ListType.SameGarden);
		i.putExtra("garden_id", 12);
		// isRent false asks for sale houses. The same activity lists rent houses with isRent true.
		i.putExtra("isRent", false);
		SHHouseListActivity a = Robolectric.buildActivity(SHHouseListActivity.class, i).setup().get();
		assertEquals("本楼盘房源", text(a, R.id.top_title));
		// the villas and the factory of 坂田别墅园
		assertEquals(Arrays.asList(2002, 2003, 2004, 5003), waitIds(a.mListView, 4));
		// The factory row 5003 hands on type 4 and still opens UsedDetailsActivity.
		click(a.mListView, rows(a.mListView).get(3));
		Intent detail = started(a, UsedDetailsActivity.class);
		assertEquals(5003, ((HouseItem) detail.getSerializableExtra("HouseItem")).house_id);
		assertEquals(4, detail.getIntExtra("type", -1));
		// a row's 电话 dials its broker
		View row = rows(a.mListView).get(0);
		row.findViewById(R.id.phone).performClick();
		// Dialling uses ACTION_DIAL with the row's own user_phone.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + ((HouseItem) item(row)).user_phone, dial.getDataString());

		i = new Intent(RuntimeEnvironment.getApplication(), SHHouseListActivity.class);
		i.putExtra("ListType", SHHouseListActivity.ListType.SameArea);
		// SameArea goes by a house id given as project_id, plus its use_type.
		i.putExtra("project_id", 6007);
		i.putExtra("use_type", 0);
		i.putExtra("isRent", true);
		a = Robolectric.buildActivity(SHHouseListActivity.class, i).setup().get();
		assertEquals("周边相近", text(a, R.id.top_title));
		// the other rent houses of 南山区
		// (ordered by price: SameArea sends orderby 1)
		assertEquals(Arrays.asList(6008, 6006, 6009), waitIds(a.mListView, 3));
		// Rows of a rent list open RentDetailsActivity.
		click(a.mListView, rows(a.mListView).get(0));
		assertEquals(RentDetailsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
