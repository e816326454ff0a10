/*
 * Runs ClubEnrollActivity's paged enrolment form against StubServer. open starts the activity as
 * for event 111, passes page 1 and fills name and phone on page 2. submitAndWait presses submit
 * and then waits on a given condition. A taken enrolment shows as the pager reaching index 2 and
 * an entry in UserDB. A refusal shows as a toast with the pager left on index 1.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortavel.android.persist.UserDB;

@RunWith(RobolectricTestRunner.class)
public class ClubEnrollActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/** Started as EventDetailsActivity starts it, for event 111; passes page 1 and fills page 2. */
	private ClubEnrollActivity open(String name, String phone) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClubEnrollActivity.class);
		// The key and the long type must match what EventDetailsActivity puts, or the screen gets
		// no event id.
		i.putExtra("activeId", 111L);
		ClubEnrollActivity a = Robolectric.buildActivity(ClubEnrollActivity.class, i).setup().get();
		a.findViewById(R.id.next).performClick();
		// The page change after next is posted, so the looper is drained before the page-2 fields
		// are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.name)).setText(name);
		((EditText) a.findViewById(R.id.phone_num)).setText(phone);
		return a;
	}

	private static void submitAndWait(ClubEnrollActivity a, final Callable<Boolean> done) throws Exception {
		// Resetting first makes TOAST wait for a message from this submission, not one left over
		// from an earlier one.
		ShadowToast.reset();
		a.findViewById(R.id.submit).performClick();
		StubServer.idleUntil(done);
	}

	/**
	 * Done condition for refused submissions: any toast shown since the last reset.
	 */
	private static final Callable<Boolean> TOAST = new Callable<Boolean>() {
		public Boolean call() {
			return ShadowToast.getTextOfLatestToast() != null;
		}
	};

	/** A taken enrolment moves to the confirmation page and lands in UserDB's enrolment list. */
	@Test
	public void successShowsConfirmationAndIsKept() throws Exception {
		final ClubEnrollActivity a = open("陈志强", "13912340001");
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_2).getVisibility());
		submitAndWait(a, new Callable<Boolean>() {
			public Boolean call() {
				// Index 2 is the confirmation page; the pager counts from 0, so the form is index
				// 1.
				return a.mPager.getCurrentItem() == 2;
			}
		});
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_3).getVisibility());
		assertEquals("陈志强", ((TextView) a.findViewById(R.id.enroll_name)).getText().toString());
		assertEquals("13912340001", ((TextView) a.findViewById(R.id.enroll_phone)).getText().toString());
		assertEquals(1, UserDB.shareDB.getEnrollmentCount());
	}

	/** A bad phone and a phone already enrolled for the event get their messages and stay on the form. */
	@Test
	public void failuresShowTheirMessage() throws Exception {
		final ClubEnrollActivity first = open("林晓雯", "13912340002");
		// A first enrolment with this phone is taken, so the later one with the same phone is
		// refused as already enrolled.
		submitAndWait(first, new Callable<Boolean>() {
			public Boolean call() {
				return first.mPager.getCurrentItem() == 2;
			}
		});

		ClubEnrollActivity a = open("林晓雯", "139123");
		submitAndWait(a, TOAST);
		assertEquals("手机号码不正确。", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.phone_num)).setText("13912340002");
		submitAndWait(a, TOAST);
		assertEquals("该号码已经报名。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.mPager.getCurrentItem());
		// The count is still 1 because only the first enrolment was kept; neither refusal added to
		// UserDB.
		assertEquals(1, UserDB.shareDB.getEnrollmentCount());
	}
}
