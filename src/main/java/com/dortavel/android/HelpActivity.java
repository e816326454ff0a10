/*
 * Shows the static help text screen, inside the app's modal activity frame.
 */
package com.dortavel.android;

import android.os.Bundle;

/**
 * 使用帮助: what each part of the app does, as plain text (values/help.xml).
 */
public class HelpActivity extends BaseModalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
