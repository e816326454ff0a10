/*
 * Exercises DataActivity's five tabs against StubServer: daily figures, sale and price rankings, a
 * district ranking over a period, and a single project. Each test clicks a tab or control and then
 * waits through StubServer.idleUntil until the shown list's rows equal the expected strings. rows
 * builds those strings by asking the list's adapter for one view per data row and joining every
 * TextView's text with "|". Dates are picked by turning the picker dialog's wheels relative to
 * today, so expected values are tied to day offsets such as two or 100 days back, not to fixed
 * dates.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** The market-data screen as 数据 opens it: its five tabs against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
	DataActivity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// as MainActivity.switchActivity starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
	}

	/** The shown tab's data rows, each row's texts joined by "|". */
	List<String> rows() {
		// Each tab puts its own page into the content container, so the list is searched for
		// there; findList returns null before a page is attached.
		ListView list = findList(activity.findViewById(R.id.content));
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// Rows start after the headers and are built fresh from the adapter, not read from
		// laid-out children, so rows off screen count too.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
			out.add(texts(adapter.getView(i, null, list)));
		return out;
	}

	/**
	 * Depth-first search that returns the first ListView found, starting with the view itself, or
	 * null when there is none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		// The instanceof check ends the loop at once for leaf views, which have no children to
		// visit.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/**
	 * A TextView gives its text, and a group joins its children's texts with "|" while recursing.
	 * For example, a row whose children read "福田" and "59488.55" gives "福田|59488.55". A view that
	 * is neither a TextView nor a group would fail the ViewGroup cast.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(i > 0 ? "|" : "").append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the UI until the shown list's rows are these. */
	void waitForRows(final String... rows) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Checking for the list first keeps rows from reading a null list while the tab's
				// page is still being attached.
				return findList(activity.findViewById(R.id.content)) != null && rows().equals(Arrays.asList(rows));
			}
		});
	}

	void waitForRow(final int index, final String row) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The size check guards get(index) while fewer rows than needed have arrived.
				return rows().size() > index && rows().get(index).equals(row);
			}
		});
	}

	/** Turns the date picker's wheels to the day and presses OK. */
	static void pickDate(Calendar day) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The year wheel's first item is ten years before the current year, so a date in this year
		// is item 10. Months are 0-based like Calendar.MONTH, and days are shifted by one, so the
		// 1st is item 0.
		int minYear = Calendar.getInstance().get(Calendar.YEAR) - 10;
		((WheelView) dialog.findViewById(R.id.wheel_year)).setCurrentItem(day.get(Calendar.YEAR) - minYear);
		((WheelView) dialog.findViewById(R.id.wheel_month)).setCurrentItem(day.get(Calendar.MONTH));
		((WheelView) dialog.findViewById(R.id.wheel_day)).setCurrentItem(day.get(Calendar.DAY_OF_MONTH) - 1);
		// The tests treat OK as the step that applies the picked date and starts the reload.
		dialog.findViewById(R.id.ok).performClick();
	}

	static Calendar daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		// Counted back from now, so the expected figures belong to the day offset, whatever the
		// calendar date.
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	/** The rows a wheel dialog shows, from its current item down. */
	static List<String> wheelRows(WheelView wheel) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < wheel.getChildCount(); i++) {
			// Wheel children that are not visible are left out, so only the rows on show are
			// returned.
			if (wheel.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(texts(wheel.getChildAt(i)));
		}
		return out;
	}

	@Test
	public void dailyTabShowsTheDayItQueriesAndReloadsForTypeAndDate() throws Exception {
		// 住宅 two days back: the whole city, then each area
		waitForRows("全市|47452.13|83|3亿4264万|7220.9", "福田|59488.55|15|7816万|1313.9", "罗湖|39517.11|22|7516万|1902.1",
				"南山|63610.84|15|8812万|1385.3", "宝安|38631.66|31|1亿119万|2619.6");
		// By default the list header and the date button both show the day two days back, which is
		// the day queried.
		assertEquals(DataActivity.formatDate(daysAgo(2)), text(R.id.list_head_date));
		assertEquals(DataActivity.formatDate(daysAgo(2)), text(R.id.date));

		activity.findViewById(R.id.type_sy).performClick();
		// Switching type reloads the day; row 1 is the first area after the whole-city row.
		waitForRow(1, "福田|69966.80|6|2149万|307.2");

		activity.findViewById(R.id.date).performClick();
		pickDate(daysAgo(3));
		waitForRow(1, "福田|79610.17|7|3038万|381.7");
		assertEquals(DataActivity.formatDate(daysAgo(3)), text(R.id.list_head_date));
	}

	@Test
	public void rankingTabsListTheProjectsAsTheServiceRanksThem() throws Exception {
		activity.findViewById(R.id.tab_sale_rank).performClick();
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return findList(activity.findViewById(R.id.content)) != null && rows().size() == 12;
			}
		});
		// The first three projects, in the order the service ranks them by area.
		assertEquals(Arrays.asList("1|3558.00|东海岸", "2|3358.10|星河时代", "3|3229.70|锦绣花园"), rows().subList(0, 3));
		// as of a day 100 days back
		activity.findViewById(R.id.date).performClick();
		pickDate(daysAgo(100));
		// Picking a day reloads the ranking as of that day.
		waitForRow(0, "1|1822.70|翠竹花园");

		activity.findViewById(R.id.tab_price_rank).performClick();
		waitForRow(0, "1|香蜜湖一号|70158.6|2941.3");
		assertEquals(12, rows().size());
		assertEquals("2|海岸城|65733.79|2977.7", rows().get(1));
		activity.findViewById(R.id.date).performClick();
		pickDate(daysAgo(100));
		waitForRow(0, "1|香蜜湖一号|69617.05|1277.2");
	}

	/** Rotated on the price ranking, it still shows that tab and its page alone. */
	@Test
	public void rotationKeepsTheShownTab() {
		// A separate controller, started without the intent from setUp, is used so that it can be
		// recreated.
		ActivityController<DataActivity> c = Robolectric.buildActivity(DataActivity.class).setup();
		c.get().findViewById(R.id.tab_price_rank).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().findViewById(R.id.tab_price_rank).isSelected());
		// A single child in content shows the recreated activity did not stack a second page on
		// top of the restored one.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void dragonTigerRanksTheDistrictForThePeriodEndingOnTheDate() throws Exception {
		activity.findViewById(R.id.tab_dragon_tiger).performClick();
		// the last month in 福田
		waitForRows("1|1587.60|香蜜湖一号|70569.60|16", "2|107.20|星河丹堤|62556.90|1");
		// The header joins the queried date and the district with four spaces; by default the
		// period ends today in 福田.
		assertEquals(DataActivity.formatDate(Calendar.getInstance()) + "    福田", text(R.id.list_head_date));

		activity.findViewById(R.id.district).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheel)).getChildAt(3).performClick();
		dialog.findViewById(R.id.ok).performClick();
		waitForRows("1|378.50|翠竹花园|39663.41|4", "2|326.20|东门新天地|43244.64|3");

		// The year range widens the period, so the same district's projects rank with larger
		// totals.
		activity.findViewById(R.id.range_year).performClick();
		waitForRows("1|2617.60|东门新天地|45226.39|23", "2|2420.70|翠竹花园|38648.57|23");

		// the month before a day 100 days back
		activity.findViewById(R.id.range_month).performClick();
		// its answer first, so it can't land after the picked date's
		waitForRows("1|378.50|翠竹花园|39663.41|4", "2|326.20|东门新天地|43244.64|3");
		activity.findViewById(R.id.date).performClick();
		pickDate(daysAgo(100));
		waitForRows("1|949.20|翠竹花园|38241.99|8");
		// The header now carries the picked date and still keeps the district chosen earlier.
		assertEquals(DataActivity.formatDate(daysAgo(100)) + "    罗湖", text(R.id.list_head_date));
	}

	@Test
	public void projectTabNarrowsThePickerByNameAndShowsThePickedProject() throws Exception {
		activity.findViewById(R.id.tab_individual).performClick();
		// Running the pending transaction makes the tab's fragment and its views exist before the
		// selector is clicked and before the fragment is looked up.
		activity.getSupportFragmentManager().executePendingTransactions();
		// the picker opens, empty, before the projects arrive
		activity.findViewById(R.id.selector).performClick();
		// Tab fragments are tagged with their tab's view id written as a string.
		final DataActivity.IndividualFragment f = (DataActivity.IndividualFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.tab_individual));
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// mAllProjects being set shows that the project list has arrived.
				return f.mAllProjects != null;
			}
		});

		EditText input = (EditText) activity.findViewById(R.id.input);
		input.setText("星河");
		// The search action narrows the candidates, and the selector is opened again so the dialog
		// is built from the narrowed list.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		activity.findViewById(R.id.selector).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WheelView wheel = (WheelView) dialog.findViewById(R.id.wheel);
		// Only the two names that contain the typed text are left.
		assertEquals(Arrays.asList("星河丹堤", "星河时代"), wheelRows(wheel));

		// Clicking child 3 and pressing OK selects 星河时代, as the selector text shows afterwards.
		wheel.getChildAt(3).performClick();
		dialog.findViewById(R.id.ok).performClick();
		// Draining the looper lets the picked project's figures fill in before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("星河时代", text(R.id.selector));
		assertEquals("38191.21", text(R.id.jj));
		assertEquals("32", text(R.id.ysts));
		assertEquals("3358.10", text(R.id.ysmj));

		// a name nothing matches: OK on the empty picker leaves the screen as it was
		input.setText("无此楼盘");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		activity.findViewById(R.id.selector).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("星河时代", text(R.id.selector));
		assertEquals("38191.21", text(R.id.jj));
	}
}
