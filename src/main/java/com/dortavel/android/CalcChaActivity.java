/*
 * Estimates a housing provident-fund loan limit from the household's monthly contributions, the
 * house price and three picked options (house type, term and credit level). Each picker writes its
 * chosen index into a field and calls updateDisplay to refresh the three labels. Submit runs
 * showResult, which checks the inputs in order and stops at the first bad field with an inline
 * error. A valid run takes the smaller of the income-based limit and the price-based limit. It
 * then hides the input panel and shows the result panel.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.util.CalcUtils;
import com.dortavel.android.util.ObjectPicker;

public class CalcChaActivity extends BaseModalActivity {

    View content, result;

    /**
     * Indexes into CalcUtils.houseType, daiTime and creditRate; showResult reads them as of the
     * moment submit is pressed.
     */
    int type, time, credit;

    {
        // The term starts at index 19 of daiTime; the other two indexes start at 0.
        time = 19;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calc_cha);

        content = findViewById(R.id.content);
        result = findViewById(R.id.result);
        result.setVisibility(View.GONE);

        updateDisplay();
    }

    private void updateDisplay() {
        TextView tv = (TextView) findViewById(R.id.calc_fwxz);
        tv.setText(CalcUtils.houseType.get(type).toString());

        tv = (TextView) findViewById(R.id.calc_dknx);
        tv.setText(CalcUtils.daiTime.get(time).toString());

        tv = (TextView) findViewById(R.id.calc_xydj);
        tv.setText(CalcUtils.creditRate.get(credit).toString());
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calc_fwxz:
                new ObjectPicker<>(this, CalcUtils.houseType, type).show(new ObjectPicker.OnObjectPickListener() {
                    @Override
                    public void onObjectPicked(int index) {
                        type = index;
                        updateDisplay();
                    }
                });
                break;
            case R.id.calc_dknx:
                new ObjectPicker<>(this, CalcUtils.daiTime, time).show(new ObjectPicker.OnObjectPickListener() {
                    @Override
                    public void onObjectPicked(int index) {
                        time = index;
                        updateDisplay();
                    }
                });
                break;
            case R.id.calc_xydj:
                new ObjectPicker<>(this, CalcUtils.creditRate, credit).show(new ObjectPicker.OnObjectPickListener() {
                    @Override
                    public void onObjectPicked(int index) {
                        credit = index;
                        updateDisplay();
                    }
                });
                break;

            case R.id.submit:
                // A field holding no number, such as a lone ".", is told instead of crashing.
                try {
                    showResult();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入正确的数字", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showResult() {
        EditText et = (EditText) findViewById(R.id.calc_gjjgryjc);
        String str = et.getText().toString();
        if (str.length() == 0) {
            et.setError("不能为空");
            return;
        }
        double gjj1 = str.length() == 0 ? 0 : Double.parseDouble(str);
        double gjj1_pct;

        et = (EditText) findViewById(R.id.calc_grjcbl);
        str = et.getText().toString();
        // A ratio of 0 is rejected because the contribution is divided by it further down.
        if (str.length() == 0 || Double.parseDouble(str) == 0) {
            et.setError("不能为空");
            return;
        }
        gjj1_pct = Double.parseDouble(str) / 100D;

        // partner info
        // 公积金个人月缴存
        et = (EditText) findViewById(R.id.calc_pogjjgryjc);
        str = et.getText().toString();
        double gjj2 = str.length() == 0 ? 0 : Double.parseDouble(str);
        // 公积金个人月缴存比例
        double gjj2_pct;
        et = (EditText) findViewById(R.id.calc_pogrjcbl);
        str = et.getText().toString();
        // The partner's ratio is required only when a partner contribution was entered; if the
        // contribution is empty, the ratio may be empty and counts as 0.
        if (gjj2 != 0D && (str.length() == 0 || Double.parseDouble(str) == 0)) {
            et.setError("不能为空");
            return;
        }
        gjj2_pct = str.length() == 0 ? 0 : Double.parseDouble(str) / 100D;
        // 房款总额（万元）
        et = (EditText) findViewById(R.id.calc_pgjzhsjgfk);
        str = et.getText().toString();
        if (str.length() == 0) {
            et.setError("不能为空");
            return;
        }

        double total = Double.parseDouble(str) * 10000D;
        // The keys of the picked house type and credit entries are parsed as multipliers: fwxz
        // caps the loan as a share of the price and xy scales the income-based amount.
        double fwxz = Double.parseDouble(CalcUtils.houseType.get(type).key);
        double xy = Double.parseDouble(CalcUtils.creditRate.get(credit).key);

        // 等额本息 on 10000 yuan of provident-fund loan over the chosen term
        double r = CalcUtils.calcDEBX(10000D, 3, time, 1).get(0);
        // Contribution divided by ratio recovers monthly income, e.g. 500 / 0.10 = 5000; the
        // partner's share is added the same way.
        double ysr = gjj1 / gjj1_pct;
        // Skipping a zero partner contribution avoids 0 / 0 when the partner ratio was left empty.
        if (gjj2 > 0D) {
        	ysr += gjj2 / gjj2_pct;
        }        
        if (ysr < 400) {
        	Toast.makeText(this, "家庭月收入低于400，不符合贷款条件", Toast.LENGTH_SHORT).show();
        } else {
	        // This is monthly household income above the 400 floor, divided by r, the monthly
	        // repayment per 10000 yuan, scaled by 10000 and rounded: the loan that income repays. It
	        // is in yuan, the same unit as the 800,000 cap on the next line.
	        double gjjdka = Math.round((ysr - 400) / r * 10000D);
	        // For example, ysr = 5000 and an assumed r = 60 give round(4600 / 60 × 10000) =
	        // 766667, which stays under the 800000 cap.
	        gjjdka = Math.min(gjjdka, 80 * 10000D);
	        double gjjdkb = Math.round(gjjdka * xy);
	        double gjjdkc = Math.round(total * fwxz);
	
	        // The smaller limit is converted to 万元 and floored to a whole number, e.g. 654321
	        // becomes 65, so the "%.2f" display always ends in .00.
	        double finalValue = Math.floor(Math.min(gjjdkb, gjjdkc) / 10000D);
	
	        result.setVisibility(View.VISIBLE);
	        content.setVisibility(View.GONE);
	        TextView tv = (TextView) findViewById(R.id.calc_r_dked);
	        tv.setText(String.format("%.2f 万元", finalValue));
        }
    }

}
