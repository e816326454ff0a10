/*
 * Drives the map activities under Robolectric with the shared stub server running, and checks the
 * markers they draw. open() builds each screen with a "type" extra and puts a Factory2 in front of
 * its inflater, so every TextView inflated later is recorded in inflated. labels() rebuilds each
 * marker's text from those views, because on the map a marker is only an ImageView. waitMarkers
 * and waitGrid poll through StubServer.idleUntil until the expected markers appear. zoom and pick
 * clear inflated just before the map redraws, so later labels come only from the new drawing.
 * tapHouse and tapNoListing check what a marker tap starts, and setUp fakes an ARM os.arch that
 * tearDown restores.
 */
package com.dortavel.android;

import static com.dortavel.android.HouseListsTest.ok;
import static com.dortavel.android.HouseListsTest.started;
import static com.dortavel.android.HouseListsTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.location.LocManager;

import kankan.wheel.widget.WheelView;
import webservice.WebServiceStub;

/** The map screens on an ARM phone, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	/**
	 * Holds the os.arch value from before setUp, so that tearDown can put it back for later tests
	 * in the same JVM.
	 */
	private String arch;
	/** The TextViews the screen inflated: a marker's texts are drawn into its bitmap. */
	private final List<TextView> inflated = new ArrayList<TextView>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		WebServiceStub data = new WebServiceStub();
		// Both static settings are replaced before every test, each from the first object of the
		// stub's matching data array; they must be in place before open() builds a screen.
		ThemeSetting.sSetting = new ThemeSetting(data.data("themesetting").getJSONObject(0));
		ThemeSetting2.sSetting = new ThemeSetting2(data.data("themesetting2").getJSONObject(0));
		// Read before overwriting, because the property is JVM-wide.
		arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
	}

	@After
	public void tearDown() {
		System.setProperty("os.arch", arch);
	}

	/** Starts the screen as its caller does, watching what it inflates. */
	<T extends BaseMapActivity> T open(Class<T> screen, int type) {
		// Only create() runs here, so the layout set in onCreate is inflated before the factory is
		// installed; only views inflated afterwards, such as the marker layouts, are recorded.
		ActivityController<T> c = Robolectric.buildActivity(screen, new Intent().putExtra("type", type)).create();
		// Ahead of the factory the activity set, which still makes every other view.
		LayoutInflater inflater = c.get().getLayoutInflater();
		// The existing factory is kept so that every name other than TextView is still passed to
		// it; when there is none, returning null lets the inflater build the view itself.
		final LayoutInflater.Factory app = inflater.getFactory();
		// The field is written by reflection because LayoutInflater refuses a second factory once
		// one is set.
		ReflectionHelpers.setField(inflater, "mFactory2", new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// Only the exact tag "TextView" is caught; any other name, including a TextView
				// subclass, goes to the activity's factory.
				if (!name.equals("TextView")) return app != null ? app.onCreateView(name, context, attrs) : null;
				TextView t = new TextView(context, attrs);
				inflated.add(t);
				return t;
			}

			// The older two-argument callback has no parent and forwards to the four-argument one.
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		// Runs the rest of the lifecycle; visible() attaches the window so that findViewById and
		// clicks reach the views.
		return c.start().postCreate(null).resume().visible().get();
	}

	/** The marker views on the map (the user's position is the last). */
	static List<View> markers(BaseMapActivity a) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.map1);
		// The map view is taken as the first child of the first child of map1; only its ImageView
		// children are counted as markers.
		ViewGroup map = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) out.add(map.getChildAt(i));
		}
		return out;
	}

	/** Waits for COUNT markers besides the user's; the texts drawn into them, in order. */
	List<String> waitMarkers(final BaseMapActivity a, final int count) throws Exception {
		// For example, waitMarkers(a, 13) waits for 14 ImageViews (13 plus the user's) and at
		// least 13 recorded labels.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return markers(a).size() == count + 1 && labels().size() >= count;
			}
		});
		List<String> all = labels();
		// Labels build up across redraws until zoom or pick clears them, so only the last count
		// entries belong to the current drawing; with 20 recorded and count 3, entries 17 to 19
		// are returned.
		return all.subList(all.size() - count, all.size());
	}

	/** Each marker drawn so far: its count, or its price and name. */
	List<String> labels() {
		List<String> out = new ArrayList<String>();
		for (TextView t : inflated) {
			// Each marker layout is keyed by its counter TextView; the optional name view sits in
			// the same parent.
			if (t.getId() != R.id.textCounter) continue;
			TextView name = (TextView) ((View) t.getParent()).findViewById(R.id.textName);
			// A grid marker has no name view and gives just its count, such as "5"; a house marker
			// gives its counter text and name, such as "2300 元/月 布吉花园".
			out.add(t.getText() + (name != null ? " " + name.getText() : ""));
		}
		return out;
	}

	/** Zooms to ZOOM on the user's position; the markers drawn anew. */
	List<String> zoom(BaseMapActivity a, float zoom) {
		// The list is cleared before the camera moves, and nothing waits afterwards, so this
		// relies on moveCamera drawing the new markers synchronously.
		inflated.clear();
		a.amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getManager(a).getLatLng(), zoom));
		return labels();
	}

	/** Opens the filter panel's picker ID and turns its wheel ROWS on; the row then picked. */
	String pick(BaseMapActivity a, int id, int rows) {
		// The condition panel is opened only when it is not already showing.
		if (a.choose_house_condition_ll.getVisibility() != View.VISIBLE) {
			a.findViewById(R.id.map_condition_search).performClick();
		}
		a.findViewById(id).performClick();
		turn(R.id.wheel, rows);
		WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel);
		// The wheel's child at index 2 is read as the row now picked.
		String name = ((TextView) wheel.getChildAt(2)).getText().toString();
		// The list is cleared before OK, so the markers drawn for the new filter are the only ones
		// that labels() sees.
		inflated.clear();
		ok();
		return name;
	}

	/** The grid's counts add up to all listings, in fewer markers than listings. */
	static void assertGrid(List<String> counts, int listings) {
		int sum = 0;
		for (String c : counts) sum += Integer.parseInt(c);
		assertEquals(listings, sum);
		// For example, counts ["5", "8"] with 13 listings sum to 13, and 2 markers lies strictly
		// between 1 and 13, so the check passes.
		assertTrue(counts.size() > 1 && counts.size() < listings);
	}

	/** Waits for the grid's counts to add up to LISTINGS; the counts. */
	List<String> waitGrid(final int listings) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				int sum = 0;
				// A label that is not only digits (a house marker) counts as listings + 1, so the
				// sum can only match once every label is a grid count; with 4 listings, one house
				// label alone gives 5.
				for (String c : labels()) sum += c.matches("\\d+") ? Integer.parseInt(c) : listings + 1;
				return sum == listings;
			}
		});
		return labels();
	}

	/** Tapping the marker opens the detail of the house whose price it shows. */
	static HouseItem tapHouse(BaseMapActivity a, List<String> labels, int i, Class<?> detail, String unit, int type) {
		// This relies on marker i and label i being the same marker.
		markers(a).get(i).performClick();
		Intent intent = started(a, detail);
		HouseItem h = (HouseItem) intent.getSerializableExtra("HouseItem");
		// For example, price 3800, unit 元/月 and garden name G must equal the label "3800 元/月 G".
		assertEquals(h.price + " " + unit + " " + h.garden_name, labels.get(i));
		// The default of -1 makes a missing type fail against the expected 0 or 1.
		assertEquals(type, intent.getIntExtra("type", -1));
		return h;
	}

	/**
	 * The rent tab (home panel 3): rent listings in 元/月, a grid zoomed out, rent prices and kinds
	 * narrow them, a marker opens its rent detail with its kind.
	 */
	@Test
	public void mixedMapRentTab() throws Exception {
		// Type 3 opens the screen on its rent tab.
		MixedMapActivity a = open(MixedMapActivity.class, 3);
		assertEquals("租房", HouseListsTest.text(a, R.id.top_title));
		assertTrue(a.findViewById(R.id.type_tab_rent).isSelected());
		assertEquals(View.GONE, a.findViewById(R.id.category_sale).getVisibility());
		a.findViewById(R.id.locate_user).performClick(); // zoom 13
		List<String> rents = waitMarkers(a, 13);
		assertEquals("2300 元/月 布吉花园", rents.get(0));
		for (String r : rents) assertTrue(r, r.matches("\\d+ 元/月 .+"));
		// At zoom 10 the same 13 rent houses must appear as a grid of several count markers.
		assertGrid(zoom(a, 10), 13);

		// picked while zoomed out: the new listings come as counts
		assertEquals("2000-4000元", pick(a, R.id.category_price, 2));
		// The filter was picked while zoomed out, so the 4 cheaper houses first appear as counts.
		waitGrid(4);
		List<String> cheap = zoom(a, 13);
		assertEquals(Arrays.asList("2300", "3200", "3500", "3800"), prices(cheap));
		// Marker 3 is the house at 3800; its detail is started with kind 0.
		assertEquals(6003, tapHouse(a, cheap, 3, RentDetailsActivity.class, "元/月", 0).house_id);

		assertEquals("别墅", pick(a, R.id.category_type, 1));
		List<String> villas = waitMarkers(a, 3);
		assertEquals(Arrays.asList("15000", "22000", "45000"), prices(villas));
		// A villa opens its rent detail with kind 1.
		assertEquals(7001, tapHouse(a, villas, 2, RentDetailsActivity.class, "元/月", 1).house_id);
	}

	/**
	 * The new tab (home panel 1): projects, its type picker's kinds reach the request, a marker
	 * opens its project; then the used tab, locate_user and the list switch.
	 */
	@Test
	public void mixedMapNewTabThenUsedTab() throws Exception {
		MixedMapActivity a = open(MixedMapActivity.class, 1);
		assertEquals("新房", HouseListsTest.text(a, R.id.top_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.category_sale).getVisibility());
		a.findViewById(R.id.locate_user).performClick();
		assertEquals("68000元/m² 香蜜湖壹号", waitMarkers(a, 20).get(0));

		// On the new tab, the type picker's row 2 is the villa kind.
		assertEquals("别墅", pick(a, R.id.category_type, 2));
		List<String> villas = waitMarkers(a, 3);
		assertEquals(Arrays.asList("35000元/m² 翠竹山庄", "33000元/m² 盐田海湾", "27000元/m² 梧桐山居"), villas);
		// A project marker starts ProjectActivity; only its project id is checked.
		markers(a).get(1).performClick();
		assertEquals(118, ((Project) started(a, ProjectActivity.class).getSerializableExtra("Project")).id);
		// Zooming out gives a grid, so the first marker is a count and tapNoListing applies;
		// zooming back to 13 restores house markers for the used tab.
		zoom(a, 10);
		tapNoListing(a);
		zoom(a, 13);

		a.findViewById(R.id.type_tab_used).performClick();
		assertEquals("二手房", HouseListsTest.text(a, R.id.top_title));
		assertEquals(View.GONE, a.findViewById(R.id.category_sale).getVisibility());
		List<String> used = waitMarkers(a, 14);
		assertEquals("160 万 布吉花园", used.get(0));
		// The used house behind marker 1 opens its used detail with kind 0.
		assertEquals(1006, tapHouse(a, used, 1, UsedDetailsActivity.class, "万", 0).house_id);
		zoom(a, 10);
		tapNoListing(a);

		// away to Guangzhou and back to the user
		LatLng user = LocManager.getManager(a).getLatLng();
		// The camera moves far from the user; locate_user must bring the user's position back
		// inside the visible bounds, with every edge compared strictly.
		a.amap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.13, 113.32), 13));
		a.findViewById(R.id.locate_user).performClick();
		LatLngBounds b = a.amap.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(b.southwest.latitude < user.latitude && user.latitude < b.northeast.latitude
				&& b.southwest.longitude < user.longitude && user.longitude < b.northeast.longitude);

		// Switching with the search view opens the list screen for the current tab, here the used
		// list.
		a.onMapSwitch(a.findViewById(R.id.search));
		started(a, UsedActivity.class);
	}

	/** From the new-house list: projects, a grid zoomed out, the sale filter, a marker opens its project. */
	@Test
	public void projectMap() throws Exception {
		ProjectMapActivity a = open(ProjectMapActivity.class, 1);
		assertEquals("新房", HouseListsTest.text(a, R.id.top_title));
		a.findViewById(R.id.locate_user).performClick();
		List<String> all = waitMarkers(a, 20);
		assertEquals("72000元/m² 后海湾", all.get(8));
		// Zooming out turns the 20 projects into counts that add up to 20.
		assertGrid(zoom(a, 10), 20);
		assertEquals("在售", pick(a, R.id.category_sale, 2));
		// The sale filter, picked at zoom 10, leaves 13 projects that must arrive as a grid
		// summing to 13.
		assertGrid(waitGrid(13), 13);
		// Zooming back in draws one house marker per remaining project.
		assertEquals(13, zoom(a, 13).size());

		assertEquals("即将推出", pick(a, R.id.category_sale, 1));
		List<String> coming = waitMarkers(a, 4);
		assertEquals("66000元/m² 前海名苑", coming.get(1));
		markers(a).get(1).performClick();
		// Marker 1 among the 4 coming-soon projects is project 110.
		assertEquals(110, ((Project) started(a, ProjectActivity.class).getSerializableExtra("Project")).id);

		a.onMapSwitch(a.findViewById(R.id.search));
		started(a, NewActivity.class);
	}

	/**
	 * From the used and rent lists: that kind's houses, a grid zoomed out, kinds and rent prices,
	 * a marker opens its detail with its kind, search opens that tab.
	 */
	@Test
	public void gardenMapUsedAndRent() throws Exception {
		// Type 2 opens the garden map on used houses.
		GardenMapActivity a = open(GardenMapActivity.class, 2);
		assertEquals("二手房", HouseListsTest.text(a, R.id.top_title));
		assertEquals(View.GONE, a.findViewById(R.id.category_sale).getVisibility());
		a.findViewById(R.id.locate_user).performClick();
		assertEquals("160 万 布吉花园", waitMarkers(a, 14).get(0));
		assertEquals("600万以上", pick(a, R.id.category_price, 4));
		assertEquals(Arrays.asList("620", "760", "980", "1200"), prices(waitMarkers(a, 4)));
		// the villas' own price list has fewer rows: the kind's list starts over
		assertEquals("别墅", pick(a, R.id.category_type, 1));
		List<String> villas = waitMarkers(a, 4);
		// Marker 3 of the villas opens the used detail with kind 1.
		assertEquals(2001, tapHouse(a, villas, 3, UsedDetailsActivity.class, "万", 1).house_id);
		a.findViewById(R.id.search).performClick();
		// For used houses, search opens SearchActivity on tab 1.
		assertEquals(1, started(a, SearchActivity.class).getIntExtra("init_tab", -1));
		a.onMapSwitch(a.findViewById(R.id.search));
		started(a, UsedActivity.class);

		// The same screen is opened again with type 3 for rent; inflated still holds the earlier
		// labels, which the suffix taken by waitMarkers skips.
		a = open(GardenMapActivity.class, 3);
		assertEquals("租房", HouseListsTest.text(a, R.id.top_title));
		a.findViewById(R.id.locate_user).performClick();
		List<String> rents = waitMarkers(a, 13);
		assertEquals("18000 元/月 后海公馆", rents.get(12));
		assertGrid(zoom(a, 10), 13);
		tapNoListing(a);
		// Zooming back in must redraw exactly the labels seen before the grid.
		assertEquals(rents, zoom(a, 13));
		assertEquals("2000-4000元", pick(a, R.id.category_price, 2));
		List<String> cheap = waitMarkers(a, 4);
		assertEquals(6012, tapHouse(a, cheap, 0, RentDetailsActivity.class, "元/月", 0).house_id);
		a.findViewById(R.id.search).performClick();
		// For rent, search opens SearchActivity on tab 2.
		assertEquals(2, started(a, SearchActivity.class).getIntExtra("init_tab", -1));
		a.onMapSwitch(a.findViewById(R.id.search));
		started(a, RentActivity.class);
	}

	/** A count marker (the first) and the user's (the last) carry no listing: a tap starts nothing. */
	static void tapNoListing(BaseMapActivity a) {
		List<View> m = markers(a);
		m.get(0).performClick();
		m.get(m.size() - 1).performClick();
		// Both taps must leave no started intent waiting to be read.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	static List<String> prices(List<String> labels) {
		List<String> out = new ArrayList<String>();
		// The price is the text before the first space, so "2300 元/月 布吉花园" gives "2300"; a label
		// with no space would make substring throw.
		for (String l : labels) out.add(l.substring(0, l.indexOf(' ')));
		return out;
	}
}
