/*
 * Drives ClubActivity under Robolectric after StubServer.start. It checks the member count, the
 * event list grouped into month rows, the month highlight that follows scrolling, and the screens
 * that rows and the info button open. setUp builds the activity and waits until both the events
 * and the member count have arrived. It then drains the main looper so the lists are laid out
 * before any test reads their children. The helpers find a month row by the Calendar tag on the
 * month list's children, and treat a row as highlighted when its year view is visible.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.domain.EventItem;

@RunWith(RobolectricTestRunner.class)
public class ClubActivityTest {
	ClubActivity activity;
	/**
	 * Both lists can carry header views, so every count and position below adds or subtracts
	 * getHeaderViewsCount.
	 */
	ListView months, events;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		activity = Robolectric.buildActivity(ClubActivity.class).setup().get();
		months = (ListView) activity.findViewById(R.id.month_list);
		events = (ListView) activity.findViewById(R.id.event_list);
		// Both conditions are needed because the events and the member count arrive separately,
		// and a test that reads either one early would fail.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.events.size() > 0 && ((TextView) activity.findViewById(R.id.club_member_count)).length() > 0;
			}
		});
		// Draining the looper after the data arrives lets the pending list layout run, so
		// getChildAt and monthRow see real rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The month row (a child of the month list) for the given month, or null when not shown. */
	private View monthRow(int month) {
		// Only children that are laid out now are scanned, and children whose tag is not a
		// Calendar are skipped, so a month scrolled out of view gives null.
		for (int i = 0; i < months.getChildCount(); i++) {
			Object tag = months.getChildAt(i).getTag();
			if (tag instanceof Calendar && ((Calendar) tag).get(Calendar.MONTH) == month) return months.getChildAt(i);
		}
		return null;
	}

	/**
	 * Throws NullPointerException when the month's row is not shown, since monthRow then returns
	 * null.
	 */
	private boolean highlighted(int month) {
		return monthRow(month).findViewById(R.id.year).getVisibility() == View.VISIBLE;
	}

	/** 15 members; 12 events from January 2015 back to September 2014, newest first, one month row each. */
	@Test
	public void showsMemberCountAndEventsByMonth() {
		assertEquals("已有会员 15 名", ((TextView) activity.findViewById(R.id.club_member_count)).getText().toString());
		assertEquals(12, events.getAdapter().getCount() - events.getHeaderViewsCount());
		// Twelve events from September 2014 to January 2015 give five month rows.
		assertEquals(5, months.getAdapter().getCount() - months.getHeaderViewsCount());
		assertEquals("新年南山科技园看房团", activity.events.get(1).ActiveTitle);
		View first = monthRow(Calendar.JANUARY);
		assertEquals("1", ((TextView) first.findViewById(R.id.month)).getText().toString());
		assertEquals("2015", ((TextView) first.findViewById(R.id.year)).getText().toString());
		assertTrue(highlighted(Calendar.JANUARY));
	}

	/** Events 2..4 are December's: with the last of them on top, December is highlighted, not November. */
	@Test
	public void monthHighlightFollowsTheFirstVisibleEvent() {
		// Headers plus 4 is the last December event (events 2..4), so putting it on top must move
		// the highlight off January and not on to November.
		events.setSelection(events.getHeaderViewsCount() + 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(events.getHeaderViewsCount() + 4, events.getFirstVisiblePosition());
		assertTrue(highlighted(Calendar.DECEMBER));
		assertTrue(!highlighted(Calendar.NOVEMBER) && !highlighted(Calendar.JANUARY));
	}

	/** Tapping November scrolls the events to its first one (index 5). */
	@Test
	public void tappingAMonthJumpsToItsEvents() {
		View nov = monthRow(Calendar.NOVEMBER);
		// The position is asked of the list itself, so it already includes the header offset.
		months.performItemClick(nov, months.getPositionForView(nov), 0);
		// November's first event is at index 5, so the expected smooth-scroll target is the header
		// count plus 5.
		assertEquals(events.getHeaderViewsCount() + 5, shadowOf(events).getSmoothScrolledPosition());
	}

	/** An event row and its details button open EventDetailsActivity with that event; info opens About on its club tab. */
	@Test
	public void eventAndInfoOpenTheirScreens() {
		// The first event row is the child just after the headers; it carries event 112, and the
		// next row carries event 111.
		View row = events.getChildAt(events.getHeaderViewsCount());
		events.performItemClick(row, events.getHeaderViewsCount(), 0);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(112L, ((EventItem) i.getSerializableExtra("EventItem")).Id);

		events.getChildAt(events.getHeaderViewsCount() + 1).findViewById(R.id.btn_details).performClick();
		i = shadowOf(activity).getNextStartedActivity();
		assertEquals(111L, ((EventItem) i.getSerializableExtra("EventItem")).Id);

		activity.findViewById(R.id.info).performClick();
		i = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), i.getComponent().getClassName());
		// The captured intent starts a fresh AboutActivity, so the test can check that it opens on
		// the club tab and its page.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
		assertTrue(about.findViewById(R.id.tab_club).isSelected());
		assertTrue(AboutActivityTest.shownPage(about) instanceof AboutActivity.AboutClubFragment);
	}
}
