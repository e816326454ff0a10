/*
 * Checks the rows and the clear-cache button of the 更多 screen against the stub server. setUp saves
 * the static ThemeSetting and starts the server. It then fetches the theme settings through
 * WSHelper with CacheFirst, installs them, and only after that builds MoreActivity; tearDown stops
 * the server and restores the saved settings. The cache test reuses fetchThemeSetting: a reply
 * stored in SectionDB is served until the clear button drops it, and the service's reply comes
 * back after that.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.persist.SectionDB;
import com.dortavel.android.ws.WSHelper;

/** 更多 as MainActivity opens it, once StartActivity has fetched the theme settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
	/**
	 * Restored in tearDown, because sSetting is static and visible to every later test.
	 */
	private ThemeSetting saved;
	/**
	 * The service's reply text; the cache test compares it with the reply it gets after clearing.
	 */
	private String themeJson;
	private MoreActivity more;

	/** The theme settings as StartActivity fetches them (CacheFirst); null when the call fails. */
	private String fetchThemeSetting() throws Exception {
		// A list, so the anonymous listener can record its result; idleUntil polls it for the
		// first entry.
		final List<String> results = new ArrayList<String>();
		WSHelper.getData(RuntimeEnvironment.getApplication(), WSHelper.UpdateType.CacheFirst, Config.themeSetting(),
				new WSHelper.JSONListener() {
					@Override
					public void onResult(JSONTokener tokener) {
						try {
							// Records the parsed value's text; a parse failure records null, so
							// the wait still ends.
							results.add(tokener.nextValue().toString());
						} catch (Exception e) {
							results.add(null);
						}
					}
				});
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// Only the first callback's result is used.
		return results.get(0);
	}

	@Before
	public void setUp() throws Exception {
		saved = ThemeSetting.sSetting;
		StubServer.start();
		themeJson = fetchThemeSetting();
		// The fetched text is a JSON array, and its first object becomes the settings; this
		// happens before the activity is built.
		ThemeSetting.sSetting = new ThemeSetting(new JSONArray(themeJson).getJSONObject(0));
		// setup() runs the whole lifecycle through to visible.
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		StubServer.stop();
		ThemeSetting.sSetting = saved;
	}

	private List<String> rows(int labelId) {
		ListAdapter adapter = ((ListView) more.findViewById(R.id.list)).getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no view to recycle, and the TextView given by labelId
			// is read from it.
			View row = adapter.getView(i, null, (ListView) more.findViewById(R.id.list));
			labels.add(((TextView) row.findViewById(labelId)).getText().toString());
		}
		return labels;
	}

	private Intent tapRow(int position) {
		ListView list = (ListView) more.findViewById(R.id.list);
		// The click goes through a freshly built row, with the position also used as the id; the
		// intent it started is then taken from the shadow.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(more).getNextStartedActivity();
	}

	@Test
	public void rowsStartTheirScreens() {
		assertEquals(Arrays.asList("流量设置", "意见反馈", "使用帮助", "关于我们"), rows(R.id.label));
		assertEquals(FlowSettingActivity.class.getName(), tapRow(0).getComponent().getClassName());
		Intent feedback = tapRow(1);
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals("http://app.homeportal.example", feedback.getDataString());
		assertEquals(HelpActivity.class.getName(), tapRow(2).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), tapRow(3).getComponent().getClassName());

		// the forum app is not installed here, so its row downloads it
		more.findViewById(R.id.more_recommend_app_tab).performClick();
		// On the recommend tab, the clear button is hidden but keeps its space.
		assertEquals(View.INVISIBLE, more.findViewById(R.id.clear).getVisibility());
		assertEquals(Arrays.asList("房网论坛"), rows(R.id.more_app_name));
		Intent forum = tapRow(0);
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://m.homeportal.example/homebbs.apk", forum.getDataString());
	}

	@Test
	public void clearCacheSendsCacheFirstCallsToTheNetworkAgain() throws Exception {
		// A reply cached under the request's key (the method's name) is what CacheFirst delivers.
		// (Stopping the service instead would not do: a parallel run may serve the same port.)
		new SectionDB(RuntimeEnvironment.getApplication()).addSectionData("themeSetting", "[\"cached\"]");
		// The stored entry is returned instead of calling the service.
		assertEquals("[\"cached\"]", fetchThemeSetting());

		more.findViewById(R.id.clear).performClick();
		// The toast confirms that the clear ran before the next fetch.
		assertEquals("缓存清除完毕。", ShadowToast.getTextOfLatestToast());
		// the call goes to the service again
		assertEquals(themeJson, fetchThemeSetting());
	}
}
