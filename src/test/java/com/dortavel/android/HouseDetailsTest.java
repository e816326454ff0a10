/*
 * Drives the detail, broker, broker-list, garden and open-house screens under Robolectric against
 * StubServer, and checks what each screen shows and which intent each button starts. Before every
 * test, setUp starts the server and installs a ThemeSetting2 built from the data files, so any
 * screen that reads ThemeSetting2.sSetting finds it set. A screen is built from an intent carrying
 * the item and its type. Because the details arrive later, each test waits for fetched text with
 * waitText or idleUntil before it asserts. Taps are read back through tap. The helpers text, rows
 * and waitIds come from HouseListsTest.
 */
package com.dortavel.android;

import static android.os.Looper.getMainLooper;
import static com.dortavel.android.HouseListsTest.click;
import static com.dortavel.android.HouseListsTest.rows;
import static com.dortavel.android.HouseListsTest.started;
import static com.dortavel.android.HouseListsTest.text;
import static com.dortavel.android.HouseListsTest.waitIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.domain.UserDetails;
import com.dortavel.android.persist.UserDB;

import webservice.WebServiceStub;

/** The house detail screens and the brokers, through the screens against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseDetailsTest {
	/**
	 * Reads the JSON data files that both the theme setting and the HouseItems are built from.
	 * JUnit makes a new test object for each test method, so each test gets a fresh instance.
	 */
	WebServiceStub data = new WebServiceStub();

	/**
	 * Runs before every test. detailButtonsWaitForTheirDetails stops the server and starts it
	 * again in its finally block, so later tests always find it running.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Built from the first object of the themesetting2 data. It is set before any activity is
		// built, because the screens read the static field.
		ThemeSetting2.sSetting = new ThemeSetting2(data.data("themesetting2").getJSONObject(0));
	}

	/** A house of a data file, as its list hands it on. */
	HouseItem house(String file, int id) throws Exception {
		// Looks the row up by house_id given as a string, so the id must exist in that file. For
		// example, house("rent_house", 6001) gives the 6001 row of rent_house.
		return new HouseItem(data.byId(file, "house_id", String.valueOf(id)));
	}

	/**
	 * Builds the screen through create, start and resume, with the same extras the lists hand on:
	 * the item under "HouseItem" and the kind under "type". The list tests check the same keys, so
	 * both sides must keep these names.
	 */
	static <T extends Activity> T open(Class<T> screen, HouseItem item, int type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		i.putExtra("HouseItem", item);
		i.putExtra("type", type);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/**
	 * Waits for an exact match of the whole text, so a partial or differently spaced text keeps it
	 * waiting.
	 */
	static void waitText(final Activity a, final int id, final String text) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, id).equals(text);
			}
		});
	}

	/**
	 * Returns the next intent recorded by the activity's shadow, or null when the click started
	 * nothing. Each call consumes one recorded intent, so the taps in a test must be checked in
	 * the order they happen.
	 */
	static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** A villa for sale opened from its tab: its own kind's detail, broker and garden; its buttons lead on. */
	@Test
	public void usedDetailsShowTheVillaAndLeadOn() throws Exception {
		// Opened with type 1, the value the villa tab hands on in
		// usedListPagesAndEachTabListsItsKind. The details come from the server, so the first
		// checks wait for them.
		UsedDetailsActivity a = open(UsedDetailsActivity.class, house("secondhand_villa", 2002), 1);
		// Waits on two fields filled from separate data, the house's kind and the garden field
		// lpzl_kfs. The other fields are asserted only once both are in.
		waitText(a, R.id.house_wylx, "联排别墅");
		waitText(a, R.id.lpzl_kfs, "坂田房地产开发有限公司");
		assertEquals("坂田别墅园", text(a, R.id.top_title));
		assertEquals("1500 万元", text(a, R.id.house_price));
		assertEquals("6/14层", text(a, R.id.house_lc));
		assertEquals("龙岗区 坂田", text(a, R.id.house_qy));
		assertEquals("3张", text(a, R.id.photo_count));
		assertEquals("深房地产 李娜", text(a, R.id.broker_name));
		assertEquals("13800000102", text(a, R.id.broker_phone_num));
		// Opening the screen alone records the house in the history table, under the "house" kind
		// with its id as a string.
		assertTrue(UserDB.shareDB.isInHistoryTable("house", "2002"));

		// fav toggles. The first click selects the button and adds the favourite; the second click
		// clears both.
		a.findViewById(R.id.fav).performClick();
		assertTrue(a.findViewById(R.id.fav).isSelected());
		assertTrue(UserDB.shareDB.isInFavorTable("house", "2002"));
		a.findViewById(R.id.fav).performClick();
		assertFalse(a.findViewById(R.id.fav).isSelected());
		assertFalse(UserDB.shareDB.isInFavorTable("house", "2002"));

		// share starts a chooser, and the message is the intent the chooser wraps under
		// EXTRA_INTENT.
		Intent share = (Intent) tap(a, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text folds the price into 1500万 and names the broker without the agency prefix
		// that broker_name shows on screen.
		assertEquals("坂田别墅园，价格：1500万，面积：310米 6室3厅, 经纪人：李娜 13800000102\n\n点击查看 http://market.homesite.example/sell/2002.htm",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("tel:13800000102", tap(a, R.id.broker_btn_phone).getDataString());
		assertEquals("sms:13800000102", tap(a, R.id.broker_btn_sms).getDataString());
		// The same-building list goes by the house's garden id, 12, as a SameGarden list.
		Intent list = tap(a, R.id.house_btn_same_building);
		assertEquals(SHHouseListActivity.ListType.SameGarden, list.getSerializableExtra("ListType"));
		assertEquals(12, list.getIntExtra("garden_id", 0));
		// The nearby list goes by the house's own id, 2002, as project_id, together with use_type
		// 1.
		list = tap(a, R.id.house_btn_similar_nearby);
		assertEquals(2002, list.getIntExtra("project_id", 0));
		assertEquals(1, list.getIntExtra("use_type", 0));
		// The garden button hands on the same garden id 12. The broker-shop button hands on the
		// broker's user_id 102.
		assertEquals(12, tap(a, R.id.house_btn_garden).getIntExtra("garden_id", 0));
		assertEquals(102, tap(a, R.id.house_btn_broker_shop).getIntExtra("user_id", 0));
		assertEquals(2, ((ImageGroup) tap(a, R.id.house_photo).getSerializableExtra("ImageGroup")).items.size());
		// Checked with started rather than tap, because only the target class matters here.
		a.findViewById(R.id.house_calc).performClick();
		started(a, CalcDaiActivity.class);
	}

	/** A rent listing: 元/月, 租期, 付款方式, floor and district each in its own field; rent favourites. */
	@Test
	public void rentDetailsShowTheRentFields() throws Exception {
		// Opened with type 0, the value the default rent tab hands on in
		// rentListShowsRentsAndOpensRentDetails.
		RentDetailsActivity a = open(RentDetailsActivity.class, house("rent_house", 6001), 0);
		// Rent prices carry the monthly unit 元/月, where sale prices carry 万元.
		waitText(a, R.id.house_price, "12000 元/月");
		assertEquals("1/9层", text(a, R.id.house_lc));
		assertEquals("福田区 香蜜湖", text(a, R.id.house_qy));
		assertEquals("一年起租", text(a, R.id.house_zxzq));
		assertEquals("押一付三", text(a, R.id.house_zffs));
		// Waited for on its own, since the address need not be in yet when the price is.
		waitText(a, R.id.lpzl_lpdz, "深圳市福田区香蜜湖香蜜湖一号");

		a.findViewById(R.id.fav).performClick();
		// Rent listings go into the favourite and history tables under the "rent" kind, not under
		// "house".
		assertTrue(UserDB.shareDB.isInFavorTable("rent", "6001"));
		assertTrue(UserDB.shareDB.isInHistoryTable("rent", "6001"));
		Intent share = (Intent) tap(a, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the start of the text is checked. Here the price keeps 元/月, where the sale text
		// shortens to 万.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("香蜜湖一号，价格：12000元/月，面积：110米 3室2厅"));
		// Both list buttons mark the list they open as a rent list through isRent.
		assertTrue(tap(a, R.id.house_btn_same_building).getBooleanExtra("isRent", false));
		assertTrue(tap(a, R.id.house_btn_similar_nearby).getBooleanExtra("isRent", false));
	}

	/** On an ARM phone, scrolling swaps each detail map for its picture; tapping it opens the full map. */
	@Test
	public void tappingTheDetailMapsPictureOpensTheMap() throws Exception {
		// The system property is shared by every later test in the same JVM, so it is saved here
		// and restored in finally.
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			HouseItem used = house("secondhand_house", 1001);
			checkMapPicture(open(UsedDetailsActivity.class, used, 0), used);
			HouseItem rent = house("rent_house", 6001);
			checkMapPicture(open(RentDetailsActivity.class, rent, 0), rent);
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	/**
	 * Waiting for the address first shows the details are in. Scrolling detail_scroll_view down
	 * 600 px then triggers the swap, and the loop waits for the view with kIdFakeMapView to appear
	 * inside map1.
	 */
	static void checkMapPicture(final BaseDetailActivity a, HouseItem item) throws Exception {
		waitText(a, R.id.house_address, item.address);
		final ViewGroup map = (ViewGroup) a.findViewById(R.id.map1);
		a.findViewById(R.id.detail_scroll_view).scrollTo(0, 600);
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// findViewById searches map1 and all its descendants, so the picture is found
				// however deeply it is nested.
				return map.findViewById(BaseDetailActivity.kIdFakeMapView) != null;
			}
		});
		// The picture opens MapDetailActivity with the item's baidulat, baidulng and garden_name.
		// The doubles are compared with a delta of 0, so they must be exact.
		Intent i = tap(a, BaseDetailActivity.kIdFakeMapView);
		assertEquals(MapDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(item.baidulat, i.getDoubleExtra("loc_lat", 0), 0);
		assertEquals(item.baidulng, i.getDoubleExtra("loc_lng", 0), 0);
		assertEquals(item.garden_name, i.getStringExtra("title"));
	}

	/** With the service out of reach, the buttons that need a screen's details do nothing; 报名 goes by the listed id. */
	@Test
	public void detailButtonsWaitForTheirDetails() throws Exception {
		// With the server stopped, no fetch gets an answer. Restarting it in finally keeps the
		// later tests working.
		StubServer.stop();
		try {
			Activity used = open(UsedDetailsActivity.class, house("secondhand_house", 1001), 0);
			Activity rent = open(RentDetailsActivity.class, house("rent_house", 6001), 0);
			Intent i = new Intent(RuntimeEnvironment.getApplication(), BrokerActivity.class);
			Activity broker = Robolectric.buildActivity(BrokerActivity.class, i.putExtra("user_id", 102)).setup().get();
			i = new Intent(RuntimeEnvironment.getApplication(), GardenDetailsActivity.class);
			Activity garden = Robolectric.buildActivity(GardenDetailsActivity.class, i.putExtra("garden_id", 2)).setup().get();
			i = new Intent(RuntimeEnvironment.getApplication(), OpenHouseDetailsActivity.class);
			// The open-house screen gets its whole item in the intent, so 報名 can go by house id
			// 1010 without any fetch.
			i.putExtra("OpenHouseItem", new OpenHouseItem(data.byId("openhouses", "house_id", "1010")));
			Activity openHouse = Robolectric.buildActivity(OpenHouseDetailsActivity.class, i).setup().get();
			// The sleep followed by one idle of the main looper lets whatever the screens posted
			// while starting run before the buttons are tapped.
			Thread.sleep(200);
			shadowOf(getMainLooper()).idle();
			// A null from tap means the click started no activity, which is how "does nothing" is
			// checked.
			for (Activity a : Arrays.asList(used, rent)) assertNull(tap(a, R.id.share));
			assertNull(tap(broker, R.id.broker_btn_phone));
			assertNull(tap(broker, R.id.broker_btn_sms));
			// Each of the garden screen's share, fav, sale, rent and broker buttons is tapped, and
			// each must start nothing.
			for (int id : new int[] {R.id.share, R.id.fav, R.id.garden_btn_sell_info, R.id.garden_btn_rent_info, R.id.house_btn_garden_broker}) {
				assertNull(tap(garden, id));
			}
			assertEquals(1010, tap(openHouse, R.id.oh_btn_enroll).getIntExtra("house_id", 0));
		} finally {
			StubServer.start();
		}
	}

	/** The broker shop: the broker's details and phone, the sale listings, then the rent ones. */
	@Test
	public void brokerShopShowsThePhoneAndBothListings() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BrokerActivity.class);
		i.putExtra("user_id", 102);
		// The shop opens on its sale side.
		BrokerActivity a = Robolectric.buildActivity(BrokerActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		// Waits for exactly eight rows, and expects them in this order.
		assertEquals(Arrays.asList(1005, 1006, 1014, 2002, 2004, 3004, 4001, 4002), waitIds(list, 8));
		assertEquals("李娜", text(a, R.id.broker_name));
		assertEquals("13800000102", text(a, R.id.broker_phone_num));
		assertEquals("经纪人店铺-售", text(a, R.id.top_title));
		assertEquals("tel:13800000102", tap(a, R.id.broker_btn_phone).getDataString());

		// top_edit switches the shop to its rent listings. The title changes from -售 to -租, and
		// the same ListView is refilled.
		a.findViewById(R.id.top_edit).performClick();
		assertEquals("经纪人店铺-租", text(a, R.id.top_title));
		assertEquals(Arrays.asList(6004, 6005, 6012, 7002, 8004, 9001, 9002), waitIds(list, 7));
		// The sixth row is house 9001.
		click(list, rows(list).get(5));
		Intent detail = started(a, RentDetailsActivity.class);
		assertEquals(9001, ((HouseItem) detail.getSerializableExtra("HouseItem")).house_id);
		// A rent row opened from the shop hands on type 3, unlike the 0 handed on by the rent
		// list.
		assertEquals(3, detail.getIntExtra("type", -1));
	}

	/** A garden's brokers: a row opens the broker's shop, its phone dials. */
	@Test
	public void gardenBrokersOpenTheirShops() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BrokerListActivity.class);
		// This screen takes the whole GardenDetails of garden 12 instead of an id.
		i.putExtra("GardenDetails", new GardenDetails(data.byId("gardens", "garden_id", "12")));
		BrokerListActivity a = Robolectric.buildActivity(BrokerListActivity.class, i).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.list);
		// Counts only children tagged with a UserDetails, and waits until there are exactly two.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return brokers(list).size() == 2;
			}
		});
		// The second broker row carries user 105, and its company_name shows the 所属公司 prefix
		// before the company.
		View row = brokers(list).get(1);
		assertEquals(105, ((UserDetails) row.getTag()).user_id);
		assertEquals("所属公司: 安居地产", rowText(row, R.id.company_name));

		// The row's own phone button dials directly. Clicking the row instead opens that broker's
		// shop by user_id.
		row.findViewById(R.id.phone).performClick();
		assertEquals("tel:13800000105", shadowOf(a).getNextStartedActivity().getDataString());
		click(list, row);
		assertEquals(105, started(a, BrokerActivity.class).getIntExtra("user_id", 0));
	}

	/**
	 * rows lays the list out tall so that every broker has a child view. Its own result is
	 * dropped, because HouseListsTest.item knows no UserDetails tag and would find nothing. The
	 * filtering is therefore done here instead.
	 */
	static List<View> brokers(ListView list) {
		rows(list); // lays it out
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() instanceof UserDetails) out.add(list.getChildAt(i));
		}
		return out;
	}

	/**
	 * Reads a TextView found by id under the given row, not under the whole activity.
	 */
	static String rowText(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
