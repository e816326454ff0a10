/*
 * Feeds the two-wheel AdvancedObjectPicker: the districts go on the left, and the middle wheel
 * shows the subdistricts of the district the left wheel points at.
 */
package com.dortavel.android.util;

import android.app.Activity;

import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting2;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a district and one of its subdistricts from ThemeSetting2. The result is {position in
 * districts_info, position in that district's subdistricts}, as getDistrictKey/Name read it.
 */
public class DistrictPicker extends AdvancedObjectPicker {

	public DistrictPicker(Activity activity, int[] defaultIndex) {
		super(activity, defaultIndex);
	}

	@Override
	protected List<KeyNameItem> leftItems() {
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		// The left rows keep the order of districts_info, so the left wheel's index is a position
		// in that list.
		for (ThemeSetting2.DistrictInfo di : ThemeSetting2.sSetting.districts_info)
			list.add(new KeyNameItem(di.key, di.name));
		return list;
	}

	@Override
	protected void updateMid() {
		ThemeSetting2.DistrictInfo di = ThemeSetting2.sSetting.districts_info.get(leftWheel.getCurrentItem());
		midWheel.setViewAdapter(new AdvancedArrayWheelAdapter(ownerActivity, di.subdistricts));
		// Each newly chosen district starts at its first subdistrict, because the previous index
		// may not exist in the new list.
		midWheel.setCurrentItem(0);
	}
}
