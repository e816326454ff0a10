/*
 * Shows a swipeable run of four full-screen welcome images and, once the user rests on the last
 * one, opens MainActivity and closes itself. onCreate builds a ViewPager in code, gives it the
 * image adapter and registers the activity as its page listener. It then sends two theme-setting
 * requests through WSHelper. Each response is parsed into the static sSetting field of
 * ThemeSetting or ThemeSetting2 and also saved as JSON in the "ThemeSetting" preferences file,
 * keyed by that class's simple name.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class IntroActivity extends Activity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Created in onCreate; the delayed runnable in onPageSelected reads its current item to check
	 * the user is still on the last page.
	 */
	ViewPager pager;
	/**
	 * Array order is page order, and the length sets both the page count and the last index that
	 * triggers the handoff: with four images the pages are 0 to 3 and page 3 hands off.
	 */
	static int[] IMGS = { 
		R.drawable.welcome01,
		R.drawable.welcome02,
		R.drawable.welcome03, 
		R.drawable.welcome04};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = new ViewPager(this);
		// A pager built in code has no id of its own; with one, the framework can save and restore
		// its state, such as the current page.
		pager.setId(R.id.content);
		pager.setOnPageChangeListener(this);
		setContentView(pager);
		pager.setAdapter(new PAdapter());
		getThemeSetting();
	}

	public void onClick(View v) {
	}

	/**
	 * Builds one ImageView per page when the pager asks for it and removes it when the pager drops
	 * that page.
	 */
	class PAdapter extends PagerAdapter {

		public int getCount() {
			return IMGS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is enough.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(container.getContext());
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setImageResource(IMGS[position]);
			container.addView(img);
			return img;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// Only the last page triggers the handoff, and it runs 1000 ms after that page is
		// selected, if the user is still on it and has not left; the first handoff that runs
		// finishes the screen, so the others do nothing.
		if (index == IMGS.length - 1)
			pager.postDelayed(new Runnable() {
				public void run() {
					if (isFinishing() || pager.getCurrentItem() != IMGS.length - 1)
						return;
					finish();
					// Copying the launch intent passes its action, data and extras on to
					// MainActivity; only the target class changes.
					Intent i = new Intent(getIntent()).setClass(getBaseContext(), MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}, 1000);
	}

	private void getThemeSetting(){
		SoapObject so = Config.themeSetting();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener tokener) {
				try {
					// Only the first element of the returned array is used; a response that is not
					// an array fails the cast and lands in the catch below.
					JSONObject root = ((JSONArray) tokener.nextValue()).getJSONObject(0);
					ThemeSetting.sSetting = new ThemeSetting(root);
					// 保存json到本地
					SharedPreferences sp = getSharedPreferences("ThemeSetting", Context.MODE_PRIVATE);
					// commit() writes to disk before returning, so the saved JSON is there even if
					// the screen closes right after.
					sp.edit().putString(ThemeSetting.class.getSimpleName(), root.toString()).commit();
				} catch (Exception e) {
					Logger.e("get theme setting error", e);
					Toast.makeText(getBaseContext(), "get theme setting error " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		so = Config.get_dortavel2_themesetting();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener tokener) {
				try {
					// This response must be a single top-level object, not an array as in the
					// request above.
					JSONObject root = (JSONObject) tokener.nextValue();
					ThemeSetting2.sSetting = new ThemeSetting2(root);
					// 保存json到本地
					SharedPreferences sp = getSharedPreferences("ThemeSetting", Context.MODE_PRIVATE);
					// Both settings share one preferences file and differ only by key, so neither
					// write overwrites the other.
					sp.edit().putString(ThemeSetting2.class.getSimpleName(), root.toString()).commit();
				} catch (Exception e) {
					Logger.e("get theme setting2 error", e);
					Toast.makeText(getBaseContext(), "get theme setting2 error " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
