/*
 * Covers garden search and details, the open-house list and details, and open-house enrolment,
 * each run through its activity against StubServer, with WebServiceStub records used for expected
 * values. The row helpers measure and lay out the list at a fixed tall size on every poll so that
 * all rows become children, and keep only children tagged as data rows. The detail tests set
 * os.arch for their run and restore it afterwards. The enrolment tests read the service's counts
 * before and after through WSHelper.synGetData and check UserDB's enrolment count to tell taken
 * from refused enrolments. tap, waitText, click, started and text come from the other test
 * classes.
 */
package com.dortavel.android;

import static com.dortavel.android.HouseDetailsTest.tap;
import static com.dortavel.android.HouseDetailsTest.waitText;
import static com.dortavel.android.HouseListsTest.click;
import static com.dortavel.android.HouseListsTest.started;
import static com.dortavel.android.HouseListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.dortavel.android.adapter.GardenListAdapter;
import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.ws.WSHelper;

import org.ksoap2.serialization.SoapObject;

import webservice.WebServiceStub;

/** Gardens and open houses, through the screens against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GardenOpenHouseTest {
	/**
	 * Reads records straight from the WebServiceStub data (byId) to compare with what the screens
	 * show.
	 */
	WebServiceStub data = new WebServiceStub();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	// ---- gardens

	/** The garden tab's search, as SearchActivity sends it. */
	static GardenListActivity search(String keywords, String district) {
		// Keywords and a district code string go in as extras; the tests pass a six-digit code, an
		// eight-digit code and "0000".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GardenListActivity.class);
		i.putExtra("keywords", keywords);
		i.putExtra("district", district);
		return Robolectric.buildActivity(GardenListActivity.class, i).setup().get();
	}

	/**
	 * Each poll lays the list out 480 wide and 100000 tall so that every adapter row fits and
	 * becomes a child. The list of rows is rebuilt on each poll, children without an ItemHolder
	 * tag are left out, and the wait ends only when exactly count rows are found. The views from
	 * the last poll are returned in order.
	 */
	static List<View> gardenRows(final ListView list, final int count) throws Exception {
		final List<View> rows = new ArrayList<View>();
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 100000);
				rows.clear();
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i).getTag() instanceof GardenListAdapter.ItemHolder) rows.add(list.getChildAt(i));
				}
				return rows.size() == count;
			}
		});
		return rows;
	}

	static List<Integer> gardenIds(GardenListActivity a, int count) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Ids are taken from each row's holder data in displayed order, so order is part of what
		// is asserted.
		for (View row : gardenRows(a.mListView, count)) ids.add(((GardenListAdapter.ItemHolder) row.getTag()).data.garden_id);
		return ids;
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Keywords, a district, a subdistrict and both together pick their gardens; a row opens its garden. */
	@Test
	public void gardenSearchListsTheMatches() throws Exception {
		assertEquals(Arrays.asList(6, 11), gardenIds(search("花园", "0000"), 2));
		// District 440305 gives three gardens, and the eight-digit code 44030502 within it narrows
		// them to garden 7 alone.
		assertEquals(Arrays.asList(6, 7, 8), gardenIds(search("", "440305"), 3));
		assertEquals(Arrays.asList(7), gardenIds(search("", "44030502"), 1));

		// Keywords and a district together narrow the result to one garden, 11.
		GardenListActivity a = search("花园", "440307");
		View row = gardenRows(a.mListView, 1).get(0);
		assertEquals("小区搜索结果", text(a, R.id.top_title));
		assertEquals("布吉花园", rowText(row, R.id.house_name));
		assertEquals("深圳市龙岗区布吉布吉花园", rowText(row, R.id.house_address));
		assertEquals("3", rowText(row, R.id.house_onsale));
		assertEquals("3", rowText(row, R.id.house_onrent));
		// Only the unit suffix of the price text is checked.
		assertTrue(rowText(row, R.id.house_price).endsWith(" 元/m²"));
		click(a.mListView, row);
		// Clicking the row passes both the id and the GardenItem itself.
		Intent i = started(a, GardenDetailsActivity.class);
		assertEquals(11, i.getIntExtra("garden_id", 0));
		assertEquals(11, ((GardenItem) i.getSerializableExtra("GardenItem")).garden_id);
	}

	/** Opened with the id only (as favourites and history do): the garden, its counts, map; fav and the buttons work. */
	@Test
	public void gardenDetailsWithoutAGardenItem() throws Exception {
		// os.arch is saved, forced to armv7l, and restored in finally, so a failed assertion still
		// leaves the property as it was for later tests.
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), GardenDetailsActivity.class);
			// Only the id is passed, so the screen has to fetch the garden itself; waitText waits
			// for its name to appear as the title.
			i.putExtra("garden_id", 2);
			GardenDetailsActivity a = Robolectric.buildActivity(GardenDetailsActivity.class, i).setup().get();
			waitText(a, R.id.top_title, "梅林一村");
			assertEquals("3", text(a, R.id.garden_sell_count));
			assertEquals("2", text(a, R.id.garden_rent_count));
			// The developer and the management fee are expected exactly as in garden 2's record,
			// and the fee gets its unit appended.
			assertEquals(data.byId("gardens", "garden_id", "2").getString("dev_company"), text(a, R.id.lpzl_kfs));
			assertEquals(data.byId("gardens", "garden_id", "2").getString("glf") + "元/平/月", text(a, R.id.lzxq_glf));
			assertTrue(text(a, R.id.photo_count).endsWith("张"));
			assertEquals(1, markers(a));

			// fav toggles: the first click selects the button and adds garden 2 to the favourites
			// table, and the second click removes it.
			a.findViewById(R.id.fav).performClick();
			assertTrue(a.findViewById(R.id.fav).isSelected());
			assertTrue(UserDB.shareDB.isInFavorTable("garden", 2));
			a.findViewById(R.id.fav).performClick();
			assertFalse(UserDB.shareDB.isInFavorTable("garden", 2));

			Intent sale = tap(a, R.id.garden_btn_sell_info);
			// The sale and rent buttons open the same list type for this garden and differ only in
			// isRent; each default is the opposite of the expected value, so a missing extra
			// fails.
			assertEquals(SHHouseListActivity.ListType.SameGarden, sale.getSerializableExtra("ListType"));
			assertEquals(2, sale.getIntExtra("garden_id", 0));
			assertFalse(sale.getBooleanExtra("isRent", true));
			assertTrue(tap(a, R.id.garden_btn_rent_info).getBooleanExtra("isRent", false));
			Intent brokers = tap(a, R.id.house_btn_garden_broker);
			assertEquals(BrokerListActivity.class.getName(), brokers.getComponent().getClassName());
			assertEquals(2, ((GardenDetails) brokers.getSerializableExtra("GardenDetails")).garden_id);
			// The started intent wraps the share intent in EXTRA_INTENT, as a chooser does, and
			// the subject is read from the wrapped one.
			Intent share = (Intent) tap(a, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("发现一个不错的小区：梅林一村", share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(((ImageGroup) tap(a, R.id.house_photo).getSerializableExtra("ImageGroup")).items.size() > 0);
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	/** The marker views on a detail screen's small map. */
	static int markers(FragmentActivity a) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.map1);
		// Walks two levels down from the map container's first child and counts the views there,
		// so it depends on that nesting.
		return ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildCount();
	}

	// ---- open houses

	static OpenHouseListActivity openHouseList() {
		return Robolectric.buildActivity(OpenHouseListActivity.class).setup().get();
	}

	/**
	 * Same approach as gardenRows, but it keeps children tagged with OpenHouseItem and waits for
	 * exactly four rows.
	 */
	static List<View> openHouseRows(final ListView list) throws Exception {
		final List<View> rows = new ArrayList<View>();
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 100000);
				rows.clear();
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i).getTag() instanceof OpenHouseItem) rows.add(list.getChildAt(i));
				}
				return rows.size() == 4;
			}
		});
		return rows;
	}

	/** 同期开放 lists the open houses; a row opens its details, its 报名 the enrol screen for that house. */
	@Test
	public void openHouseListRowsOpenDetailsAndEnrol() throws Exception {
		OpenHouseListActivity a = openHouseList();
		ListView list = (ListView) a.findViewById(R.id.project_list);
		List<View> rows = openHouseRows(list);
		assertEquals("同期开放", text(a, R.id.top_title));
		assertEquals("1200万", rowText(rows.get(3), R.id.oh_price));

		click(list, rows.get(1));
		// Row 1 opens house 1004, and the enrol button on row 2 carries house 1007.
		assertEquals(1004, ((OpenHouseItem) started(a, OpenHouseDetailsActivity.class).getSerializableExtra("OpenHouseItem")).house_id);
		rows.get(2).findViewById(R.id.oh_btn_enroll).performClick();
		assertEquals(1007, started(a, OpenHouseEnrollActivity.class).getIntExtra("house_id", 0));
	}

	static OpenHouseDetailsActivity openHouse(OpenHouseItem item) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OpenHouseDetailsActivity.class);
		i.putExtra("OpenHouseItem", item);
		return Robolectric.buildActivity(OpenHouseDetailsActivity.class, i).setup().get();
	}

	/** An open house: its time, sponsor, counts, garden, map; fav, share, pictures, 报名 and 同期开放. */
	@Test
	public void openHouseDetailsShowTheEventAndLeadOn() throws Exception {
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			// The item is built from record 1010, so the details start from the same data the
			// service holds.
			OpenHouseItem item = new OpenHouseItem(data.byId("openhouses", "house_id", "1010"));
			OpenHouseDetailsActivity a = openHouse(item);
			waitText(a, R.id.oh_event_time, "2014-12-28 15:00-18:00");
			assertEquals("本期开发由安居地产提供独家荐盘支持", text(a, R.id.sponsor_name));
			assertEquals("3张", text(a, R.id.photo_count));
			assertEquals("后海公馆，小区绿化率高，物业管理完善", text(a, R.id.oh_garden_info));
			assertTrue(text(a, R.id.oh_enroll_count).matches("已报名 \\d+ 人"));
			CharSequence members = ((TextView) a.findViewById(R.id.openhouse_member_count)).getText();
			assertTrue(members.toString().matches("报名openhouse的已有  \\d+ 人"));
			// The count text must carry exactly one TextAppearanceSpan over part of it.
			assertEquals(1, ((Spanned) members).getSpans(0, members.length(), TextAppearanceSpan.class).length);
			assertEquals(1, markers(a));
			// The marker's position is the item's baidulat and baidulng converted through
			// LocManager.toLatLng, and the map's visible bounds must hold it strictly on both
			// axes.
			LatLng at = LocManager.toLatLng(item.baidulat, item.baidulng);
			LatLngBounds shown = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map1))
					.getMap().getProjection().getVisibleRegion().latLngBounds;
			assertTrue(shown.southwest.latitude < at.latitude && at.latitude < shown.northeast.latitude);
			assertTrue(shown.southwest.longitude < at.longitude && at.longitude < shown.northeast.longitude);

			a.findViewById(R.id.fav).performClick();
			assertTrue(a.findViewById(R.id.fav).isSelected());
			assertTrue(UserDB.shareDB.isInFavorTable("house", "1010"));
			Intent share = (Intent) tap(a, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
			// The share text is the item's title, a blank line, then a detail link ending in the
			// house id.
			assertEquals(item.title + "\n\n点击查看 http://housing.example/openhouse/detail.aspx?id=1010",
					share.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(2, ((ImageGroup) tap(a, R.id.house_photo).getSerializableExtra("ImageGroup")).items.size());
			assertEquals(1010, tap(a, R.id.oh_btn_enroll).getIntExtra("house_id", 0));
			// 同期开放 leads back to the open-house list.
			a.findViewById(R.id.oh_btn_sametime).performClick();
			started(a, OpenHouseListActivity.class);
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	// ---- enrolment

	/** Started as the details' 报名 starts it; passes page 1 and fills the form. */
	static OpenHouseEnrollActivity enrol(int houseId, String lastName, String firstName, String phone) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OpenHouseEnrollActivity.class);
		i.putExtra("house_id", houseId);
		OpenHouseEnrollActivity a = Robolectric.buildActivity(OpenHouseEnrollActivity.class, i).setup().get();
		// Passes page 1; the looper is drained so the form page is shown before its fields are
		// filled.
		a.findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.last_name)).setText(lastName);
		((EditText) a.findViewById(R.id.first_name)).setText(firstName);
		((EditText) a.findViewById(R.id.phone_num)).setText(phone);
		return a;
	}

	static void submitAndWaitForClose(final OpenHouseEnrollActivity a) throws Exception {
		a.findViewById(R.id.submit).performClick();
		// The wait ends only when the activity is finishing, which in these tests happens for a
		// taken enrolment and for one the service refuses.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The open house's detail as the service answers it now. */
	static JSONObject detail(int houseId) throws Exception {
		// Builds the detail request from Config and calls the service synchronously; the answer's
		// nextValue must be a JSON object, or the cast fails.
		SoapObject so = Config.get_openhouse_detail();
		so.addProperty("house_id", houseId);
		return (JSONObject) WSHelper.synGetData(RuntimeEnvironment.getApplication(), so).nextValue();
	}

	/** An enrolment is taken: the service counts it for the house and in all, the user centre counts it. */
	@Test
	public void enrolmentIsTakenAndCounted() throws Exception {
		// Counts are read before enrolling, so afterwards both the house's count and the overall
		// open-house count must be exactly one higher.
		JSONObject before = detail(1007);
		OpenHouseEnrollActivity a = enrol(1007, "王", "小明", "13912345678");
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_2).getVisibility());
		// One tap on gender makes it read 男.
		a.findViewById(R.id.gender).performClick();
		assertEquals("男", text(a, R.id.gender));
		submitAndWaitForClose(a);

		JSONObject after = detail(1007);
		assertEquals(before.getInt("enrollment_count") + 1, after.getInt("enrollment_count"));
		assertEquals(before.getInt("openhouse_enrollment_count") + 1, after.getInt("openhouse_enrollment_count"));
		assertEquals(1, UserDB.shareDB.getEnrollmentCount());
	}

	/** An empty phone stays on the form with its message; a house with no open house is refused and not counted. */
	@Test
	public void refusedEnrolmentsAreNotCounted() throws Exception {
		OpenHouseEnrollActivity a = enrol(1004, "李", "娜", "");
		// An empty phone is refused on the form itself: the field gets its error and the activity
		// stays open, so no wait is needed.
		a.findViewById(R.id.submit).performClick();
		assertEquals("请输入手机号码", ((EditText) a.findViewById(R.id.phone_num)).getError().toString());
		assertFalse(a.isFinishing());

		// House 1002 has no open house, so the service refuses it; the activity still closes and
		// UserDB keeps no enrolment.
		submitAndWaitForClose(enrol(1002, "李", "娜", "13912345679"));
		assertEquals(0, UserDB.shareDB.getEnrollmentCount());
	}
}
