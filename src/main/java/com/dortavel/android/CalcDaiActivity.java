/*
 * Computes a mortgage repayment schedule. Three pickers set the loan category, the term and the
 * rate table, and a tab chooses the repayment method. doCacl turns the amount in 万元 into yuan,
 * asks CalcUtils for one payment per month, and builds a numbered text line for each month while
 * summing them. showResult then fills the result panel from the shared fields val, rTotal,
 * resultStrs and rIndex. The calc_yjhk picker browses those same month lines.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.util.CalcUtils;
import com.dortavel.android.util.ObjectPicker;

import java.util.ArrayList;
import java.util.List;

public class CalcDaiActivity extends BaseModalActivity {

	/**
	 * Indexes into daiType, daiTime and rates; all three feed both the displayed rate and the
	 * calculation.
	 */
	int type, time, rate;

	/**
	 * One line per month, built by doCacl and read by showResult and the calc_yjhk picker.
	 */
	List<String> resultStrs;

	double rTotal, val;

	int rIndex;

	List<Double> results;

	SimpleTab mTab;

	View content, result;

	{
		type = 0;
		time = 19;
		rate = 3;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calc_dai);

		mTab = new SimpleTab(findViewById(R.id.type_tab_calc_box), SimpleTab.CALC_TYPES);

		content = findViewById(R.id.content);
		result = findViewById(R.id.result);
		result.setVisibility(View.GONE);

		updateDisplay();
	}

	private void updateDisplay() {
		TextView tv = (TextView) findViewById(R.id.calc_dklb);
		tv.setText(CalcUtils.daiType.get(type).toString());

		tv = (TextView) findViewById(R.id.calc_ajnx);
		tv.setText(CalcUtils.daiTime.get(time).toString());

		CalcUtils.MorgageRates mr = CalcUtils.rates.get(rate);
		tv = (TextView) findViewById(R.id.calc_lllx);
		tv.setText(mr.toString());

		tv = (TextView) findViewById(R.id.calc_ll);
		// The displayed rate depends on all three indexes together, so it is recomputed after
		// every pick.
		tv.setText(CalcUtils.getPercentRateStr(rate, type, time));
	}

	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.submit:
				// A field holding no number, such as a lone ".", is told instead of crashing.
				try {
					doCacl();
				} catch (NumberFormatException e) {
					Toast.makeText(this, "请输入正确的数字", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.calc_dklb:
				new ObjectPicker<>(this, CalcUtils.daiType, type).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						type = index;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_ajnx:
				new ObjectPicker<>(this, CalcUtils.daiTime, time).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						time = index;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_lllx:
				new ObjectPicker<CalcUtils.MorgageRates>(this, CalcUtils.rates, rate).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						rate = index;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_yjhk:
				new ObjectPicker<String>(this, resultStrs, rIndex).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						rIndex = index;
						((TextView) v).setText(resultStrs.get(rIndex));
					}
				});
				break;
		}
	}

	private void doCacl() {
		EditText et = (EditText) findViewById(R.id.calc_dkze);
		String total = et.getText().toString();
		if (total.length() == 0) {
			et.setError("请输入贷款总额");
			return;
		}

		val = Double.parseDouble(total) * 10000D;
		// Tab 0 (calc_debj, SimpleTab.CALC_TYPES) selects calcDEBJ and tab 1 (calc_debx) calcDEBX.
		// Each returned element is listed as one month's payment.
		results = this.mTab.getIndex() == 0 ? CalcUtils.calcDEBJ(val, rate, time, type) : CalcUtils.calcDEBX(val, rate, time, type);
		resultStrs = new ArrayList<String>();
		rTotal = 0;
		for (Double d : results) {
			// The list's current size plus one numbers the months from 1, e.g. "1月: 5308.27元".
			resultStrs.add(String.format("%d月: %.2f元", resultStrs.size() + 1, d));
			rTotal += d;
		}
		// The index is reset because a shorter new schedule could leave the old index past the end
		// of resultStrs.
		rIndex = 0;
		showResult();
	}

	private void showResult() {
		result.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.calc_hkze);
		tv.setText(String.format("%.2f元", rTotal));
		tv = (TextView) findViewById(R.id.calc_zflx);
		// Total interest is the sum of all payments minus the principal, e.g. 1,500,000 −
		// 1,000,000 = 500,000 元.
		tv.setText(String.format("%.2f元", (rTotal - val)));
		tv = (TextView) findViewById(R.id.calc_dkys);
		tv.setText(String.format("%d 月", CalcUtils.getMonthValue(time)));
		tv = (TextView) findViewById(R.id.calc_yjhk);
		tv.setText(resultStrs.get(rIndex));
		tv = (TextView) findViewById(R.id.calc_rdkze);
		tv.setText(String.format("%.2f元", val));
		tv = (TextView) findViewById(R.id.calc_rll);
		tv.setText(CalcUtils.getPercentRateStr(rate, type, time));
	}

}
