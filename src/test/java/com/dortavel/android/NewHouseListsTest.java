/*
 * Exercises the new-house list screens (HomeActivity, NewActivity, NewHotActivity and
 * ProjectListActivity) against the stub server, with the theme settings installed as the start
 * screen caches them. Each test builds its activity with Robolectric, then blocks in
 * StubServer.idleUntil helpers (waitForText, waitForRows, projectList, pick) until the replies
 * have filled the adapters. Rows are read by calling the adapter's getView directly rather than
 * from the laid-out list. Taps are checked through the next intent that Robolectric recorded as
 * started; startedProject unpacks the Project extra from it.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.ksoap2.serialization.SoapObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.domain.NewsDetail;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.ws.WSHelper;

import kankan.wheel.widget.WheelView;
import webservice.WebServiceStub;

/** The new-house lists, each started as its caller starts it, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class NewHouseListsTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// the cached theme settings: 深圳 (current) and 广州
		ThemeSetting.sSetting = new ThemeSetting(new WebServiceStub().data("themesetting").getJSONObject(0));
	}

	/** 新房: both tabs count and list the city's projects; a row, the tab bar and the city dialog. */
	@Test
	public void homeListsTabsRowsAndCity() throws Exception {
		// The tab counts and rows arrive asynchronously, so each one is awaited.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitForText(home, R.id.home_comming_num, "4");
		waitForText(home, R.id.home_new_num, "15");
		ListView list = (ListView) home.findViewById(R.id.project_list);
		// The list's adapter wraps the project adapter with headers, which homeRows unwraps.
		assertEquals(15, homeRows(list).size());
		assertCity(homeRows(list), 1);

		home.findViewById(R.id.home_tab_comming).performClick();
		assertEquals(Arrays.asList("前海名苑", "黄贝岭新城", "宝安中心城", "梧桐山居"), names(homeRows(list)));

		// the featured row's picture and an ordinary row open their project
		row(list, 0).findViewById(R.id.house_img).performClick();
		assertEquals(110, startedProject(home).id);
		// Position 2 is clicked; the id argument 0 is not checked.
		list.performItemClick(row(list, 2), 2, 0);
		assertEquals(113, startedProject(home).id);

		home.findViewById(R.id.new_tab_lou).performClick();
		assertEquals(NewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.new_tab_re).performClick();
		assertEquals(NewHotActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The title opens the city dialog; row 1 picks the second city, and both counts are
		// awaited again.
		home.findViewById(R.id.top_title).performClick();
		pickCity(1);
		waitForText(home, R.id.home_new_num, "5");
		waitForText(home, R.id.home_comming_num, "1");
		assertEquals("广州", text(home, R.id.top_title_city));
		assertEquals(Arrays.asList("番禺雅苑"), names(homeRows(list)));
	}

	/** NewActivity pages 10 at a time, pull to refresh starts again, the phone and map buttons. */
	@Test
	public void newListPagesRefreshesDialsAndOpensMap() throws Exception {
		final NewActivity activity = Robolectric.buildActivity(NewActivity.class).setup().get();
		// true means 10 projects plus the load-more row.
		waitForRows(activity, 10, true);
		assertEquals("新房 - ", text(activity, R.id.top_title));
		assertEquals("深圳", text(activity, R.id.top_title_city));
		for (Project p : activity.mListNew) {
			assertEquals(2, p.xmzt);
		}
		// scrolling down to the load-more row brings the last 3 of 13
		activity.mListView.setSelection(9);
		waitForRows(activity, 13, false);
		assertCity(activity.mListNew, 1);

		activity.mListView.setSelection(0);
		// The looper is run so the list lays out at the top before the pull starts.
		idle();
		pull(activity);
		// A pull refresh starts again from the first page: 10 projects and the load-more row.
		waitForRows(activity, 10, true);

		row(activity.mListView, 0).findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + activity.mListNew.get(0).sldh, dial.getDataString());

		activity.mListView.performItemClick(row(activity.mListView, 1), 1, 0);
		assertEquals(activity.mListNew.get(1).id, startedProject(activity).id);

		// The map button is found by its text.
		byText(activity.getWindow().getDecorView(), "地图").performClick();
		assertEquals(ProjectMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
	}

	/** Each picker narrows or orders the list and names the pick. */
	@Test
	public void newListFilters() throws Exception {
		NewActivity activity = Robolectric.buildActivity(NewActivity.class).setup().get();
		waitForRows(activity, 10, true);

		pick(activity, R.id.category_area, 3);
		assertEquals("南山区", text(activity, R.id.category_area));
		assertEquals(Arrays.asList("蛇口海景", "科技园公馆"), names(activity.mListNew));

		pick(activity, R.id.category_order, 1);
		assertEquals("价格升序", text(activity, R.id.category_order));
		assertEquals(Arrays.asList("科技园公馆", "蛇口海景"), names(activity.mListNew));

		pick(activity, R.id.category_type, 5);
		assertEquals("公寓", text(activity, R.id.category_type));
		assertEquals(Arrays.asList("科技园公馆"), names(activity.mListNew));

		// Wheel row 0 clears the area filter and shows the picker's own title again.
		pick(activity, R.id.category_area, 0);
		assertEquals("区域", text(activity, R.id.category_area));
		assertEquals(Arrays.asList("新安家园", "科技园公馆"), names(activity.mListNew));

		pick(activity, R.id.category_price, 2);
		assertEquals("2-3万", text(activity, R.id.category_price));
		assertEquals(Arrays.asList("新安家园"), names(activity.mListNew));
	}

	/** Another city, picked after the last page, lists that city's projects (paging restarts). */
	@Test
	public void newListCityChangeAfterLastPage() throws Exception {
		NewActivity activity = Robolectric.buildActivity(NewActivity.class).setup().get();
		waitForRows(activity, 10, true);
		activity.mListView.setSelection(9);
		waitForRows(activity, 13, false);

		activity.findViewById(R.id.city_select).performClick();
		pickCity(1);
		// After the city change, paging restarts and the 4 projects fit on one page, so there is
		// no load-more row.
		waitForRows(activity, 4, false);
		assertEquals("广州", text(activity, R.id.top_title_city));
		assertCity(activity.mListNew, 2);
	}

	/** Hot news: title and date per row, newest first; a row opens its article. */
	@Test
	public void hotNewsRowsOpenTheirArticle() throws Exception {
		NewHotActivity activity = Robolectric.buildActivity(NewHotActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 7; // 6 and the footer
			}
		});
		View second = row(list, 1);
		assertEquals("多家银行下调首套房贷利率", ((TextView) second.findViewById(R.id.news_title)).getText().toString());
		assertTrue(((TextView) second.findViewById(R.id.news_pub_time)).getText().length() > 0);
		// Row 2 has no picture, so its image view is removed from the layout.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.news_picture).getVisibility());

		list.performItemClick(second, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		NewsEntry entry = (NewsEntry) intent.getSerializableExtra(NewsEntry.class.getSimpleName());
		// NewsDetailActivity's request for it
		SoapObject so = Config.newsDetail();
		// Builds, with the entry's news id, the same request the detail screen would send, and
		// sends it synchronously.
		so.addProperty("newsid", Long.valueOf(entry.newsid));
		JSONArray reply = (JSONArray) WSHelper.synGetData(activity, so).nextValue();
		NewsDetail detail = new NewsDetail(reply.getJSONObject(0));
		assertEquals("多家银行下调首套房贷利率", detail.subject);
		assertTrue(detail.detail.contains("放款速度"));
	}

	/** Same area and same price lists for a project, as ProjectActivity asks for them. */
	@Test
	public void sameAreaAndSamePriceLists() throws Exception {
		ProjectListActivity area = projectList(related(ProjectListActivity.ListType.SameArea), "同片区楼盘", 3);
		assertEquals(Arrays.asList("前海名苑", "后海湾", "科技园公馆"), names(projects(area)));
		assertEquals(Arrays.asList("前海名苑", "香蜜湖壹号", "后海湾"),
				names(projects(projectList(related(ProjectListActivity.ListType.SamePrice), "同价位楼盘", 3))));

		// a row's phone button dials here too
		ListView list = (ListView) area.findViewById(R.id.project_list);
		row(list, 1).findViewById(R.id.phone).performClick();
		assertEquals("tel:" + projects(area).get(1).sldh, shadowOf(area).getNextStartedActivity().getDataString());
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(109, startedProject(area).id);

		// a recycled row shows no price for a project that has none
		projects(area).get(2).price = 0;
		View recycled = list.getAdapter().getView(2, row(list, 1), list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.house_price)).getText().toString());
	}

	// ---- helpers

	static Intent related(ProjectListActivity.ListType type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectListActivity.class);
		i.putExtra("projectid", 107); // 蛇口海景, 南山区, 62000
		// The enum is passed as a serializable extra, keyed by its class's simple name.
		i.putExtra(ProjectListActivity.ListType.class.getSimpleName(), type);
		return i;
	}

	/** ProjectListActivity started with INTENT, once its list shows ROWS projects. */
	static ProjectListActivity projectList(Intent intent, String title, final int rows) throws Exception {
		final ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class, intent).setup().get();
		assertEquals(title, text(activity, R.id.top_title));
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter's list is checked for null first, because it may not be set before
				// the reply arrives.
				return projects(activity) != null && projects(activity).size() == rows;
			}
		});
		return activity;
	}

	static List<Project> projects(ProjectListActivity activity) {
		return ((ProjectListAdapter) ((ListView) activity.findViewById(R.id.project_list)).getAdapter()).mList;
	}

	/** The row the list's adapter shows at POSITION. */
	static View row(ListView list, int position) {
		// Passing no view to recycle builds a new row on every call, separate from the rows shown
		// on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static List<Project> homeRows(ListView list) {
		return ((ProjectListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).mList;
	}

	static List<String> names(List<Project> list) {
		List<String> names = new ArrayList<String>();
		for (Project p : list) names.add(p.tgmc);
		return names;
	}

	static void assertCity(List<Project> list, int city) {
		for (Project p : list) assertEquals(city, p.cityid);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitForText(final Activity a, final int id, final String text) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/** Waits until the list holds ROWS projects, with or without the load-more row after them. */
	static void waitForRows(final NewActivity a, final int rows, final boolean more) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// For example, rows 10 with more set expects 10 projects and 11 adapter entries.
				return a.mListNew.size() == rows && a.mListView.getAdapter().getCount() == rows + (more ? 1 : 0);
			}
		});
	}

	static Project startedProject(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), i.getComponent().getClassName());
		// The project extra is keyed by the class's simple name.
		return (Project) i.getSerializableExtra(Project.class.getSimpleName());
	}

	/** Runs the main looper's due tasks: the lists lay out their new rows. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The city dialog's row POSITION. */
	static void pickCity(int position) {
		ListView cities = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.city_list);
		// The dialog's list gets the row view, the position, and the id 0.
		cities.performItemClick(row(cities, position), position, 0);
	}

	/** Opens the picker of the filter ID, turns its wheel to INDEX, OK; waits for the new list. */
	static void pick(NewActivity a, int id, int index) throws Exception {
		a.findViewById(id).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheel)).setCurrentItem(index);
		dialog.findViewById(R.id.ok).performClick();
		final NewActivity activity = a;
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				int rows = activity.mListNew.size();
				// The wait requires at least one project and adapter entries equal to the project
				// count, so no load-more row is showing.
				return rows > 0 && activity.mListView.getAdapter().getCount() == rows;
			}
		});
	}

	/** A finger pulling the list down from its top by 400 px and letting go. */
	static void pull(NewActivity a) {
		// The touch events go to the list's parent, which takes the pull.
		View wrap = (View) a.mListView.getParent();
		long t = SystemClock.uptimeMillis();
		wrap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The finger goes down at y 10, moves from 50 to 410 in steps of 40 (10 moves) and lifts
		// at 410: a pull of 400 px, with every event stamped at the same time.
		for (int y = 50; y <= 410; y += 40) {
			wrap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		wrap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	static View byText(View v, String text) {
		// The search is depth-first in child order and returns the first view whose text matches
		// exactly; it returns null when none does.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
