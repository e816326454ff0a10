/*
 * Feeds the two-wheel AdvancedObjectPicker: the metro lines go on the left, and the middle wheel
 * shows the stations of the line the left wheel points at.
 */
package com.dortavel.android.util;

import android.app.Activity;

import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting2;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a metro line and one of its stations from ThemeSetting2. The result is {position in
 * metro_info, position in that line's stations}, as getMetroKey/Name read it.
 */
public class MetroPicker extends AdvancedObjectPicker {

	public MetroPicker(Activity activity, int[] defaultIndex) {
		super(activity, defaultIndex);
	}

	@Override
	protected List<KeyNameItem> leftItems() {
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		// The left rows keep the order of metro_info, so the left wheel's index is a position in
		// that list.
		for (ThemeSetting2.MetroInfo mi : ThemeSetting2.sSetting.metro_info)
			list.add(new KeyNameItem(mi.key, mi.name));
		return list;
	}

	@Override
	protected void updateMid() {
		ThemeSetting2.MetroInfo mi = ThemeSetting2.sSetting.metro_info.get(leftWheel.getCurrentItem());
		midWheel.setViewAdapter(new AdvancedArrayWheelAdapter(ownerActivity, mi.stations));
		// Each newly chosen line starts at its first station, because the previous index may not
		// exist in the new list.
		midWheel.setCurrentItem(0);
	}
}
