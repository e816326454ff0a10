/*
 * Shows the user centre: counts of favourites, viewing history and enrollments taken from
 * UserDB.shareDB, and entries to the three matching screens. The layout is chosen by screen width,
 * and the counts are read again on create and on each resume, so they are up to date after
 * returning from a sub screen.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortavel.android.persist.UserDB;

public class UserCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Width and height are in pixels of the default display; only the width is used to pick a
		// layout.
		int width = wm.getDefaultDisplay().getWidth();
        int height= wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "width = " + width);
        Log.d(TAG, "height = " + height);
                
        // Only a width of exactly 480 gets the small layout; any other width, e.g. 540 or 1080,
        // gets the 720 layout.
        if(width==480)
        {
          setContentView(R.layout.activity_user_center);
          Log.d(TAG, "home set activity_user_center 480 X 800");
        }	
        else
        {
          setContentView(R.layout.activity_user_center_720);
          Log.d(TAG, "home set activity_user_center 720 X 1280");
        }

        // Must follow setContentView, since it looks up the counter views in the chosen layout.
        initCounters();
	}


	@Override
	protected void onResume() {
		super.onResume();
		initCounters();
	}


    private void initCounters() {
        UserDB db = UserDB.shareDB;

        TextView tvSaveCount = (TextView)findViewById(R.id.save_count);
        // Each count is formatted with %d, so a zero shows as "0".
        tvSaveCount.setText(String.format("%d", db.getFavoritesCount()));

        TextView tvHistoryCount = (TextView)findViewById(R.id.history_count);
        tvHistoryCount.setText(String.format("%d", db.getHistoryCount()));

        TextView tvEnrollCount = (TextView)findViewById(R.id.enroll_count);
        tvEnrollCount.setText(String.format("%d", db.getEnrollmentCount()));
    }


	@Override
	public void onHome(View v) {
		finish();
	}

	/**
	 * Each section opens its own list screen; any other view id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sec_save:
			startActivity(new Intent(this, UserCenterFavActivity.class));
			break;
		case R.id.sec_history:
			startActivity(new Intent(this, UserCenterHistoryActivity.class));
			break;
		case R.id.sec_enroll:
			startActivity(new Intent(this, UserCenterEnrollActivity.class));
			break;
        default:
            break;
		}
	}
	
	private static final String TAG = "UserCenterActivity";
}
