/*
 * Shows one club event passed in through the intent and starts enrolment from it. onCreate reads
 * the EventItem extra, fills the text fields and loads its picture with a fetcher of its own. That
 * fetcher is stopped in onDestroy.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.EventItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;

/**
 * One club event, as handed over by ClubActivity; its enrol button opens ClubEnrollActivity.
 */
public class EventDetailsActivity extends BaseModalActivity {

	EventItem mItem;

	ImageFetcher mFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);

		// The extra key is the simple class name, so the sender must use the same key; without the
		// extra mItem stays null and the text fields below cannot be filled.
		mItem = (EventItem) getIntent().getSerializableExtra(EventItem.class.getSimpleName());
		// A private fetcher with two download threads, tied to this screen's life rather than to
		// the shared one.
		mFetcher = SharedImageFetcher.getNewFetcher(this, 2);

		setText(R.id.event_title, mItem.ActiveTitle);
		setText(R.id.event_date, mItem.ActiveDateString());
		setText(R.id.event_agenda, mItem.PhoneDescription);
		setText(R.id.event_name1, mItem.PhoneName1);
		setText(R.id.event_phone1, mItem.PhoneNo1);
		setText(R.id.event_name2, mItem.PhoneName2);
		setText(R.id.event_phone2, mItem.PhoneNo2);

		mFetcher.loadImage(mItem.PicturePath, (ImageView) findViewById(R.id.photo));
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	protected void onDestroy() {
		// Stops the downloads before the screen goes, so no picture is set on a view of a finished
		// activity.
		mFetcher.stopFetcher();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.event_enroll :
			Intent i = new Intent(this, ClubEnrollActivity.class);
			// ClubEnrollActivity reads a long.
			i.putExtra("activeId", mItem.Id);
			startActivity(i);
			break;
		}
	}
}
