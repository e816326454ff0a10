/*
 * Collects an open-house enrolment across a two-page ViewPager and submits it by SOAP. onCreate
 * reads house_id from the launching Intent and attaches the pager. The pages' buttons all route
 * through onClick: next moves forward, gender flips the female flag, and submit runs
 * validateInput. validateInput builds the request from the three text fields plus house_id and
 * female, then sends it through WSHelper. When the reply's result is 0 it records the enrolment
 * locally, and it closes the screen after any reply.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortavel.android.persist.UserDB;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class OpenHouseEnrollActivity extends BaseModalActivity implements ViewPager.OnPageChangeListener {
    ViewPager mPager;
    /**
     * Starts as female. Each gender tap flips it and relabels the tapped TextView, and submission
     * sends it as sex 2 for female or 1 for male.
     */
    boolean female = true;
    int house_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openhouse_enroll);
        Intent intent = getIntent();
        // Defaults to 0 when the launching Intent carries no house_id; OpenHouseListActivity
        // supplies it from the tapped row.
        this.house_id = intent.getIntExtra("house_id", 0);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PAdapter());
        mPager.setOnPageChangeListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                validateInput();
                break;
            case R.id.next:
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                break;
            case R.id.gender:
                female = !female;
                TextView txtv = ((TextView) v);
                txtv.setText(female ? "女" : "男");
                break;
        }
    }

    private void validateInput() {
        EditText fnameEdt = (EditText) findViewById(R.id.first_name);
        EditText lnameEdt = (EditText) findViewById(R.id.last_name);
        EditText phoneEdt = (EditText) findViewById(R.id.phone_num);
        // Checks surname, then given name, then phone, and marks only the first blank one, so
        // errors appear one field at a time. Text is trimmed, so a field holding only whitespace
        // counts as blank.
        if (TextUtils.isEmpty(lnameEdt.getText().toString().trim())) {
            lnameEdt.setError("请输入姓");
        } else if (TextUtils.isEmpty(fnameEdt.getText().toString().trim())) {
            fnameEdt.setError("请输入名");
        } else if (TextUtils.isEmpty(phoneEdt.getText().toString().trim())) {
            phoneEdt.setError("请输入手机号码");
        } else {
            SoapObject request = Config.openhouse_submit_enrollment();
            request.addProperty("houseId", house_id);
            request.addProperty("name", fnameEdt.getText().toString().trim());
            request.addProperty("last_name", lnameEdt.getText().toString().trim());
            request.addProperty("sex", (female ? 2 : 1));
            request.addProperty("phone", phoneEdt.getText().toString().trim());
            WSHelper.getData(this, WSHelper.UpdateType.ForceUpdate, request, new WSHelper.JSONListener() {

                @Override
                public void onResult(JSONTokener data) {
                    // [{"result":0}] is an accepted enrolment: the user centre counts it.
                    try {
                        // A reply that is not an array, or whose first element is not an object,
                        // throws here and is only logged. optInt falls back to -1, so a missing
                        // result never counts as accepted.
                        if (((JSONArray) data.nextValue()).optJSONObject(0).optInt("result", -1) == 0)
                            UserDB.shareDB.addEnrollData("openhouse", String.valueOf(house_id));
                    } catch (Exception e) {
                        Logger.e("openhouse enrollment", e);
                    }
                    // Runs after both the accepted and the failed paths, so the screen closes
                    // whatever the server answered.
                    OpenHouseEnrollActivity.this.finish();
                }
            });
        }
    }

    public void updateIndicator() {
        // progress_2 shows from the second page on: page index 1 makes it visible and page 0 hides
        // it.
        findViewById(R.id.progress_2).setVisibility(mPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onHome(View v) {
        finish();
    }

    class PAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public float getPageWidth(int position) {
            if (position == 0) {
                // Page 0 takes 93% of the pager width, leaving the edge of the second page visible
                // beside it.
                return 0.93F;
            }
            return super.getPageWidth(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The two layouts match getCount. Each page view is returned as its own key, which
            // isViewFromObject compares by identity.
            int layout = (position == 0 ? R.layout.activity_openhouse_enroll_p1 : R.layout.activity_openhouse_enroll_p2);
            View v = getLayoutInflater().inflate(layout, null);
            container.addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        updateIndicator();
    }

}
