/*
 * Checks under Robolectric that AboutActivity's tabs swap which fragment's view fills
 * R.id.content, that the tapped tab becomes the selected one, and that the chosen page survives
 * the activity being recreated. shownPage finds the fragment by comparing each candidate's root
 * view with the one child of the content container, looking the fragments up by the string form of
 * each tab id.
 */
package com.dortavel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/** The fragment whose page is the one view in R.id.content, or null. */
	static Fragment shownPage(AboutActivity a) {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
		// No child, or more than one, means no single page is shown, and the instanceof assertions
		// then fail.
		if (content.getChildCount() != 1) return null;
		for (int id : AboutActivity.TAB_IDS) {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
			if (f != null && f.getView() == content.getChildAt(0)) return f;
		}
		return null;
	}

	/** Opened from More (no extra) it shows the first tab; each tab then shows its own page, also rotated. */
	@Test
	public void eachTabShowsItsPage() {
		ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
		AboutActivity a = c.get();
		assertTrue(shownPage(a) instanceof AboutActivity.AboutDortaVelFragment);

		a.findViewById(R.id.tab_app).performClick();
		// Runs the work posted to the main thread, such as fragment transactions, before the page
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownPage(a) instanceof AboutActivity.AboutAppFragment);
		assertTrue(a.findViewById(R.id.tab_app).isSelected());
		assertFalse(a.findViewById(R.id.tab_dortavel).isSelected());

		a.findViewById(R.id.tab_club).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownPage(a) instanceof AboutActivity.AboutClubFragment);
		// recreate mimics a configuration change, so the Club page and its selected tab must be
		// restored from saved state.
		a = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownPage(a) instanceof AboutActivity.AboutClubFragment);
		assertTrue(a.findViewById(R.id.tab_club).isSelected());

		a.findViewById(R.id.tab_dortavel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownPage(a) instanceof AboutActivity.AboutDortaVelFragment);
	}
}
