/*
 * Plays a cold start and prints what the screens show; it asserts nothing. The loop follows the
 * chain of started activities, building each from the intent its predecessor left and idling three
 * seconds between them. It stops at MainActivity or when a screen starts nothing. On the intro it
 * waits for both theme settings to be cached before jumping the pager. On the home screen it waits
 * for the counts and the location, then walks the visible TextViews of the two panes.
 */
package com.dortavel.android;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortavel.android.domain.Project;

/**
 * Starts the app in its host, as a phone does: runs the web service stand-in on loopback, sends
 * the launcher's intent (DortaVelApp, then StartActivity), lets the splash pass, follows the
 * screens it starts (the intro on a first launch, swiped to its last page, then the home screen)
 * and prints what the home screen shows. It plays an ARM phone, so the map preview shows.
 * Run: mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// The property lives on for every later test in the JVM, so it is restored in finally.
		String arch = System.getProperty("os.arch");
		System.setProperty("os.arch", "armv7l");
		try {
			StubServer.start();
			Context app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = null;
			// Ends at MainActivity, or when a screen starts nothing. In the second case, home is
			// simply the last screen built.
			while (intent != null && !(screen instanceof MainActivity)) {
				// The next screen's class is read from the intent's component, so every intent in
				// the chain must name one.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(cls, intent).setup().get();
				System.out.println("started " + cls.getSimpleName());
				if (screen instanceof IntroActivity) {
					// Both keys are stored in the "ThemeSetting" preferences file, and the intro
					// is left only after both are present.
					final SharedPreferences sp = app.getSharedPreferences("ThemeSetting", 0);
					StubServer.idleUntil(new Callable<Boolean>() {
						public Boolean call() {
							return sp.contains("ThemeSetting") && sp.contains("ThemeSetting2");
						}
					});
					System.out.println("  theme settings fetched and cached");
					ViewPager pager = (ViewPager) screen.findViewById(R.id.content);
					// Jumps straight to the last page, count - 1, where a swipe through the pages
					// would end.
					pager.setCurrentItem(pager.getAdapter().getCount() - 1);
					System.out.println("  swiped to page " + pager.getAdapter().getCount() + " of the intro");
				}
				// Three seconds of main-looper time let a delayed start run, so the screen's
				// successor gets recorded.
				shadowOf(getMainLooper()).idleFor(3000, MILLISECONDS);
				intent = shadowOf(screen).getNextStartedActivity();
			}
			final Activity home = screen;
			// Waits until both on-sale counts have left their -- placeholder and the location no
			// longer ends with an ellipsis.
			StubServer.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !text(home, R.id.secondhand_on_sale).equals("--") && !text(home, R.id.newhouse_on_sale).equals("--")
							&& !text(home, R.id.current_location).endsWith("…");
				}
			});
			// 25 rounds of idle plus a 20 ms sleep, about 500 ms in all, give the ad's reply time
			// to land. No condition is checked.
			for (int i = 0; i < 25; i++) { // the ad's answer
				shadowOf(getMainLooper()).idle();
				Thread.sleep(20);
			}

			ViewGroup panes = (ViewGroup) home.findViewById(R.id.actionsContentView);
			System.out.println("home screen:");
			for (String s : texts(panes.getChildAt(1), new ArrayList<String>())) System.out.println("  " + s);
			// The markers are counted as the children found two levels down inside map1.
			ViewGroup map = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.map1)).getChildAt(0)).getChildAt(0);
			System.out.println("  map preview: " + map.getChildCount() + " marker");
			Object ad = home.findViewById(R.id.ad).getTag();
			// The ad is printed only when its tag is a Project and ad_wrap is shown; otherwise
			// "none" is printed.
			System.out.println("  ad: " + (ad instanceof Project && home.findViewById(R.id.ad_wrap).isShown() ? ((Project) ad).tgmc : "none"));
			System.out.println("menu (菜单): " + texts(panes.getChildAt(0), new ArrayList<String>()));
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the shown TextViews under v, in layout order. */
	private static List<String> texts(View v, List<String> out) {
		// An invisible or gone view is skipped together with its whole subtree. Empty texts are
		// left out.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}
}
