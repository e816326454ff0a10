/*
 * Shows the data-usage setting screen, built from the download_setting preference resource.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

/**
 * 流量设置: whether pictures load over mobile data. The choice lives in the default
 * SharedPreferences under KEY_PICTURES_ON_MOBILE (R.xml.download_setting), where ImageFetcher
 * reads it.
 */
public class FlowSettingActivity extends PreferenceActivity {

	/**
	 * Must equal the key used in R.xml.download_setting; ImageFetcher reads it with a default of
	 * true, so it counts as on until the user changes it.
	 */
	public static final String KEY_PICTURES_ON_MOBILE = "pictures_on_mobile";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_setting);
		addPreferencesFromResource(R.xml.download_setting);
	}

	/**
	 * Closes the screen; the preference is already stored by the framework.
	 */
	public void onHome(View v) {
		finish();
	}
}
