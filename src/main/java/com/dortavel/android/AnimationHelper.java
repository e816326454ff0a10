/*
 * Fades in the views at a chosen depth below a root, recursing down view groups.
 */
package com.dortavel.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

	/**
	 * Fades in (R.anim.fade_in) the views `depth` levels below root: 0 is root itself, 1 its
	 * children, 2 its grandchildren. A view with no children above that depth fades in itself.
	 */
	public static void fadeinViews(int depth, View root) {
		if (depth == 0 || !(root instanceof ViewGroup)) {
			root.startAnimation(AnimationUtils.loadAnimation(root.getContext(), R.anim.fade_in));
			return;
		}
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			// Each level passes depth minus one, so the recursion stops at depth 0 or at a view
			// that is not a group; a negative depth never reaches 0, so only leaves fade.
			fadeinViews(depth - 1, group.getChildAt(i));
		}
	}
}
