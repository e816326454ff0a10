/*
 * Robolectric tests of the app's start and home flow: the splash, the intro, MainActivity's
 * counters, location label, menus, panels, ad, map preview and back key, and BaseActivity's shared
 * handlers. Screens are built through Robolectric controllers, and time moves only by idling the
 * paused main looper. Waits for service data go through StubServer.idleUntil. Tests that change
 * process-wide state (os.arch, the security manager, LocManager's location) put it back in finally
 * blocks.
 */
package com.dortavel.android;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.Project;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.ws.WSHelper;

@RunWith(RobolectricTestRunner.class)
public class StartHomeTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	private static Intent launcher() {
		Context app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent, so the activity gets the same intent the launcher
		// would send.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static String started(Activity a) {
		// getNextStartedActivity gives null when nothing was started, so a missing start fails the
		// test with an exception.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The launcher's splash opens the intro on the first launch and the home screen after. */
	@Test
	public void splashOpensIntroOnFirstLaunchThenHome() {
		StartActivity first = Robolectric.buildActivity(StartActivity.class, launcher()).setup().get();
		// 2800 ms of main-looper time lets the splash's delayed step run.
		shadowOf(getMainLooper()).idleFor(2800, MILLISECONDS);
		assertEquals(IntroActivity.class.getName(), started(first));
		assertTrue(first.isFinishing());

		// State left by the first launch in this same test makes the second launch go home
		// instead.
		StartActivity second = Robolectric.buildActivity(StartActivity.class, launcher()).setup().get();
		shadowOf(getMainLooper()).idleFor(2800, MILLISECONDS);
		assertEquals(MainActivity.class.getName(), started(second));
	}

