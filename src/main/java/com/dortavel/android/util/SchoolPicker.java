/*
 * Feeds a three-wheel picker with school data from the shared ThemeSetting2.sSetting. The left
 * wheel lists one entry per school_info element, and the middle wheel offers two fixed levels. The
 * right wheel lists the schools of the chosen left entry for the chosen level.
 */
package com.dortavel.android.util;

import android.app.Activity;

import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting2;

import java.util.ArrayList;
import java.util.List;

public class SchoolPicker extends AdvancedObjectPicker {

	public SchoolPicker(Activity activity, int[] defaultIndex) {
		super(activity, defaultIndex);
	}

	@Override
	protected void updateMid() {
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		list.add(new KeyNameItem(0, "小学"));
		list.add(new KeyNameItem(0, "中学"));

		midWheel.setViewAdapter(new AdvancedArrayWheelAdapter(ownerActivity, list));
		midWheel.setCurrentItem(0);
	}

	@Override
	protected void updateRight() {
		int cursel = leftWheel.getCurrentItem();
		// The left wheel's index is used directly as an index into school_info, which matches the
		// order leftItems() builds.
		ThemeSetting2.SchoolInfo si = ThemeSetting2.sSetting.school_info.get(cursel);
		// Middle index 0 picks si.schools and any higher index picks si.middle_schools; the right
		// wheel then starts at its first entry.
		rightWheel.setViewAdapter(new AdvancedArrayWheelAdapter(ownerActivity, midWheel.getCurrentItem() > 0
				? si.middle_schools : si.schools));
		rightWheel.setCurrentItem(0);
	}

	@Override
	protected List<KeyNameItem> leftItems() {
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		int len = ThemeSetting2.sSetting.school_info.size();

		for (int i = 0; i < len; i++) {
			ThemeSetting2.SchoolInfo si = ThemeSetting2.sSetting.school_info.get(i);
			list.add(new KeyNameItem(i, si.name));
		}
		return list;
	}
}
