package com.dortavel.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Lays the list out tall enough that every row is shown, as when the user scrolls to its end. */
	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
	}

	/** A paging adapter as UsedActivity builds it: a header view, then the endless list. */
	@Test
	public void endlessAdapterAppendsPagesUntilCacheInBackgroundReturnsFalse() throws Exception {
		final List<String> rows = new ArrayList<String>();
		final ArrayAdapter<String> wrapped = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, android.R.id.text1, rows);
		final List<String> threads = new ArrayList<String>();
		final EndlessAdapter endless = new EndlessAdapter(context, wrapped,
				com.dortavel.android.R.layout.list_load_more, true) {
			List<String> temp;

			@Override
			protected boolean cacheInBackground() throws Exception {
				threads.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker");
				// One page of 10 per call; the third page is the last.
				int page = threads.size();
				temp = new ArrayList<String>();
				for (int i = 0; i < 10; i++) {
					temp.add("p" + page + "-" + i);
				}
				return page < 3;
			}

			@Override
			protected void appendCachedData() {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				rows.addAll(temp);
				wrapped.notifyDataSetChanged();
			}
		};
		MergeAdapter merge = new MergeAdapter();
		merge.addView(new TextView(context));
		merge.addAdapter(endless);
		final ListView list = new ListView(context);
		list.setAdapter(merge);

		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout(list);
				return rows.size() == 30 && list.getCount() == 31;
			}
		});
		// Laid out again with no pending row left, nothing more is asked.
		layout(list);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, threads.size());
		assertFalse(threads.contains("main"));
		assertEquals("p3-9", rows.get(29));
		assertEquals(31, list.getCount());
	}

	/** The merged list as ProjectActivity builds it: header views between tagged adapters. */
	@Test
	public void mergeAdapterPassesTheRowTagsThrough() {
		SpannableString detail = new SpannableString("项目名称:  A");
		detail.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		List<CharSequence> details = new ArrayList<CharSequence>();
		details.add(detail);
		List<Integer> numbers = new ArrayList<Integer>();
		numbers.add(Integer.valueOf(7));
		numbers.add(Integer.valueOf(8));

		TagArrayAdapter<CharSequence> detailAdapter = new TagArrayAdapter<CharSequence>(context,
				android.R.layout.simple_list_item_1, android.R.id.text1);
		TagArrayAdapter<Integer> numberAdapter = new TagArrayAdapter<Integer>(context,
				android.R.layout.simple_list_item_1, android.R.id.text1);
		MergeAdapter merge = new MergeAdapter();
		merge.addView(new TextView(context));
		merge.addAdapter(numberAdapter);
		merge.addView(new TextView(context));
		merge.addAdapter(detailAdapter);
		ListView list = new ListView(context);
		list.setAdapter(merge);
		// Filled after setAdapter, as ProjectActivity does when the detail arrives.
		numberAdapter.addAll(numbers);
		detailAdapter.addAll(details);
		layout(list);

		assertEquals(5, list.getChildCount());
		assertEquals(null, list.getChildAt(0).getTag());
		assertEquals(Integer.valueOf(7), list.getChildAt(1).getTag());
		assertEquals(Integer.valueOf(8), list.getChildAt(2).getTag());
		View row = list.getChildAt(4);
		assertSame(detail, row.getTag());
		CharSequence shown = ((TextView) row).getText();
		assertEquals("项目名称:  A", shown.toString());
		assertTrue(((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class).length == 1);
	}
}
