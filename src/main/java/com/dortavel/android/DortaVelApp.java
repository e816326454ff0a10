/*
 * Sets up process-wide state when the app starts: it stores itself in a static field, creates the
 * shared UserDB and initialises CalcUtils. It then restores each theme setting from a JSON string
 * in private preferences, and leaves sSetting untouched when that key is absent. An exception
 * skips the remaining steps, and super.onCreate still runs.
 */
package com.dortavel.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.persist.UserDB;
import com.dortavel.android.util.CalcUtils;

import org.json.JSONObject;

public class DortaVelApp extends Application{
	static DortaVelApp mApp;
	@Override
	public void onCreate() {
		mApp = this;
		try {
			UserDB.shareDB = new UserDB(getBaseContext());
			CalcUtils.init(this);
			SharedPreferences sp = getSharedPreferences("ThemeSetting", Context.MODE_PRIVATE);
			String tmp = sp.getString(ThemeSetting.class.getSimpleName(), null);
			if(tmp!=null) ThemeSetting.sSetting= new ThemeSetting(new JSONObject(tmp));
			tmp = sp.getString(ThemeSetting2.class.getSimpleName(), null);
			if(tmp!=null) ThemeSetting2.sSetting= new ThemeSetting2(new JSONObject(tmp));
		} catch (Exception e) {}
		
		super.onCreate();
	}
}
