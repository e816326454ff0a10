/*
 * Base for modal screens, whose home button finishes the screen instead of returning to
 * MainActivity.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;

public class BaseModalActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onHome(View v) {
		finish();
	}
}
