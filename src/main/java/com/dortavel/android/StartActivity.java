/*
 * Splash screen: installs a process-wide crash handler, slides two cloud layers, and after 2800 ms
 * opens IntroActivity on the first run or MainActivity afterwards. The intro_showed flag in this
 * activity's preferences chooses the target, and theme settings are fetched here only once it is
 * set. Each fetched settings object replaces the static sSetting and is saved as JSON text in the
 * ThemeSetting preferences under its class's simple name. Leaving early cancels the pending launch
 * through onDestroy.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.util.CustomExceptionHandler;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class StartActivity extends Activity {

	Handler mHandler;
	private ImageView front_end_cloud;
    private Animation clouds_AnimationTranslate = null;
    private Animation front_end_cloud_Animation = null;
    private FrameLayout clouds_layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Installed as the default handler, it receives uncaught exceptions from every thread that
        // has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null,
                "http://reports.example/crashreport/upload.php")); //保存应用程序崩溃异常信息

		mHandler = new Handler();
		
		setContentView(R.layout.activity_start);
		
		front_end_cloud = (ImageView)findViewById(R.id.front_end_cloud);
		clouds_layout = (FrameLayout)findViewById(R.id.clouds);
		
		// These offsets are in pixels along x only; the front cloud moves 56 against the layer's
		// 36, so the two layers drift at different rates.
		clouds_AnimationTranslate = new TranslateAnimation(0, 36, 0, 0);
		front_end_cloud_Animation = new TranslateAnimation(0, 56, 0, 0);
		
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		// On the very first launch no settings are fetched here; startMain sets the flag for later
		// launches.
		if (sp.getBoolean("intro_showed", false)) {
			getThemeSetting();
		}
		
		// The 2800 ms delay is longer than the 1800 ms cloud animation, so the slide finishes
		// before the next screen opens.
		mHandler.postDelayed(startMain, 2800);
	}
	
	private void getThemeSetting() {
		SoapObject so = Config.themeSetting();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so,
				new WSHelper.JSONListener() {
					@Override
					public void onResult(JSONTokener tokener) {
						try {
							// The first response must be an array whose first element is the
							// settings object; a parse failure is logged and shown in a toast, and
							// the settings are left unchanged.
							JSONArray arr = (JSONArray) tokener.nextValue();
							JSONObject jobj = arr.getJSONObject(0);
							
							ThemeSetting.sSetting = new ThemeSetting(jobj);

							SharedPreferences sp = getSharedPreferences(
									"ThemeSetting", Context.MODE_PRIVATE);
							sp.edit()
									.putString(
											ThemeSetting.class.getSimpleName(),
											jobj.toString()).commit();
						} catch (Exception e) {
							Logger.e("get theme setting error", e);
							Toast.makeText(getBaseContext(), "get theme setting error "+e.getMessage(), 
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		// The second response is a bare object; on failure it is only logged, with no toast.
		so = Config.get_dortavel2_themesetting();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so,
				new WSHelper.JSONListener() {
					@Override
					public void onResult(JSONTokener tokener) {
						try {
							JSONObject jobj = (JSONObject) tokener.nextValue();
							
							ThemeSetting2.sSetting = new ThemeSetting2(jobj);

							SharedPreferences sp = getSharedPreferences(
									"ThemeSetting", Context.MODE_PRIVATE);
							sp.edit()
									.putString(
											ThemeSetting2.class.getSimpleName(),
											jobj.toString()).commit();
						} catch (Exception e) {
							Logger.e("get theme setting2 error", e);
						}
					}
				});
	}
	
	Runnable startMain = new Runnable() {
		public void run() {
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			// The flag is written before the intro starts, so every later launch goes straight to
			// MainActivity.
			if (!sp.getBoolean("intro_showed", false)) {
				sp.edit().putBoolean("intro_showed", true).commit();
				// The copied launch intent keeps its action, data and extras; only the target
				// class and flags change.
				Intent reintent = new Intent(getIntent()).setClass(
						getBaseContext(), IntroActivity.class);
				reintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(reintent);
			} else {
				Intent reintent = new Intent(getIntent()).setClass(
						getBaseContext(), MainActivity.class);
				reintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(reintent);
			}
			// Finishing the splash keeps Back from returning to it.
			finish();
		}
	};
	
    @Override
    protected void onResume() {
    	super.onResume();
    	  // The animations are started on each resume; fillAfter keeps the clouds at their end
    	  // offset once they stop.
    	  clouds_AnimationTranslate.setDuration(1800);
          front_end_cloud_Animation.setDuration(1800);
          clouds_layout.startAnimation(clouds_AnimationTranslate);
          front_end_cloud.startAnimation(front_end_cloud_Animation);
          clouds_AnimationTranslate.setFillAfter(true); 
          front_end_cloud_Animation.setFillAfter(true); 
          
          Log.d("StartActivity","onResume,startAnimation");
    }
	
	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops a destroyed splash from opening the next screen.
		mHandler.removeCallbacks(startMain);
		super.onDestroy();
	}

}
