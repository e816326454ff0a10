/*
 * Shows a three-tab about screen where each tab button puts its own fragment into R.id.content.
 * The selected tab's view id is the selection state, is saved across recreation, and is also the
 * fragment tag. Because of that tag, showSelectTab reattaches a fragment that already exists and
 * creates one only on a tab's first visit. onCreate picks the starting tab from saved state or the
 * "tab" extra, and onClick switches tabs.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutActivity extends BaseActivity {
	/**
	 * Index 0 is the default tab.
	 */
	static final int[] TAB_IDS = { R.id.tab_dortavel, R.id.tab_app, R.id.tab_club };
	private int selectTabId = TAB_IDS[0];
	/**
	 * Fragment attached by the previous showSelectTab call; it is null on a fresh create, so the
	 * first call detaches nothing.
	 */
	Fragment lastFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// A recreated screen (after a rotation) shows the tab it showed, whose fragment is restored.
		if (savedInstanceState != null)
			selectTabId = savedInstanceState.getInt("selectTabId");
		findViewById(selectTabId).setSelected(true);

		// The "tab" extra is an index into TAB_IDS and must be 0 to 2. A missing extra or 0 keeps
		// the first tab; a recreated screen ignores it.
		int tab = savedInstanceState == null ? getIntent().getIntExtra("tab", 0) : 0;
		if (tab > 0) {
			findViewById(selectTabId).setSelected(false);
			selectTabId = TAB_IDS[tab];
			findViewById(selectTabId).setSelected(true);
		}
		showSelectTab();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectTabId", selectTabId);
	}

	private void showSelectTab() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (lastFragment != null)
			ft.detach(lastFragment);
		// The tag is the tab id as a string, so each tab has at most one fragment, and a found one
		// comes back with its view state kept.
		Fragment f = fm.findFragmentByTag(String.valueOf(selectTabId));
		if (f != null) {
			ft.attach(f);
		}
		else {
			switch (selectTabId) {
			case R.id.tab_dortavel:
				f = new AboutDortaVelFragment();
				break;
			case R.id.tab_app:
				f = new AboutAppFragment();
				break;
			case R.id.tab_club:
				f = new AboutClubFragment();
				break;
			}
			ft.add(R.id.content, f, String.valueOf(selectTabId));
		}
		ft.commit();
		lastFragment = f;
	}

	public void onClick(View v) {
		// Clicking the tab that is already selected returns here, so the same fragment is not
		// detached and reattached.
		if (selectTabId == v.getId()) return;

		// Views other than the three tabs that route to onClick are ignored.
		switch (v.getId()) {
		case R.id.tab_dortavel:
		case R.id.tab_app:
		case R.id.tab_club:
			findViewById(selectTabId).setSelected(false);
			v.setSelected(true);
			selectTabId = v.getId();
			showSelectTab();
			break;
		}
	}

	public static class AboutDortaVelFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.about_fragment_dortavel, null);
		}
	}

	public static class AboutAppFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.about_fragment_app, null);
		}
	}

	public static class AboutClubFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.about_fragment_club, null);
		}
	}
}
