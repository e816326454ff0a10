package com.dortavel.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.ThemeSetting2;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The wheel pickers as the screens use them: the user turns the wheels, then OK or cancel. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	Activity activity;
	int[] picked;
	Calendar pickedDate;

	@Before
	public void setUp() throws Exception {
		// Three districts of 2, 3 and 2 subdistricts; every other list ThemeSetting2 needs is empty.
		String[] keys = { "office_type", "office_area", "factory_sale_price", "villa_type", "shop_area",
				"villa_rent_price", "shop_rent_price", "house_sale_price", "house_rent_price",
				"villa_sale_price", "factory_type", "villa_area", "accesstime_info", "office_sale_price",
				"office_rent_price", "garden_type", "house_area", "house_type", "shop_type",
				"shop_sale_price", "garden_price", "factory_rent_price", "factory_area", "orderby_info",
				"school_info", "metro_info" };
		JSONObject root = new JSONObject();
		for (String k : keys)
			root.put(k, new JSONArray());
		JSONArray districts = new JSONArray();
		districts.put(district("0", "不限", "不限"));
		districts.put(district("1", "福田", "车公庙", "香蜜湖", "梅林"));
		districts.put(district("2", "南山", "蛇口", "科技园"));
		root.put("districts_info", districts);
		ThemeSetting2.sSetting = new ThemeSetting2(root);

		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static JSONObject district(String key, String name, String... subs) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < subs.length; i++)
			list.put(new JSONObject().put("key", key + i).put("name", subs[i]));
		return new JSONObject().put("key", key).put("name", name).put("subdistricts", list);
	}

	// The user taps the row `rows` below (negative: above) the wheel's highlighted row.
	static void tapRow(Dialog dialog, int wheelId, int rows) {
		WheelView wheel = (WheelView) dialog.findViewById(wheelId);
		wheel.getChildAt(5 / 2 + rows).performClick();
	}

	static String shown(Dialog dialog, int wheelId) {
		WheelView wheel = (WheelView) dialog.findViewById(wheelId);
		return ((TextView) wheel.getChildAt(5 / 2)).getText().toString();
	}

	@Test
	public void districtPickerGivesDistrictAndSubdistrictOnOk() {
		int[] callers = { 1, 2 };
		new DistrictPicker(activity, callers).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
			public void onObjectPicked(int[] index) {
				picked = index;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("福田", shown(dialog, R.id.wheel_left));
		assertEquals("梅林", shown(dialog, R.id.wheel_middle));

		// Another district starts its own subdistricts from the first.
		tapRow(dialog, R.id.wheel_left, 1);
		assertEquals("南山", shown(dialog, R.id.wheel_left));
		assertEquals("蛇口", shown(dialog, R.id.wheel_middle));
		tapRow(dialog, R.id.wheel_middle, 1);
		assertEquals("科技园", shown(dialog, R.id.wheel_middle));
		assertEquals(View.GONE, dialog.findViewById(R.id.wheel_right).getVisibility());

		assertNull(picked);
		assertArrayEquals(new int[] { 1, 2 }, callers);
		dialog.findViewById(R.id.ok).performClick();

		assertArrayEquals(new int[] { 2, 1 }, picked);
		assertEquals("科技园", ThemeSetting2.sSetting.getDistrictName(picked));
		assertEquals("21", ThemeSetting2.sSetting.getDistrictKey(picked));
		assertArrayEquals(new int[] { 1, 2 }, callers);
	}

	@Test
	public void districtPickerCancelLeavesAllAsItWas() {
		int[] callers = { 0, 0 };
		new DistrictPicker(activity, callers).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
			public void onObjectPicked(int[] index) {
				picked = index;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		tapRow(dialog, R.id.wheel_left, 2);
		dialog.findViewById(R.id.cancel).performClick();

		assertNull(picked);
		assertArrayEquals(new int[] { 0, 0 }, callers);
	}

	@Test
	public void datePickerGivesThePickedDate() {
		Calendar initial = Calendar.getInstance();
		initial.set(2014, Calendar.JANUARY, 31);
		new DatePicker(activity, 2010, 2015, initial).show(new DatePicker.OnDatePickListener() {
			public void onDatePicked(Calendar c) {
				pickedDate = c;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.wheel_day).getVisibility());
		tapRow(dialog, R.id.wheel_year, -2);
		tapRow(dialog, R.id.wheel_month, 1);
		// February 2012 has 29 days: the 31st moves to the 29th.
		assertEquals("29日", shown(dialog, R.id.wheel_day));
		tapRow(dialog, R.id.wheel_day, -1);
		assertNull(pickedDate);
		dialog.findViewById(R.id.ok).performClick();

		assertEquals(2012, pickedDate.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, pickedDate.get(Calendar.MONTH));
		assertEquals(28, pickedDate.get(Calendar.DAY_OF_MONTH));
		assertEquals(2014, initial.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, initial.get(Calendar.MONTH));
	}

	@Test
	public void hideDayLeavesYearAndMonth() {
		Calendar initial = Calendar.getInstance();
		initial.set(2014, Calendar.MARCH, 15);
		new DatePicker(activity, 2010, 2020, initial).hideDay().show(new DatePicker.OnDatePickListener() {
			public void onDatePicked(Calendar c) {
				pickedDate = c;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.wheel_day).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.wheel_month).getVisibility());
		tapRow(dialog, R.id.wheel_year, 2);
		dialog.findViewById(R.id.ok).performClick();

		assertEquals(2016, pickedDate.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, pickedDate.get(Calendar.MONTH));
	}
}
