/*
 * Shows a club screen with a month strip, a list of events fetched from a web service, a member
 * count and a sliding header belt. getEvents fills the shared events list, which drives both the
 * event adapter and MonthAdapter. Scrolling the event list redraws the month strip so that the
 * month of the first visible event is highlighted. Tapping a month scrolls the event list to that
 * month's first event.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ArrayAdapter;
import com.dortavel.android.domain.EventItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class ClubActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	ListView monthList;
	ListView eventList;

	/**
	 * Month rows count down from the date at index 0 to the date at the last index, so the month
	 * strip matches the events only when they are ordered newest first.
	 */
	List<EventItem> events = new ArrayList<EventItem>();

	ArrayAdapter<EventItem> eventAdapter;
	MonthAdapter monthAdapter;

	ImageFetcher mFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_club);

		monthList = (ListView) findViewById(R.id.month_list);
		eventList = (ListView) findViewById(R.id.event_list);

		// Each list gets one empty header row, which shifts adapter positions by one;
		// isMatchFirstVisibleEvent and setSelectionBy compensate for it.
		View space = new View(this);
		space.setLayoutParams(new AbsListView.LayoutParams(0, (int) (15 * getResources().getDisplayMetrics().density)));
		monthList.addHeaderView(space);
		space = new View(this);
		space.setLayoutParams(new AbsListView.LayoutParams(0, (int) (5 * getResources().getDisplayMetrics().density)));
		eventList.addHeaderView(space);

		mFetcher = SharedImageFetcher.getNewFetcher(this, 2);

		monthAdapter = new MonthAdapter();
		monthList.setAdapter(monthAdapter);

		eventAdapter = new ArrayAdapter<EventItem>(this, R.layout.club_event_item, R.id.event_title) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.club_event_item, null);
				EventItem item = getItem(position);
				// The row and its button both carry the EventItem as a tag, so onItemClick and
				// onClick can open its details without looking up the position.
				convertView.setTag(item);
				convertView.findViewById(R.id.btn_details).setTag(item);

				TextView tv = (TextView) convertView.findViewById(R.id.event_title);
				tv.setText(item.ActiveTitle);

				tv = (TextView) convertView.findViewById(R.id.item_date);
				// Calendar months are zero-based, hence the +1; a date of 5 March gives "03月5日".
				String date = String.format("%02d月%d日", item.ActiveDate.get(Calendar.MONTH) + 1, item.ActiveDate.get(Calendar.DAY_OF_MONTH));
				tv.setText(date);

				tv = (TextView) convertView.findViewById(R.id.item_week);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an index from 0
				// to 6 into the names array.
				tv.setText(tv.getContext().getResources().getStringArray(R.array.week_names)[item.ActiveDate.get(Calendar.DAY_OF_WEEK) - 1]);

				ImageView im = (ImageView) convertView.findViewById(R.id.event_image);

				mFetcher.loadImage(item.PicturePath, im);

				return convertView;
			}
		};
		eventList.setAdapter(eventAdapter);
		eventList.setOnScrollListener(this);
		monthList.setOnItemClickListener(this);
		eventList.setOnItemClickListener(this);

		getEvents();

		getCrmCount();

		LinearLayout layout = (LinearLayout) findViewById(R.id.club_header_belt);
		Animation ani = AnimationUtils.loadAnimation(getBaseContext(), R.anim.translate_animation_club_header);
		layout.startAnimation(ani);
	}

	@Override
	protected void onDestroy() {
		mFetcher.stopFetcher();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_details :
			if (v.getTag() instanceof EventItem) {
				EventItem data = (EventItem) v.getTag();

				Intent i = new Intent(this, EventDetailsActivity.class);
				i.putExtra(EventItem.class.getSimpleName(), data);
				startActivity(i);
			}
			break;
		case R.id.info :
			Intent i = new Intent(this, AboutActivity.class);
			i.putExtra("tab", 2);
			startActivity(i);
			break;
		default :
			break;
		}
	}

	public void getCrmCount() {
		SoapObject so = Config.getCrmCount();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray) jobj.nextValue();
					Logger.d(jsa.toString());

					// The reply must be a JSON array whose first object holds the integer count
					// under "result"; any parse or cast failure is only logged and the count view
					// stays unchanged.
					int count = jsa.getJSONObject(0).getInt("result");
					showMemberCount(count);

				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}

	protected void showMemberCount(int count) {
		TextView tv = (TextView) findViewById(R.id.club_member_count);
		String cStr = String.valueOf(count);
		String text = String.format("已有会员 %s 名", cStr);
		SpannableString sp = new SpannableString(text);
		int flags = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
		// The span covers only the digits: for a count of 128 the text is "已有会员 128 名", so start
		// is 5 and end is 8.
		int start = text.indexOf(cStr);
		int end = start + cStr.length();
		sp.setSpan(new TextAppearanceSpan(this, R.style.TextAppearanceClubcount), start, end, flags);
		tv.setText(sp);

	}

	public void getEvents() {
		SoapObject so = Config.getSzhomegoActiveList();
		so.addProperty("recordIndex", 0);
		so.addProperty("pageSize", 20);

		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONArray jsa = (JSONArray) jobj.nextValue();
					Logger.d(jsa.toString());
					events = EventItem.parseArray(jsa);

					// The adapter contents are replaced, and MonthAdapter is notified separately
					// because it reads the events field directly.
					eventAdapter.clear();
					eventAdapter.addAll(events);
					monthAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Builds one row per calendar month between the first and last event without a backing list:
	 * the row count and row dates are computed from the shared events on every call.
	 */
	class MonthAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int i = 0;
			if (events.size() > 0) {
				Calendar c1 = events.get(0).ActiveDate;
				Calendar c2 = events.get(events.size() - 1).ActiveDate;

				// Month difference across years: a first event in March 2014 and a last one in
				// November 2013 give (2014-2013)*12 + 2 - 10 = 4, so 5 rows.
				int m = (c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 12 + c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
				i = m + 1;
			}
			return i;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Calendar getItem(int position) {
			Calendar c = null;
			if (events.size() > 0) {
				c = Calendar.getInstance();
				c.setTime(events.get(0).ActiveDate.getTime());
				// Row 0 is the first event's month, and each later row is one month earlier.
				c.add(Calendar.MONTH, -position);
			}
			return c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.club_month_item, null);
			}

			Calendar c = getItem(position);

			boolean highlighted = isMatchFirstVisibleEvent(c);

			convertView.setTag(c);
			convertView.setBackgroundColor(highlighted ? 0xFFF26521 : Color.TRANSPARENT);

			TextView tm = (TextView) convertView.findViewById(R.id.month);
			tm.setText(String.valueOf(c.get(Calendar.MONTH) + 1));
			tm.setTextColor(highlighted ? Color.WHITE : 0xFFD7C6B3);

			TextView ty = (TextView) convertView.findViewById(R.id.year);
			ty.setText(String.valueOf(c.get(Calendar.YEAR)));
			ty.setVisibility(highlighted ? View.VISIBLE : View.INVISIBLE);

			if (highlighted)
				monthList.setSelection(position);

			return convertView;
		}

	}

	/**
	 * Compares c's year and month with the topmost visible event. The clamp to 0 covers the case
	 * where the header row is on top. The lookup needs a non-empty events list, which holds
	 * whenever MonthAdapter has rows to draw.
	 */
	public boolean isMatchFirstVisibleEvent(Calendar c) {
		// The event list's header row comes before the first event.
		int first = Math.max(eventList.getFirstVisiblePosition() - eventList.getHeaderViewsCount(), 0);
		Calendar ec = events.get(first).ActiveDate;
		return ec.get(Calendar.YEAR) == c.get(Calendar.YEAR) && ec.get(Calendar.MONTH) == c.get(Calendar.MONTH);
	}

	public void setSelectionBy(Calendar c) {

		// The linear search stops at the first event in the given year and month; if none matches,
		// the list does not move.
		for (int i = 0; i < events.size(); i++) {
			Calendar ec = events.get(i).ActiveDate;
			if (ec.get(Calendar.YEAR) == c.get(Calendar.YEAR) && ec.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {

				eventList.smoothScrollToPosition(i + 1); //+1 for header

				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Every scroll callback redraws the month strip, so its highlight, and the selection
		// MonthAdapter.getView sets, follow the first visible event.
		monthAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Month rows carry a Calendar tag and event rows an EventItem tag; header rows match
		// neither and are ignored.
		Object tag = v.getTag();
		if (tag instanceof Calendar) {
			setSelectionBy((Calendar) tag);
		} else if (tag instanceof EventItem) {
			EventItem data = (EventItem) tag;

			Intent i = new Intent(this, EventDetailsActivity.class);
			i.putExtra(EventItem.class.getSimpleName(), data);
			startActivity(i);
		}

	}

	private boolean beltHidden = false;

	/**
	 * Slides the header belt horizontally, alternating between hiding and showing on each tap;
	 * beltHidden records which way the next tap goes.
	 */
	public void onClickHeaderBelt(View v) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.club_header_belt);

		int pos = 0;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The width is in pixels, while pos is in dp and is scaled by density: on a 720-pixel-wide
		// screen with density 2, startAt is 560 px and endAt is 40 px.
		if (wm.getDefaultDisplay().getWidth() > 480)
			pos = 280;
		else
			pos = 240;

		float startAt = pos * getResources().getDisplayMetrics().density;
		float endAt = 20 * getResources().getDisplayMetrics().density;
		Animation ani;
		// Showing slides back from the offset to 20 dp without fill-after, so when the animation
		// ends the belt is drawn at its layout position.
		if (beltHidden) {
			beltHidden = false;
			ani = new TranslateAnimation(startAt, endAt,
					0.0f, 0.0f);
			ani.setDuration(1000);
		} else {
			beltHidden = true;
			ani = new TranslateAnimation(endAt, startAt,
					0.0f, 0.0f);
			ani.setDuration(1000);
			// Fill-after keeps the belt drawn at the hidden offset once the animation ends.
			ani.setFillAfter(true);
			ani.setFillBefore(true);
		}

		layout.startAnimation(ani);


	}
}
