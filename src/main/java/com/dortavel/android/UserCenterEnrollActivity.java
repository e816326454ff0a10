/*
 * Shows the enrollment layout with no behaviour of its own; clicks are ignored and the home action
 * closes the screen.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;

public class UserCenterEnrollActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center_enroll);
	}


	public void onClick(View v) {
	}


	@Override
	public void onHome(View v) {
		finish();
	}

}