	/** The intro caches both theme settings, and its last page opens the home screen. */
	@Test
	public void introFetchesSettingsAndLastPageOpensHome() throws Exception {
		final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get();
		// Mode 0 is MODE_PRIVATE; the intro stores both settings under these keys in the
		// ThemeSetting preferences.
		final SharedPreferences sp = intro.getSharedPreferences("ThemeSetting", 0);
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sp.contains("ThemeSetting") && sp.contains("ThemeSetting2");
			}
		});

		ViewPager pager = (ViewPager) intro.findViewById(R.id.content);
		// Jumping to the last page and advancing 1000 ms lets the delayed switch to MainActivity
		// run.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(getMainLooper()).idleFor(1000, MILLISECONDS);
		assertEquals(MainActivity.class.getName(), started(intro));
		assertTrue(intro.isFinishing());
	}

	/** The counters show the service's numbers, and the label names the place nearest the phone. */
	@Test
	public void homeShowsServiceCountersAndLocation() throws Exception {
		// The fix goes into the shared LocManager and is cleared with null in finally, so later
		// tests do not inherit it.
		Location here = new Location("network");
		here.setLatitude(22.540);
		here.setLongitude(113.950);
		LocManager.getManager(RuntimeEnvironment.getApplication()).onLocationChanged(here);
		try {
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			StubServer.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The counters start at --. The wait ends only when both have changed and the
					// location label contains a district.
					return !text(main, R.id.newhouse_on_sale).equals("--") && !text(main, R.id.secondhand_on_rent).equals("--")
							&& text(main, R.id.current_location).contains("区");
				}
			});
			// The expected numbers come from the same Config requests made synchronously, so the
			// test fixes no counts of its own.
			JSONObject home = (JSONObject) WSHelper.synGetData(main, Config.update_homepage_info()).nextValue();
			JSONObject newHouses = (JSONObject) WSHelper.synGetData(main, Config.update_newhouse_info()).nextValue();
			assertEquals(String.valueOf(home.getInt("sellAmount")), text(main, R.id.secondhand_on_sale));
			assertEquals(String.valueOf(home.getInt("rentAmount")), text(main, R.id.secondhand_on_rent));
			assertEquals(String.valueOf(newHouses.getInt("newhouse_on_sale")), text(main, R.id.newhouse_on_sale));
			assertEquals("当前位置:  深圳市南山区科技园", text(main, R.id.current_location));
		} finally {
			LocManager.getManager(RuntimeEnvironment.getApplication()).onLocationChanged((Location) null);
		}
	}

	/** The menu, the calculator bar, the panels and the top bar open their screens (480 px wide). */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-mdpi")
	public void menuBarAndPanelsOpenTheirScreens() {
		// The qualifiers give 480 dp at mdpi, which is 480 px wide.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Each pair is a view id and the activity a click on it must start; each click is checked
		// against the next started intent before the next one.
		Object[][] clicks = {
				{ R.id.menu_news, NewsListActivity.class }, { R.id.menu_new, HomeActivity.class },
				{ R.id.menu_used, UsedActivity.class }, { R.id.menu_rent, RentActivity.class },
				{ R.id.menu_club, ClubActivity.class }, { R.id.menu_data, DataActivity.class },
				{ R.id.menu_more, MoreActivity.class }, { R.id.menu_search, SearchActivity.class },
				{ R.id.home_search, SearchActivity.class }, { R.id.home_user, UserCenterActivity.class },
				{ R.id.tab_btn_dai, CalcDaiActivity.class }, { R.id.tab_btn_gu, CalcGuActivity.class },
				{ R.id.tab_btn_huan, CalcHuanActivity.class }, { R.id.tab_btn_shui, CalcShuiActivity.class },
				{ R.id.tab_btn_cha, CalcChaActivity.class } };
		for (Object[] c : clicks) {
			main.findViewById((Integer) c[0]).performClick();
			assertEquals(((Class<?>) c[1]).getName(), started(main));
		}
		int[] panels = { R.id.panel_newhouse_sale, R.id.panel_secondhand_sale, R.id.panel_secondhand_rent };
		// The panels map in order to type 1, 2 and 3 in MixedMapActivity's type extra.
		for (int type = 1; type <= 3; type++) {
			main.findViewById(panels[type - 1]).performClick();
			Intent map = shadowOf(main).getNextStartedActivity();
			assertEquals(MixedMapActivity.class.getName(), map.getComponent().getClassName());
			assertEquals(type, map.getIntExtra("type", -1));
		}
		main.findViewById(R.id.menu_house_net_forum).performClick();
		assertEquals("http://m.example/forum.apk", shadowOf(main).getNextStartedActivity().getDataString());

		// home_slide slides the content aside to show the menu; the bar's close slides it back
		View content = (View) main.findViewById(android.R.id.tabcontent).getParent().getParent();
		main.findViewById(R.id.home_slide).performClick();
		shadowOf(getMainLooper()).idle();
		// A positive left edge means the content has slid aside; after close it must be back at 0.
		assertTrue(content.getLeft() > 0);
		main.findViewById(R.id.tab_btn_close).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, content.getLeft());

		// the club's badge goes once the club was opened
		controller.pause().resume();
		// Pause and resume make the screen check the club badge again; the club was opened by the
		// clicks above.
		assertEquals(View.GONE, main.findViewById(R.id.new_club_event).getVisibility());
	}

	/** The ad names its project: tapping it opens that project, its close hides it. */
	@Test
	public void adOpensItsProjectAndCloses() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The ad's tag is set once the ad data has arrived, so a non-null tag is the
				// signal to go on.
				return main.findViewById(R.id.ad).getTag() != null;
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.ad_wrap).getVisibility());

		main.findViewById(R.id.ad).performClick();
		Intent project = shadowOf(main).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		// The project travels under the key Project, and the ad names project 101.
		assertEquals(101, ((Project) project.getSerializableExtra("Project")).id);

		((ViewGroup) main.findViewById(R.id.ad_wrap)).getChildAt(1).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ad_wrap).getVisibility());
	}

	/**
	 * On an ARM phone (1080 px wide) the map preview holds one marker; it, then the still image,
	 * open the map.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void mapPreviewOpensTheCityMap() {
		// os.arch is saved and put back in finally, since armv7l would otherwise leak into other
		// tests in this JVM.
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			shadowOf(getMainLooper()).idle();
			ViewGroup container = (ViewGroup) main.findViewById(R.id.map1);
			// Two levels below the map1 container is the map's own view group, whose only child is
			// the marker.
			ViewGroup map = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
			assertEquals(1, map.getChildCount());
			assertTrue(map.getChildAt(0) instanceof ImageView);

			// the screenshot the click asks for comes after this screen's state was saved
			controller.pause().stop().saveInstanceState(new Bundle());
			map.getChildAt(0).performClick();
			// The map screen is started with type 0, the city map, unlike the panels' types 1 to
			// 3.
			assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));

			// back on this screen, the screenshot stands in for the live map
			controller.restart().resume();
			shadowOf(getMainLooper()).idle();
			// The same two-level path now gives the still image that replaced the live map.
			View still = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
			assertTrue(still instanceof ImageView);
			still.performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(MixedMapActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(0, intent.getIntExtra("type", -1));
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	/** Back once warns, back again within 2 s leaves the app. */
	@Test
	public void backTwiceExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// true means the first back press is consumed, with only a toast.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		SecurityManager old = System.getSecurityManager();
		// This manager allows every permission but turns System.exit into a SecurityException
		// carrying the status, so the JVM survives and the status can be checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("no exit");
		} catch (SecurityException e) {
			// The second back press calls System.exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		// finish was called before the exit attempt, since the exception stopped execution at
		// exit.
		assertTrue(main.isFinishing());
	}

	/** The other screens' home button returns to the home screen; search keeps its tab. */
	@Test
	public void sharedHandlersGoHomeAndToSearch() {
		// BaseActivity is built on its own, since onHome and onSearch belong to it and are shared
		// by the other screens.
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		screen.onHome(new View(screen));
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP makes the home intent return to an existing MainActivity instead of stacking a
		// new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		View search = new View(screen);
		// onSearch sends the view's Integer tag as init_tab, here tab 2.
		search.setTag(Integer.valueOf(2));
		screen.onSearch(search);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("init_tab", -1));
	}
}
