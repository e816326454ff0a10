/*
 * Starts EventDetailsActivity with a hand-built EventItem stored under the class's simple name,
 * which is the key ClubActivity uses. It checks the title the screen shows. It then checks that
 * the enrol button starts ClubEnrollActivity carrying the event's id as the long extra activeId.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dortavel.android.domain.EventItem;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

	/** Started as ClubActivity starts it, the screen shows the event and enrols in it by id. */
	@Test
	public void showsEventAndEnrolsWithItsId() throws Exception {
		// Built from an empty JSON object, then given by hand the id, date, title and picture path
		// the screen reads.
		EventItem item = new EventItem(new JSONObject());
		item.Id = 42L;
		item.ActiveDate = Calendar.getInstance();
		item.ActiveTitle = "周末看房团";
		item.PicturePath = "";

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class);
		intent.putExtra(EventItem.class.getSimpleName(), item);
		EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();

		assertEquals("周末看房团", ((TextView) activity.findViewById(R.id.event_title)).getText().toString());

		activity.findViewById(R.id.event_enroll).performClick();
		// The activity start may be posted, so the looper is drained before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClubEnrollActivity.class.getName(), started.getComponent().getClassName());
		// The default of 0 makes a missing extra fail instead of passing.
		assertEquals(42L, started.getLongExtra("activeId", 0));
	}
}
