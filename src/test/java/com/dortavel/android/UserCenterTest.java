/*
 * Exercises the user centre against the web-service stub. A shared scenario opens detail screens
 * and taps their favourite buttons; the tests then read the counts and the favourites and history
 * lists, open rows, and delete entries in edit mode. The static helpers lay a ListView out in full
 * and read each row's item id from its holder tag, so lists can be compared as sorted id lists.
 * setUp makes sure the stub server is running and fills the static theme settings from fixture
 * data before any screen is built.
 */
package com.dortavel.android;

import static com.dortavel.android.HouseDetailsTest.waitText;
import static com.dortavel.android.HouseListsTest.started;
import static com.dortavel.android.HouseListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dortavel.android.adapter.GardenListAdapter;
import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.persist.UserDB;

import webservice.WebServiceStub;

/** The user centre: its counts, favourites and history, after using the detail screens. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	/**
	 * Used only to read fixture records through data and byId; it is never started here, and the
	 * served copy is the one StubServer holds.
	 */
	WebServiceStub data = new WebServiceStub();

	/**
	 * The order of the tabs fixes the order of the per-tab id lists the tests compare: projects,
	 * used houses, rents, gardens.
	 */
	static final int[] TABS = { R.id.type_tab_new, R.id.type_tab_used, R.id.type_tab_rent, R.id.type_tab_garden };

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ThemeSetting.sSetting = new ThemeSetting(data.data("themesetting").getJSONObject(0));
		ThemeSetting2.sSetting = new ThemeSetting2(data.data("themesetting2").getJSONObject(0));
	}

	/**
	 * On the detail screens: views projects 107 and 108, houses 1001, 1003, 1007, rent 6001 and
	 * garden 2, and favourites 107, 1003, 1007, 6001 and 2.
	 */
	void viewAndFavourite() throws Exception {
		for (String name : new String[] { "蛇口海景", "科技园公馆" }) {
			final Project p = ProjectActivityTest.listed(name);
			ProjectActivity a = ProjectActivityTest.open(p);
			// Waits for the project's history row before going on, so the next screen and the
			// later counts see it.
			StubServer.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return UserDB.shareDB.isInHistoryTable("project", String.valueOf(p.id));
				}
			});
			if (p.id == 107) a.findViewById(R.id.fav).performClick();
		}
		for (int id : new int[] { 1001, 1003, 1007 }) {
			Activity a = HouseDetailsTest.open(UsedDetailsActivity.class, house("secondhand_house", id), 0);
			if (id != 1001) a.findViewById(R.id.fav).performClick();
		}
		HouseDetailsTest.open(RentDetailsActivity.class, house("rent_house", 6001), 0).findViewById(R.id.fav).performClick();
		// as the garden list opens it
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GardenDetailsActivity.class);
		i.putExtra("garden_id", 2);
		i.putExtra("GardenItem", new GardenItem(data.byId("gardens", "garden_id", "2")));
		Robolectric.buildActivity(GardenDetailsActivity.class, i).setup().get().findViewById(R.id.fav).performClick();
	}

	/**
	 * Builds the item from the fixture record in file whose house_id matches, compared as a
	 * string.
	 */
	HouseItem house(String file, int id) throws Exception {
		return new HouseItem(data.byId(file, "house_id", String.valueOf(id)));
	}

	/** The rows of the list, laid out in full. */
	static List<View> rows(ListView list) {
		// Measuring and laying out at 480 by 100000 pixels, both exact, gives the list room for
		// every row, so getChildAt reaches all of them and not only the rows a real screen would
		// fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
		return out;
	}

	/** The id of the item a row shows. */
	static int id(View row) {
		// Each adapter's ItemHolder sits in the row's tag; a tag that is none of the first three
		// is cast to the garden holder, so a row of any other kind fails with a
		// ClassCastException.
		Object h = row.getTag();
		if (h instanceof ProjectListAdapter.ItemHolder) return ((ProjectListAdapter.ItemHolder) h).data.id;
		if (h instanceof UsedListAdapter.ItemHolder) return ((UsedListAdapter.ItemHolder) h).data.house_id;
		if (h instanceof RentListAdapter.ItemHolder) return ((RentListAdapter.ItemHolder) h).data.house_id;
		return ((GardenListAdapter.ItemHolder) h).data.garden_id;
	}

	/** The ids of the items the rows show, sorted. */
	static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (View row : rows(list)) ids.add(id(row));
		// Sorted so that the comparison does not depend on the order in which the adapter shows
		// its rows.
		Collections.sort(ids);
		return ids;
	}

	static View row(ListView list, int id) {
		for (View row : rows(list)) {
			if (id(row) == id) return row;
		}
		throw new AssertionError("no row " + id);
	}

	static Intent open(Activity a, ListView list, View row) {
		// Clicks at the row's own position. getNextStartedActivity takes the oldest unread started
		// intent off Robolectric's queue, so earlier starts left unread would come back first, and
		// it gives null when there is none.
		list.performItemClick(row, list.getPositionForView(row), 0);
		return shadowOf(a).getNextStartedActivity();
	}

	static int deleteButtons(ListView list) {
		int n = 0;
		for (View row : rows(list)) {
			// findViewById finds a view whatever its visibility, so this counts rows whose layout
			// holds a delete button at all; the tests expect none outside edit mode.
			if (row.findViewById(R.id.delete_item_btn) != null) n++;
		}
		return n;
	}

	/** The user centre shows what was favourited, viewed and enrolled; each section opens its list. */
	@Test
	public void userCentreCountsWhatTheAppRecorded() throws Exception {
		viewAndFavourite();
		// First enrolment, for the open house of 1007; the club activity 111 below makes the
		// second, hence the enrol count of 2.
		GardenOpenHouseTest.submitAndWaitForClose(GardenOpenHouseTest.enrol(1007, "周", "敏", "13917170001"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClubEnrollActivity.class);
		i.putExtra("activeId", 111L);
		final ClubEnrollActivity club = Robolectric.buildActivity(ClubEnrollActivity.class, i).setup().get();
		club.findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) club.findViewById(R.id.name)).setText("周敏");
		((EditText) club.findViewById(R.id.phone_num)).setText("13917170002");
		club.findViewById(R.id.submit).performClick();
		// The pager's move to index 2 is taken as the sign that the submit has finished; the
		// centre is built only after it.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return club.mPager.getCurrentItem() == 2;
			}
		});

		UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// 5 favourites (107, 1003, 1007, 6001, 2) and 7 viewed items (the favourites plus 108 and
		// 1001), all from viewAndFavourite.
		assertEquals("5", text(a, R.id.save_count));
		assertEquals("7", text(a, R.id.history_count));
		assertEquals("2", text(a, R.id.enroll_count));
		a.findViewById(R.id.sec_save).performClick();
		// Each section is checked right after its own click, so each started intent is read before
		// the next click adds another.
		started(a, UserCenterFavActivity.class);
		a.findViewById(R.id.sec_history).performClick();
		started(a, UserCenterHistoryActivity.class);
		a.findViewById(R.id.sec_enroll).performClick();
		started(a, UserCenterEnrollActivity.class);
	}

	/**
	 * Each favourites tab lists its kind; a row opens its detail, a house with its garden, a villa
	 * and an office with their own details, a garden that can be unfavourited.
	 */
	@Test
	public void favouritesListEachKindAndOpenTheirDetails() throws Exception {
		viewAndFavourite();
		// from the 别墅 tab for sale and the 写字楼 tab for rent
		HouseDetailsTest.open(UsedDetailsActivity.class, house("secondhand_villa", 2001), 1).findViewById(R.id.fav).performClick();
		HouseDetailsTest.open(RentDetailsActivity.class, house("rent_office", 8001), 2).findViewById(R.id.fav).performClick();
		UserCenterFavActivity a = Robolectric.buildActivity(UserCenterFavActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		// The projects tab is shown before any tab is clicked, and it holds only 107, the one
		// favourited project.
		assertEquals(Arrays.asList(107), ids(list));
		assertEquals(107, ((Project) open(a, list, rows(list).get(0)).getSerializableExtra("Project")).id);

		a.findViewById(R.id.type_tab_used).performClick();
		assertEquals(Arrays.asList(1003, 1007, 2001), ids(list));
		// The intent from the favourites row alone must carry enough to load the villa; waitText
		// waits for the price before the other fields are read.
		Activity villa = Robolectric.buildActivity(UsedDetailsActivity.class, open(a, list, row(list, 2001))).setup().get();
		waitText(villa, R.id.house_price, "2600 万元");
		assertEquals("蛇口海湾花园 5室3厅 420平 业主急售", text(villa, R.id.house_title));
		assertEquals("南山置业 王强", text(villa, R.id.broker_name));
		Intent used = open(a, list, row(list, 1007));
		assertEquals(UsedDetailsActivity.class.getName(), used.getComponent().getClassName());
		assertEquals(0, used.getIntExtra("type", -1));
		// the house opened from favourites asks for its own garden
		Activity detail = Robolectric.buildActivity(UsedDetailsActivity.class, used).setup().get();
		// The garden id of 1007, 6, comes from the fixture; the intent is the one the garden
		// button starts.
		assertEquals(6, HouseDetailsTest.tap(detail, R.id.house_btn_garden).getIntExtra("garden_id", 0));

		a.findViewById(R.id.type_tab_rent).performClick();
		assertEquals(Arrays.asList(6001, 8001), ids(list));
		Activity office = Robolectric.buildActivity(RentDetailsActivity.class, open(a, list, row(list, 8001))).setup().get();
		waitText(office, R.id.house_price, "18000 元/月");
		assertEquals("车公庙天安大厦 纯写字楼 160平 押一付三", text(office, R.id.house_title));
		assertEquals("鹏城置业 张伟", text(office, R.id.broker_name));
		Intent rent = open(a, list, row(list, 6001));
		assertEquals(RentDetailsActivity.class.getName(), rent.getComponent().getClassName());
		assertEquals(6001, ((HouseItem) rent.getSerializableExtra("HouseItem")).house_id);

		a.findViewById(R.id.type_tab_garden).performClick();
		assertEquals(Arrays.asList(2), ids(list));
		Intent garden = open(a, list, rows(list).get(0));
		assertEquals(2, garden.getIntExtra("garden_id", 0));
		GardenDetailsActivity g = Robolectric.buildActivity(GardenDetailsActivity.class, garden).setup().get();
		// Selected from the start because viewAndFavourite favourited garden 2; the next two taps
		// check that fav turns the stored favourite off and then on again.
		assertTrue(g.findViewById(R.id.fav).isSelected());
		waitText(g, R.id.top_title, "梅林一村");
		g.findViewById(R.id.fav).performClick();
		assertFalse(UserDB.shareDB.isInFavorTable("garden", 2));
		g.findViewById(R.id.fav).performClick();
		assertTrue(UserDB.shareDB.isInFavorTable("garden", 2));
	}

	/** 编辑 puts a delete button on each row; one deletes its item and lowers the count; 完成 ends it. */
	@Test
	public void favouritesEditDeletesAnItem() throws Exception {
		viewAndFavourite();
		UserCenterFavActivity a = Robolectric.buildActivity(UserCenterFavActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		a.findViewById(R.id.type_tab_used).performClick();
		a.findViewById(R.id.top_edit).performClick();
		assertEquals("完成", text(a, R.id.top_edit));
		// Only 1003 and 1007 are favourited used houses, so two rows carry a button.
		assertEquals(2, deleteButtons(list));

		row(list, 1007).findViewById(R.id.delete_item_btn).performClick();
		assertEquals(Arrays.asList(1003), ids(list));
		assertFalse(UserDB.shareDB.isInFavorTable("house", "1007"));
		// Deleting 1007 takes the favourite count from 5 to 4. The screen also leaves edit mode by
		// itself, so the title goes back and the buttons go.
		assertEquals("4", text(Robolectric.buildActivity(UserCenterActivity.class).setup().get(), R.id.save_count));
		assertEquals("编辑", text(a, R.id.top_edit));
		assertEquals(0, deleteButtons(list));

		a.findViewById(R.id.top_edit).performClick();
		assertEquals(1, deleteButtons(list));
		a.findViewById(R.id.top_edit).performClick();
		assertEquals("编辑", text(a, R.id.top_edit));
		assertEquals(0, deleteButtons(list));
	}

	/** Under a decimal comma the favourites keep every kind, and the data stored for each is JSON. */
	@Test
	public void favouritesUnderADecimalComma() throws Exception {
		// Under the German default, locale-sensitive number formatting writes a decimal comma; the
		// tab lists below show that the stored items of every kind still load back.
		Locale.setDefault(Locale.GERMANY);
		viewAndFavourite();
		UserCenterFavActivity a = Robolectric.buildActivity(UserCenterFavActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		List<List<Integer>> shown = new ArrayList<List<Integer>>();
		for (int tab : TABS) {
			a.findViewById(tab).performClick();
			shown.add(ids(list));
		}
		// One sorted id list per tab, in TABS order.
		assertEquals("[[107], [1003, 1007], [6001], [2]]", shown.toString());

		HouseItem h = house("secondhand_house", 1003);
		// Quotes in the title must come back unchanged through the stored string, which needs them
		// escaped in the JSON.
		h.title = "\"海景\"房";
		assertEquals(h.title, new JSONObject(h.makeStoreDataString()).getString("title"));
		// The assertion here is only that parsing succeeds; a JSONException fails the test.
		new JSONObject(ProjectActivityTest.listed("蛇口海景").makeStoreDataString());
		new JSONObject(new OpenHouseItem(data.byId("openhouses", "house_id", "1001")).makeStoreDataString());
	}

	/** History lists the viewed items by kind, rows open their details, and deleting an entry lowers only its counts. */
	@Test
	public void historyListsViewedItemsAndDeletes() throws Exception {
		viewAndFavourite();
		UserCenterHistoryActivity a = Robolectric.buildActivity(UserCenterHistoryActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		List<List<Integer>> shown = new ArrayList<List<Integer>>();
		List<String> opened = new ArrayList<String>();
		for (int tab : TABS) {
			a.findViewById(tab).performClick();
			shown.add(ids(list));
			// Opens the first row of each tab; getShortClassName drops the app's package and keeps
			// the leading dot.
			opened.add(open(a, list, rows(list).get(0)).getComponent().getShortClassName());
		}
		assertEquals("[[107, 108], [1001, 1003, 1007], [6001], [2]]", shown.toString());
		assertEquals("[.ProjectActivity, .UsedDetailsActivity, .RentDetailsActivity, .GardenDetailsActivity]", opened.toString());

		a.findViewById(R.id.type_tab_used).performClick();
		a.findViewById(R.id.top_edit).performClick();
		// The used history holds 1001, 1003 and 1007.
		assertEquals(3, deleteButtons(list));
		// 1001 was viewed, never favourited: the favourites keep their count
		row(list, 1001).findViewById(R.id.delete_item_btn).performClick();
		assertEquals(Arrays.asList(1003, 1007), ids(list));
		UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// History falls from 7 to 6.
		assertEquals("6", text(centre, R.id.history_count));
		assertEquals("5", text(centre, R.id.save_count));
		assertEquals(0, deleteButtons(list));

		// Entering and leaving edit mode again without deleting also ends with no buttons.
		a.findViewById(R.id.top_edit).performClick();
		a.findViewById(R.id.top_edit).performClick();
		assertEquals("编辑", text(a, R.id.top_edit));
		assertEquals(0, deleteButtons(list));
	}
}
