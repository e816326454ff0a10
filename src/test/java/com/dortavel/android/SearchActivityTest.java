/*
 * Robolectric tests of SearchActivity's tabs. Each drives the option list through row, pick and
 * done, then checks which list screen the footer button starts and what that screen lists. row
 * measures and lays out the ListView tall enough for every option row to be a child, then finds
 * the row tagged with a SearchOption of the given label. pick clicks that row, turns one wheel or
 * three through HouseListsTest, then presses OK. Both theme settings are set before each test.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;

import webservice.WebServiceStub;

/** 搜索: each tab's picks open its list screen, which lists only the matches. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Both settings are static and shared across tests, so each test resets them from the
		// first object of the same data.
		ThemeSetting.sSetting = new ThemeSetting(new WebServiceStub().data("themesetting").getJSONObject(0));
		ThemeSetting2.sSetting = new ThemeSetting2(new WebServiceStub().data("themesetting2").getJSONObject(0));
	}

	/** 新房: a keyword and every pick reach ProjectListActivity. */
	@Test
	public void newTabListsTheMatchingProjects() throws Exception {
		// A negative tab leaves init_tab out, so the screen opens on its default tab.
		SearchActivity a = open(-1);
		type(a, "花园");
		pick(a, "区域", 3); // 南山区
		pick(a, "类型", 1); // 住宅
		pick(a, "价格", 5); // 6万以上
		pick(a, "地铁", 1); // 1号线
		pick(a, "销售状态", 1); // 热销
		assertEquals("南山区", shown(a, "区域"));
		// The list screen's 搜索 list, page 1, must hold only 后海湾, the one project matching the
		// keyword and all five picks.
		Intent i = done(a, ProjectListActivity.class);
		assertEquals(Arrays.asList("后海湾"),
				NewHouseListsTest.names(NewHouseListsTest.projects(NewHouseListsTest.projectList(i, "搜索", 1))));
	}

	/** 二手房: by area with type and order; by metro with 用途, price, area and viewing time. */
	@Test
	public void usedTabListsTheMatchingSales() throws Exception {
		SearchActivity a = open(1);
		// Two turns move only the left and middle wheels; the right wheel keeps its position.
		pick(a, "区域", 1, 0); // 福田区 全部
		pick(a, "户型", 3); // 三房
		pick(a, "排序", 1); // 价格从高到低
		// houses opens SHHouseListActivity with the intent and waits for two ids, expected as 1001
		// then 1004.
		assertEquals(Arrays.asList(1001, 1004), houses(done(a, SHHouseListActivity.class), 2));

		pick(a, "用途", 2); // 写字楼
		pick(a, "需求", 1); // 按地铁搜索
		pick(a, "地铁", 1, 0); // 1号线 车公庙
		pick(a, "价格", 2); // 300-1000万
		pick(a, "面积", 2); // 100-300平米
		pick(a, "看房时间", 1); // 随时看房
		assertEquals("车公庙", shown(a, "地铁"));
		Intent i = done(a, SHHouseListActivity.class);
		// The default passed is true, so the check fails when isRent is missing as well as when it
		// is true.
		assertFalse(i.getBooleanExtra("isRent", true));
		assertEquals(Arrays.asList(3001), houses(i, 1));
	}

	/** 租房: the chosen school (南山区 中学 南山中学) and a monthly rent pick the rentals. */
	@Test
	public void rentTabListsTheMatchingRentalsBySchool() throws Exception {
		SearchActivity a = open(2);
		pick(a, "需求", 2); // 按学校搜索
		// With 按学校搜索 chosen and no school yet, the search key sent is 0000.
		assertEquals("0000", done(a, SHHouseListActivity.class).getStringExtra("search_key")); // 不限
		// Three turns set the left, middle and right wheels in order.
		pick(a, "学校", 2, 1, 0);
		assertEquals("南山中学", shown(a, "学校"));
		pick(a, "月租", 3);
		assertEquals("4000-8000元", shown(a, "月租"));
		Intent i = done(a, SHHouseListActivity.class);
		assertEquals("S2M1", i.getStringExtra("search_key"));
		assertTrue(i.getBooleanExtra("isRent", false));
		assertEquals(Arrays.asList(6008), houses(i, 1));
	}

	/** 小区: a keyword and a district open the matching gardens. */
	@Test
	public void gardenTabListsTheMatchingGardens() throws Exception {
		SearchActivity a = open(-1);
		a.findViewById(R.id.type_tab_garden).performClick();
		type(a, "花园");
		pick(a, "区域", 5, 0); // 龙岗区 全部
		// The intent done captured is replayed into GardenListActivity, and
		// GardenOpenHouseTest.gardenIds reads the ids from its list.
		GardenListActivity g = Robolectric.buildActivity(GardenListActivity.class, done(a, GardenListActivity.class))
				.setup().get();
		assertEquals(Arrays.asList(11), GardenOpenHouseTest.gardenIds(g, 1));
	}

	/** The used and rent screens' search buttons open search on their tab, also when it is reused. */
	@Test
	public void searchButtonOpensItsTabAlsoTheSecondTime() throws Exception {
		// The controller is kept so newIntent can deliver later intents to the same instance, as
		// when the screen is reused.
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, searchFrom(UsedActivity.class))
				.setup();
		SearchActivity a = c.get();
		assertEquals(1, a.mTab.getIndex());
		c.newIntent(searchFrom(RentActivity.class));
		assertEquals(2, a.mTab.getIndex());
		assertTrue(a.findViewById(R.id.type_tab_rent).isSelected());
		// The result is ignored; the call fails with an AssertionError unless the rent tab now has
		// a 月租 row.
		shown(a, "月租");
		c.newIntent(searchFrom(UsedActivity.class));
		assertEquals(1, a.mTab.getIndex());
	}

	// ---- helpers

	static Intent searchFrom(Class<? extends Activity> screen) {
		// Builds the list screen and clicks its search button; HouseListsTest.started returns the
		// SearchActivity intent it starts.
		Activity s = Robolectric.buildActivity(screen).setup().get();
		s.findViewById(R.id.search).performClick();
		return HouseListsTest.started(s, SearchActivity.class);
	}

	/** The search screen as BaseActivity.onSearch starts it, with init_tab TAB unless negative. */
	static SearchActivity open(int tab) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		// Only a TAB of zero or more adds init_tab.
		if (tab >= 0) i.putExtra("init_tab", tab);
		return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
	}

	static void type(SearchActivity a, String keyword) {
		((TextView) a.findViewById(R.id.search_input)).setText(keyword);
	}

	static View row(SearchActivity a, String label) {
		ListView list = a.list;
		// A 480 by 100000 px exact measure and layout makes the list create every row as a child
		// for getChildAt; a normal height would create only the visible ones.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// Rows without a SearchOption tag are skipped, and the first label match wins.
			if (tag instanceof SearchActivity.SearchOption && ((SearchActivity.SearchOption) tag).label.equals(label))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + label);
	}

	static String shown(SearchActivity a, String label) {
		return ((TextView) row(a, label).findViewById(R.id.selection)).getText().toString();
	}

	/** Taps the row LABEL, turns its picker's wheels (one, or left, middle, right) and presses OK. */
	static void pick(SearchActivity a, String label, int... turns) {
		View row = row(a, label);
		a.list.performItemClick(row, a.list.getPositionForView(row), 0);
		// One turn means the single-wheel picker. Any other count uses the three wheel ids in
		// order, so there can be one to three turns.
		int[] wheels = turns.length == 1 ? new int[] { R.id.wheel }
				: new int[] { R.id.wheel_left, R.id.wheel_middle, R.id.wheel_right };
		for (int i = 0; i < turns.length; i++)
			HouseListsTest.turn(wheels[i], turns[i]);
		HouseListsTest.ok();
	}

	/** Presses the footer's search button; the list screen it starts. */
	static Intent done(SearchActivity a, Class<?> target) {
		// row is called only for its measure and layout, so the list's done button is laid out
		// before findViewById looks for it.
		row(a, a.options.get(0).label);
		a.list.findViewById(R.id.done).performClick();
		return HouseListsTest.started(a, target);
	}

	static List<Integer> houses(Intent i, int count) throws Exception {
		SHHouseListActivity l = Robolectric.buildActivity(SHHouseListActivity.class, i).setup().get();
		// Opens the rental or sale list with the intent and waits through HouseListsTest.waitIds
		// for COUNT ids from its list.
		return HouseListsTest.waitIds(l.mListView, count);
	}
}
