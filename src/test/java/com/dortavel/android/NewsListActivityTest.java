/*
 * Robolectric tests of NewsListActivity. Each test builds the screen from an Intent and runs the
 * main looper past its start delay. It then waits through StubServer until the news adapter holds
 * 60 rows, the top-news adapter has items and the footer reads 加载更多. Every test calls create or
 * openLoaded first, because the loaded condition reads the activity field they set. Expected
 * titles, descriptions and ids come from the service-data/thnews.json resource read by thnews, so
 * the assertions follow that data rather than fixed strings.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.domain.NewsEntry;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
	/**
	 * Set by create, then read by the loaded condition and every test; it stays null until create
	 * runs.
	 */
	private NewsListActivity activity;

	@Before
	public void setUp() throws Exception {
		// Must run before any screen is built, because the tests then wait on StubServer for the
		// data those screens load.
		StubServer.start();
	}

	/** Opened from the home menu. */
	private void create() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class);
		// setup() drives the activity through create, start and resume, so its views and adapters
		// exist when this returns.
		activity = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
	}

	/** After its 2 s delay the screen asks for pages 1..6. */
	private void openLoaded() throws Exception {
		create();
		// Advancing the paused main looper by 2000 ms lets the screen's delayed first load fire;
		// without it the wait below could not be met.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// 60 rows is six pages of ten, the same totals 0, 10 … 60 that showsGalleryAndNewsRows
		// records.
		StubServer.idleUntil(loaded(60));
	}

	/**
	 * The condition holds only when the adapter count equals COUNT exactly, the gallery adapter is
	 * non-empty and the footer text reads 加载更多 again.
	 */
	private Callable<Boolean> loaded(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.mAdapter.getCount() == count && activity.mTopNewsAdapter.getCount() > 0
						&& "加载更多".equals(loadMore().getText().toString());
			}
		};
	}

	private TextView loadMore() {
		return (TextView) activity.findViewById(R.id.text_load_more);
	}

	private static JSONArray thnews() throws Exception {
		InputStream in = NewsListActivityTest.class.getClassLoader().getResourceAsStream("service-data/thnews.json");
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// resource as one token. A missing resource makes getResourceAsStream return null, and the
		// Scanner constructor then throws.
		return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	/** The gallery shows the picture news, the list the first six pages, told to the list page by page. */
	@Test
	public void showsGalleryAndNewsRows() throws Exception {
		create();
		final List<Integer> told = new ArrayList<Integer>();
		// Registered before the looper runs, so it records the count at every change notification,
		// including the first one at 0.
		activity.mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.add(activity.mAdapter.getCount());
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		StubServer.idleUntil(loaded(60));
		// Seven notifications: one at 0, then one after each of the six pages of ten.
		assertEquals(Arrays.asList(0, 10, 20, 30, 40, 50, 60), told);
		assertEquals(5, activity.pager.getCount());
		ListView list = activity.mListView;
		// header + news + footer
		assertEquals(62, list.getCount());
		// Adapter position 1 is the second news row and matches JSON index 1; only ListView
		// positions are shifted by the header.
		View row = activity.mAdapter.getView(1, null, list);
		JSONArray data = thnews();
		assertEquals(data.getJSONObject(1).getString("Title"), ((TextView) row.findViewById(R.id.news_title)).getText().toString());
		// The synopsis is the first 26 characters of Describe plus an ellipsis, so this needs a
		// Describe longer than 26 characters, or substring throws.
		assertEquals(data.getJSONObject(1).getString("Describe").substring(0, 26) + "...",
				((TextView) row.findViewById(R.id.synopsis_label)).getText().toString());
		// The row shows the publication time as month/day.
		assertEquals("12/08", ((TextView) row.findViewById(R.id.news_pub_time)).getText().toString());
	}

	/** Moving the gallery to another page moves the indicator to it; tapping the page opens its news. */
	@Test
	public void galleryPageMovesIndicatorAndOpens() throws Exception {
		openLoaded();
		activity.pager.setSelection(2);
		// Idling the main looper lets any posted selection callbacks run before the indicator
		// level is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.indicator.getLevel());

		// The arguments are view, position and id; position 2 must match the selection for the
		// intent to carry mPicNewsList entry 2.
		activity.pager.performItemClick(activity.pager.getSelectedView(), 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(THNewsDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(activity.mPicNewsList.get(2).newsid, ((NewsEntry) started.getSerializableExtra("NewsEntry")).newsid);
	}

	/** Pulling down clears the list and loads pages 1..6 again. */
	@Test
	public void pullToRefreshReloads() throws Exception {
		openLoaded();
		// as PullToRefreshWrap does on release
		activity.p2rWrap.setRefreshing();
		activity.onRefresh();
		// Straight after onRefresh the adapter is empty, leaving only the header and the footer.
		assertEquals(2, activity.mListView.getCount());
		StubServer.idleUntil(loaded(60));
		assertEquals(62, activity.mListView.getCount());
		// The refreshing state is cleared once the reload has finished.
		assertFalse(activity.p2rWrap.isRefreshing());
	}

	/** 加载更多 appends the news after page 6, in order. */
	@Test
	public void loadMoreAppendsNextPage() throws Exception {
		openLoaded();
		// The wait that follows expects exactly as many rows as thnews.json has entries.
		loadMore().performClick();
		JSONArray data = thnews();
		StubServer.idleUntil(loaded(data.length()));
		for (int i = 0; i < data.length(); i++) {
			// Comparing ids index by index shows that nothing was skipped or duplicated and that
			// appended rows keep the service's order.
			assertEquals(data.getJSONObject(i).getLong("Id"), activity.mListNew.get(i).newsid);
		}
	}

	/** A row opens the article's detail, shown through the page template. */
	@Test
	public void rowOpensDetail() throws Exception {
		openLoaded();
		ListView list = activity.mListView;
		View row = activity.mAdapter.getView(3, null, list);
		// position 4: the header comes first
		list.performItemClick(row, 4, 3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(THNewsDetailActivity.class.getName(), started.getComponent().getClassName());
		NewsEntry entry = (NewsEntry) started.getSerializableExtra("NewsEntry");
		JSONObject news = thnews().getJSONObject(3);
		assertEquals(news.getLong("Id"), entry.newsid);

		// The captured intent is replayed into a new THNewsDetailActivity, so the detail screen
		// gets exactly the extras the list put in.
		final THNewsDetailActivity detail = Robolectric.buildActivity(THNewsDetailActivity.class, started).setup().get();
		final WebView web = (WebView) detail.findViewById(R.id.news_content);
		// The page arrives later, so the test waits until loadDataWithBaseURL has been called on
		// the WebView.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertEquals("新闻详情", ((TextView) detail.findViewById(R.id.top_title)).getText().toString());
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h1>" + news.getString("Title") + "</h1>"));
		assertTrue(page.contains("来源: " + news.getString("Source")));
		// The page shows the publication time as year-month-day hour:minute.
		assertTrue(page.contains("2014-12-07 11:53"));
		assertTrue(page.contains(news.getString("Detail")));
	}
}
