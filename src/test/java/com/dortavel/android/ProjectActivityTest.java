/*
 * Robolectric tests of ProjectActivity and the screens or intents it starts: map detail, photos,
 * news detail, share, dial, loan calculator and project lists. listed calls the project-list
 * service synchronously with a keyword, which gives a Project as a list would. open then passes
 * that Project to the screen as a serializable extra. Other fields arrive later, so tests wait on
 * StubServer for adapter counts before asserting, and position finds rows in the combined adapter
 * by item class. setUp sets ThemeSetting.sSetting from the themesetting data before any screen is
 * built.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.dortavel.android.domain.AroundSupportGroup;
import com.dortavel.android.domain.HouseStyle;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.ws.WSHelper;

import webservice.WebServiceStub;

/** The project page and the screens it opens, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// sSetting is static and so shared across tests; setting it from the first themesetting
		// object here gives every test the same theme.
		ThemeSetting.sSetting = new ThemeSetting(new WebServiceStub().data("themesetting").getJSONObject(0));
	}

	/** On an ARM phone the map preview becomes a still that opens MapDetailActivity at the project. */
	@Test
	public void mapOpensMapDetailAtTheProject() throws Exception {
		// os.arch is process-wide, so its old value is kept and put back in finally; otherwise
		// later tests in the same JVM would see armv7l.
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			Project p = listed("蛇口海景");
			final ProjectActivity activity = open(p);
			activity.mListView.scrollListBy(200); // the map's row comes into view
			// The fake map view appears only after the map row has scrolled into view and been
			// built, hence the wait before clicking it.
			StubServer.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return activity.findViewById(ProjectActivity.kIdFakeMapView) != null;
				}
			});
			activity.findViewById(ProjectActivity.kIdFakeMapView).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(MapDetailActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("蛇口海景", intent.getStringExtra("title"));

			// Built from the captured intent, so the map screen gets the title extra asserted
			// above.
			MapDetailActivity map = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
			idle();
			assertEquals("蛇口海景", ((TextView) map.findViewById(R.id.top_title)).getText().toString());
			SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map1);
			// The centre of the visible region, taken as the mean of its corners, must match the
			// project's position converted by LocManager.toLatLng, within 1e-4 degrees.
			LatLngBounds shown = fragment.getMap().getProjection().getVisibleRegion().latLngBounds;
			LatLng at = LocManager.toLatLng(p.baidulat, p.baidulng);
			assertEquals(at.latitude, (shown.southwest.latitude + shown.northeast.latitude) / 2, 1e-4);
			assertEquals(at.longitude, (shown.southwest.longitude + shown.northeast.longitude) / 2, 1e-4);
			// The marker's view is two levels below the fragment's root; this path follows the map
			// view's own hierarchy.
			ViewGroup mapView = (ViewGroup) ((ViewGroup) ((ViewGroup) map.findViewById(R.id.map1)).getChildAt(0)).getChildAt(0);
			assertEquals(1, mapView.getChildCount()); // the marker
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	/** A listed project shows its top info at once, then its detail, news, types and surroundings. */
	@Test
	public void showsTheProjectThenItsDetail() throws Exception {
		// The top fields are asserted before any wait, so they must come from the listed Project
		// alone.
		final ProjectActivity a = open(listed("蛇口海景"));
		assertEquals("蛇口海景", text(a, R.id.top_title));
		assertEquals("南山区望海路1号", text(a.topInfo, R.id.house_address));
		assertEquals("62000", text(a.topInfo, R.id.house_price));
		assertEquals(a.mProject.sldh, text(a, R.id.project_phone_number));
		// Detail and surroundings load after the screen opens; the wait ends only when both
		// adapters are non-empty.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.mDetailAdapter.getCount() > 0 && a.mAroundAdapter.getCount() > 0;
			}
		});
		assertEquals("在售", text(a.topInfo, R.id.house_time));
		assertEquals("[蛇口海景认筹火爆，首批房源即将加推]", items(a.mNewsAdapter).toString());
		assertEquals("[二房二厅 78㎡, 三房二厅 98㎡, 四房二厅 138㎡]", items(a.mTypeAdapter).toString());
		// A detail row prints as label, colon, two spaces, then value; this project has 13 such
		// rows.
		assertEquals("项目名称:  蛇口海景花园", a.mDetailAdapter.getItem(0).toString());
		assertEquals(13, a.mDetailAdapter.getCount());
		assertTrue(text(a.mDescription, R.id.item_text).startsWith("蛇口海景位于南山区"));
		assertEquals("[商业配套, 地铁公交, 文体教育, 健康休闲]", items(a.mAroundAdapter).toString());
		// Opening the project records it in the history table under its id, 107.
		assertTrue(UserDB.shareDB.isInHistoryTable("project", "107"));

		// a surroundings group opens and closes its places
		int at = position(a, AroundSupportGroup.class);
		// The row view comes straight from the adapter. The click acts on that view, and places is
		// read from the same view.
		View group = a.mAdapter.getView(at, null, a.mListView);
		a.mListView.performItemClick(group, at, 0);
		TextView places = (TextView) group.findViewById(R.id.item_detail);
		assertEquals(View.VISIBLE, places.getVisibility());
		String text = places.getText().toString();
		assertTrue(text, text.startsWith("购物\n") && text.contains("南山万象城") && text.contains("\n其他消费\n"));
		// A second click on the same row toggles the places back to GONE.
		a.mListView.performItemClick(group, at, 0);
		assertEquals(View.GONE, places.getVisibility());
	}

	/** The buttons act on the screen's own project, also with another project opened after it. */
	@Test
	public void buttonsActOnTheShownProject() throws Exception {
		ProjectActivity a = open(listed("蛇口海景"));
		// The second screen, opened after a, must not change what a's buttons act on: all the
		// checks below expect a's project 107 and its number.
		open(listed("科技园公馆"));

		a.findViewById(R.id.share).performClick();
		// Share goes through a chooser; the actual share intent is the EXTRA_INTENT of the started
		// chooser intent.
		Intent share = (Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("蛇口海景，均价：62000元/平，\n联系电话：" + a.mProject.sldh));

		View fav = a.findViewById(R.id.fav);
		// The favourite button toggles: the first click selects it and stores project 107 as a
		// favourite, the second undoes both.
		fav.performClick();
		assertTrue(fav.isSelected());
		assertTrue(UserDB.shareDB.isInFavorTable("project", "107"));
		fav.performClick();
		assertFalse(fav.isSelected());
		assertFalse(UserDB.shareDB.isInFavorTable("project", "107"));

		a.findViewById(R.id.sale_phone).performClick();
		// The phone button starts an intent whose data is a tel: URI built from the sales number.
		assertEquals("tel:" + a.mProject.sldh, shadowOf(a).getNextStartedActivity().getDataString());
		a.topInfo.findViewById(R.id.house_calc).performClick();
		assertEquals(CalcDaiActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.topInfo.findViewById(R.id.house_same_price_btn).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		// The list type is sent under the enum's simple name as its key, and both the same-price
		// and the same-area lists carry projectid 107.
		assertEquals(ProjectListActivity.ListType.SamePrice,
				list.getSerializableExtra(ProjectListActivity.ListType.class.getSimpleName()));
		assertEquals(107, list.getIntExtra("projectid", 0));
		a.topInfo.findViewById(R.id.house_same_area_btn).performClick();
		list = shadowOf(a).getNextStartedActivity();
		assertEquals(ProjectListActivity.ListType.SameArea,
				list.getSerializableExtra(ProjectListActivity.ListType.class.getSimpleName()));
		assertEquals(107, list.getIntExtra("projectid", 0));
	}

	/** The featured picture opens the photos: grid, a tap shows it full size, prev/next; a house type too. */
	@Test
	public void photosFromThePictureAndTheHouseTypes() throws Exception {
		final ProjectActivity a = open(listed("蛇口海景"));
		// The wait ends only when there are four image groups, each with its items loaded, and the
		// type adapter has rows.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (ImageGroup g : a.mProject.imgGroup) {
					if (g.items == null) return false;
				}
				return a.mProject.imgGroup.size() == 4 && a.mTypeAdapter.getCount() > 0;
			}
		});
		a.topInfo.findViewById(R.id.featured_imageview).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		ImageGroup group = (ImageGroup) intent.getSerializableExtra(ImageGroup.class.getSimpleName());
		assertEquals("户型图", group.typename);
		assertEquals(3, group.count);

		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.photo_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Position labels are one-based, so thumbnail 0 reads 1/3 and the previous button is
		// hidden.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals("1/3", text(photos, R.id.photo_position));
		assertEquals(View.GONE, photos.findViewById(R.id.photo_prev).getVisibility());
		waitForPicture(photos, 0);
		// Next moves to index 1, shown as 2/3, and makes the previous button visible.
		photos.findViewById(R.id.photo_next).performClick();
		assertEquals("2/3", text(photos, R.id.photo_position));
		assertEquals(View.VISIBLE, photos.findViewById(R.id.photo_prev).getVisibility());
		waitForPicture(photos, 1);
		// a later thumbnail, tapped before the pager has been laid out
		photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		grid = (GridView) photos.findViewById(R.id.photo_gridview);
		// Thumbnail 2 on a new screen must open straight at 3/3 and load picture index 2.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		assertEquals("3/3", text(photos, R.id.photo_position));
		waitForPicture(photos, 2);

		int at = position(a, HouseStyle.class);
		a.mListView.performItemClick(a.mAdapter.getView(at, null, a.mListView), at, 0);
		group = (ImageGroup) shadowOf(a).getNextStartedActivity().getSerializableExtra(ImageGroup.class.getSimpleName());
		assertEquals("户型图", group.typename);
		// count must equal the number of items, so the group is sent with its items filled in.
		assertEquals(group.count, group.items.size());
	}

	/** A news row without an address opens NewsDetailActivity, which shows the article. */
	@Test
	public void newsRowOpensTheArticle() throws Exception {
		final ProjectActivity a = open(listed("蛇口海景"));
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.mNewsAdapter.getCount() > 0;
			}
		});
		// The first NewsEntry row in the combined adapter; position fails the test if there is
		// none.
		int at = position(a, NewsEntry.class);
		a.mListView.performItemClick(a.mAdapter.getView(at, null, a.mListView), at, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		final WebView web = (WebView) detail.findViewById(R.id.news_content);
		// The article page arrives later, so the test waits for the WebView's loadDataWithBaseURL
		// call.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("蛇口海景认筹火爆，首批房源即将加推"));
		assertTrue(page.contains("蛇口海景营销中心"));
		assertTrue(page.contains("<p>蛇口海景近日开放认筹"));
	}

	/** The home ad's project (id and name only) gets its address, price and phone, and its history. */
	@Test
	public void adProjectFillsInAndIsRecorded() throws Exception {
		// Only the id and name are set, as an ad supplies them; the address, price and phone
		// asserted below must be fetched by the screen.
		Project ad = new Project();
		ad.id = 101;
		ad.tgmc = "香蜜湖壹号";
		final ProjectActivity a = open(ad);
		// The top fields are checked as soon as detail rows exist.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.mDetailAdapter.getCount() > 0;
			}
		});
		assertEquals("福田区香蜜湖路8号", text(a.topInfo, R.id.house_address));
		assertEquals("68000", text(a.topInfo, R.id.house_price));
		assertEquals("0755-80131401", text(a, R.id.project_phone_number));
		assertTrue(UserDB.shareDB.isInHistoryTable("project", "101"));
	}

	// ---- helpers

	/** The project as the lists give it (no detail fields). */
	static Project listed(String name) throws Exception {
		// Config.projectList builds the SOAP request and the keyword narrows it. The first project
		// in the list of the first reply object is returned, so the name must match at least one
		// project.
		SoapObject so = Config.projectList();
		so.addProperty("keyword", name);
		// The reply is read with nextValue and cast, so the service must answer with a JSON array,
		// or the cast throws.
		JSONArray reply = (JSONArray) WSHelper.synGetData(RuntimeEnvironment.getApplication(), so).nextValue();
		return Project.parseArray(reply.getJSONObject(0).getJSONArray("list")).get(0);
	}

	static ProjectActivity open(Project p) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class);
		// The key is the class's simple name, Project, the same key StartHomeTest reads the ad's
		// project from.
		i.putExtra(Project.class.getSimpleName(), p);
		return Robolectric.buildActivity(ProjectActivity.class, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Copies the items in adapter order, so the list's toString can be compared with a bracketed
	 * literal.
	 */
	static List<Object> items(ListAdapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
		return items;
	}

	/** The page's first row holding a TYPE. */
	static int position(ProjectActivity a, Class<?> type) {
		// Scans in adapter order and returns the first match; if none matches, the AssertionError
		// fails the test and names the type.
		for (int i = 0; i < a.mAdapter.getCount(); i++) {
			if (type.isInstance(a.mAdapter.getItem(i))) return i;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits until the full-size page POSITION shows its picture. */
	static void waitForPicture(final PhotoActivity photos, final int position) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each page is tagged with its ImageGroup item, so the page is found by the item
				// at POSITION. The wait ends only when that page exists and holds a
				// BitmapDrawable.
				ImageView page = (ImageView) photos.mImagePager.findViewWithTag(photos.mImageGroup.items.get(position));
				return page != null && page.getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	static void idle() {
		// Runs every task due now on the paused main looper, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
