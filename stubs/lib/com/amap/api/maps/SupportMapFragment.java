/*
 * Stand-in for the AMap SDK's map (com.amap.api.maps.SupportMapFragment). The real SDK is a map
 * renderer drawing through native libraries and OpenGL that don't load under Robolectric, so it
 * is not rebuilt here: this keeps only what the app calls. Its view is a plain layout holding the
 * markers, no map is drawn.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	// Made at once: callers use it right after an uncommitted transaction, before onCreateView.
	private final AMap map = new AMap();
	private MapLayout layout;

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = new MapLayout(getActivity(), map);
		map.attach(layout);
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.detach(layout);
		layout = null;
	}
}
