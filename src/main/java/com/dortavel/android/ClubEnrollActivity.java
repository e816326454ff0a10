/*
 * Walks through three pager pages to enroll in one activity, moving forward only through the next
 * button or a successful submission. Submitting checks the name and phone fields, copies them into
 * confirmation labels and sends them to the web service. Only a zero result records the enrollment
 * in UserDB and advances the pager. onPageSelected keeps the progress indicators in step with the
 * current page.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.persist.UserDB;
import com.dortavel.android.widget.NoSwipeViewPager;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class ClubEnrollActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	NoSwipeViewPager mPager;
	int activeId;

	static final int[] PIDS = { R.layout.activity_club_enroll_p1, R.layout.activity_club_enroll_p2, R.layout.activity_club_enroll_p3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_club_enroll);

		// The id arrives as a long extra and is narrowed to int; a missing extra gives 0.
		activeId = (int) getIntent().getLongExtra("activeId", 0);
		mPager = (NoSwipeViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PAdapter());
		mPager.setOnPageChangeListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit :
			validateInput();
			break;
		case R.id.next :
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			break;
		case R.id.submit_completed:
			finish();
			break;
		}
	}

	private void validateInput() {
		EditText nameEdit = (EditText) findViewById(R.id.name);
		EditText phoneEdit = (EditText) findViewById(R.id.phone_num);

		// The name is checked before the phone, so at most one field shows an error per tap; both
		// are trimmed, so input of only whitespace counts as empty.
		if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
			nameEdit.setError("请输入姓名");
		} else if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
			phoneEdit.setError("请输入手机号码");
		} else {
			// The confirmation labels are filled before the request is sent, so they already hold
			// the values when the pager advances after success.
			TextView nLabel = (TextView) findViewById(R.id.enroll_name);
			TextView pLabel = (TextView) findViewById(R.id.enroll_phone);

			nLabel.setText(nameEdit.getText().toString().trim());
			pLabel.setText(phoneEdit.getText().toString().trim());

			SoapObject so = Config.insert_szhomego_phonerollin();
			so.addProperty("activeId", activeId);
			so.addProperty("name", nameEdit.getText().toString().trim());
			so.addProperty("phoneNo", phoneEdit.getText().toString().trim());

			WSHelper.getData(this, WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

				@Override
				public void onResult(JSONTokener jobj) {
					String str = jobj.toString();
					Logger.d(str);

					// -100 stays the result when the reply cannot be parsed, and it maps to the
					// generic system error message.
					int result = -100;

					try {
						JSONArray jsa = (JSONArray) jobj.nextValue();
						result = jsa.optJSONObject(0).optInt("result");
					} catch (Exception e) {
						Logger.e("insert_szhomego_phonerollin", e);
					}
					// Each listed negative code gets its own toast; any result not listed, such as
					// a positive one, leaves the page unchanged.
					switch (result) {
					case -4 :
						Toast.makeText(getBaseContext(), "该号码已经报名。", Toast.LENGTH_SHORT).show();
						break;
					case -3 :
						Toast.makeText(getBaseContext(), "找不到相关活动。", Toast.LENGTH_SHORT).show();
						break;
					case -2 :
						Toast.makeText(getBaseContext(), "活动ID不正确。", Toast.LENGTH_SHORT).show();
						break;
					case -1 :
						Toast.makeText(getBaseContext(), "手机号码不正确。", Toast.LENGTH_SHORT).show();
						break;
					case -100 :
						Toast.makeText(getBaseContext(), "系统错误，请电话联系工作人员。", Toast.LENGTH_SHORT).show();
						break;
					case 0 :
						// On success the enrollment is recorded under the "club" key, and then the
						// pager moves one page on.
						UserDB.shareDB.addEnrollData("club", String.valueOf(activeId));
						mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
						break;
					default :

						break;
					}

				}
			});

		}
	}

	@Override
	public void onHome(View v) {
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		updateIndicator();
	}
	
	public void updateIndicator(){
		// Indicator 2 shows from the second page on and indicator 3 only on the third; the first
		// indicator is not touched here.
		findViewById(R.id.progress_2).setVisibility(mPager.getCurrentItem() > 0 ? View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.progress_3).setVisibility(mPager.getCurrentItem() > 1 ? View.VISIBLE:View.INVISIBLE);
	}

	class PAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PIDS.length;
		}

		@Override
		public float getPageWidth(int position) {
			// Every page but the last takes 93% of the pager width, so the next page shows at the
			// edge.
			return position < getCount() - 1 ? .93f : super.getPageWidth(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are inflated from PIDS by position and removed again in destroyItem; the View
			// itself is the key object, which matches isViewFromObject.
			View v = getLayoutInflater().inflate(PIDS[position], null);
			container.addView(v, 0);

			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
