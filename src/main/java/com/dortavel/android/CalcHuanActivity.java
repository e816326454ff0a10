/*
 * Calculates the effect of paying a mortgage off early, by equal monthly installments. Pickers
 * store indices into the CalcUtils lists (type, time, rate, cType) and two months (cFirst, cHuan),
 * and each pick calls updateDisplay to refresh the labels. On submit, showResult reads the loan
 * amount, and the prepayment amount when the tab index is 1. It simulates the months paid up to
 * cHuan, then either settles the whole balance (tab 0) or works out a shorter term or a smaller
 * payment (tab 1). Finally it hides the input panel and shows the result panel.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.util.CalcUtils;
import com.dortavel.android.util.DatePicker;
import com.dortavel.android.util.ObjectPicker;

import java.util.Calendar;

public class CalcHuanActivity extends BaseModalActivity {

	View content, result;

	/**
	 * rate, type and time are positions in CalcUtils.rates, daiType and daiTime, and they are also
	 * passed to CalcUtils.getRate and getMonthValue.
	 */
	int rate = 3; // 利率
	int type = 0; // 贷款类型

	int time = 19; // 按揭年限

	/**
	 * Sets the latest year the first-payment picker offers.
	 */
	int yearNow;

	SimpleTab mTab;

	/**
	 * Value 0 selects the branch in showResult that keeps the payment and counts a shorter term;
	 * any other value recomputes the payment over the remaining months.
	 */
	int cType = 0; // 处理方式（默认缩短年限）

	/**
	 * Only year and month are read; each date picker callback replaces the whole object.
	 */
	Calendar cFirst = Calendar.getInstance(); // （默认当前时间）
	Calendar cHuan = Calendar.getInstance(); // （默认当前时间）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calc_huan);

		content = findViewById(R.id.content);
		result = findViewById(R.id.result);
		result.setVisibility(View.GONE);

		yearNow = Calendar.getInstance().get(Calendar.YEAR);

		// The tab index decides which branch showResult takes and whether the prepayment field is
		// shown.
		mTab = new SimpleTab(findViewById(R.id.type_tab_calc_box), SimpleTab.CALC_TYPES2);
		mTab.setListener(new SimpleTab.OnTabChangeListener() {
			@Override
			public void onTabChange(SimpleTab tab, int idx) {
				updateDisplay();
			}
		});

		// Fills the labels from the default indices before the user picks anything.
		updateDisplay();
	}

	/**
	 * Rewrites every label from the current state, so it is safe to call after any single change.
	 */
	private void updateDisplay() {
		TextView tv = (TextView) findViewById(R.id.calc_dklb);
		tv.setText(CalcUtils.daiType.get(type).toString());

		tv = (TextView) findViewById(R.id.calc_ajnx);
		tv.setText(CalcUtils.daiTime.get(time).toString());

		tv = (TextView) findViewById(R.id.calc_lllx);
		tv.setText(CalcUtils.rates.get(rate).toString());

		tv = (TextView) findViewById(R.id.calc_scsj);
		tv.setText(String.format("%d年%d月", cFirst.get(Calendar.YEAR), cFirst.get(Calendar.MONTH) + 1));

		tv = (TextView) findViewById(R.id.calc_tqsj);
		tv.setText(String.format("%d年%d月", cHuan.get(Calendar.YEAR), cHuan.get(Calendar.MONTH) + 1));

		tv = (TextView) findViewById(R.id.calc_clfs);
		tv.setText(CalcUtils.adjustType.get(cType).toString());

		((View) findViewById(R.id.calc_tqhk).getParent()).setVisibility(mTab.getIndex() == 0 ? View.GONE : View.VISIBLE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.submit:
				// A field holding no number, such as a lone ".", is told instead of crashing.
				try {
					showResult();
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
				new ObjectPicker<>(this, CalcUtils.rates, rate).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						rate = index;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_clfs:
				new ObjectPicker<>(this, CalcUtils.adjustType, cType).show(new ObjectPicker.OnObjectPickListener() {
					@Override
					public void onObjectPicked(int index) {
						cType = index;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_scsj:
				// The range reaches back by the loan length in whole years, for example 240 months
				// gives yearNow - 20 up to yearNow; the integer division drops any leftover
				// months.
				new DatePicker(this, yearNow - CalcUtils.getMonthValue(time) / 12, yearNow, cFirst).hideDay().show(new DatePicker.OnDatePickListener() {
					@Override
					public void onDatePicked(Calendar c) {
						cFirst = c;
						updateDisplay();
					}
				});
				break;
			case R.id.calc_tqsj:
				// The bounds are read from cFirst when the picker opens, so a later change to
				// cFirst leaves an already chosen cHuan as it is.
				int year = cFirst.get(Calendar.YEAR);
				new DatePicker(this, year, year + CalcUtils.getMonthValue(time) / 12, cHuan).hideDay().show(new DatePicker.OnDatePickListener() {
					@Override
					public void onDatePicked(Calendar c) {
						cHuan = c;
						updateDisplay();
					}
				});
				break;
		}
	}

	private void showResult() {
		String str;
		EditText et = (EditText) findViewById(R.id.calc_ykze);
		str = et.getText().toString();
		if (str.length() == 0) {
			et.setError("不能为空");
			return;
		}

		double yykze = 0;
		if (str.length() == 0) {
			yykze = 0;
		} else {
			// The input is in units of 10,000 yuan, so 50 becomes 500000. Text that is not a
			// number makes parseDouble throw NumberFormatException, which onClick tells.
			yykze = Double.parseDouble(str) * 10000;
		}

		// 提前还款
		double tqkze = 0;
		if (mTab.getIndex() == 1) {
			et = (EditText) findViewById(R.id.calc_tqhk);
			str = et.getText().toString();
			if (str.length() == 0) {
				et.setError("不能为空");
				return;
			}
			if (str.length() == 0) {
				tqkze = 0;
			} else {
				tqkze = Double.parseDouble(str) * 10000;
			}
		}

		// 预期还款日期
		if (cHuan.before(cFirst)) {
			Toast.makeText(this, "预计提前还款时间与第一次还款时间有矛盾，请查实", Toast.LENGTH_SHORT).show();
			return;
		}

		// Counts the whole months between the two dates; for example cFirst March 2020 and cHuan
		// January 2021 give (2021*12+0) - (2020*12+2) = 10.
		int deltaMonth = (cHuan.get(Calendar.YEAR) * 12 + cHuan.get(Calendar.MONTH))
										 - (cFirst.get(Calendar.YEAR) * 12 + cFirst.get(Calendar.MONTH));

		int month = CalcUtils.getMonthValue(time); // 周期（月）

		// The monthly rate is the value from getRate divided by 12 and is used as a fraction in
		// the formulas below.
		double ll = CalcUtils.getRate(rate, type, time) / 12.0; // 利率

		// Standard annuity payment: loan * r * (1+r)^n / ((1+r)^n - 1), with r the monthly rate
		// and n the number of months.
		double yhhk = Math.pow(1 + ll, month) * ll * yykze / (Math.pow(1 + ll, month) - 1); // 月还款数
		double yhks = yhhk * deltaMonth; // 已还款数

		double yhlx = 0; // 已还利息
		double yhbj = 0; // 已还本金

		double yhbjs_temp = 0;

		// Each month, interest is the unpaid balance times ll, and the rest of the payment goes to
		// principal; when deltaMonth is 0 the loop adds nothing.
		for (int i = 1; i <= deltaMonth; i++) {
			yhlx = yhlx + (yykze - yhbj) * ll;
			yhbj = yhbj + yhhk - (yykze - yhbj) * ll;
		}

		double gyychke = 0;
		double xyqyhke = 0;
		double jslx = 0;
		int index = 0;
		if (mTab.getIndex() == 1) {

			// Stops when this month's payment plus the prepayment already covers the balance with
			// one month's interest.
			if ((tqkze + yhhk) >= (yykze - yhbj) * (1 + ll)) {
				Toast.makeText(this, "您的提前还款额已足够还清所欠贷款！", Toast.LENGTH_SHORT).show();
				return;
			}

			// The payment due in the prepayment month is added to the principal paid before the
			// new balance is used.
			yhbj = yhbj + yhhk;

			// Shown as the total paid in the prepayment month: the regular installment plus the
			// prepayment.
			gyychke = yhhk + tqkze;
			if (cType == 0) {
				yhbjs_temp = yhbj + tqkze;
				// This keeps the payment and shortens the term. It counts the months until the
				// simulated principal passes the loan, then drops the month that overshot, leaving at
				// least one month when less than about a payment is left. Index also moves the
				// final payment date below.
				while (yhbjs_temp <= yykze) {
					yhbjs_temp = yhbjs_temp + yhhk - (yykze - yhbjs_temp) * ll;
					index++;
				}
				index = Math.max(index - 1, 1);
				xyqyhke = (yykze - yhbj - tqkze) * (Math.pow(1 + ll, index) * ll) / (Math.pow(1 + ll, index) - 1);
				jslx = (month * yhhk) - yhks - gyychke - index * xyqyhke;
			} else {
				// Keeps the remaining month - deltaMonth months and spreads the reduced balance
				// over them.
				xyqyhke = (yykze - yhbj - tqkze) * (Math.pow(1 + ll, month - deltaMonth) * ll)
												  / (Math.pow(1 + ll, month - deltaMonth) - 1);
				jslx = (month * yhhk) - yhks - gyychke - (month - deltaMonth) * xyqyhke;
			}
		} else {
			// Tab 0 settles the whole balance with one month's interest, so xyqyhke and index stay
			// 0.
			gyychke = (yykze - yhbj) * (1 + ll);
			// Interest saved is the original total of payments minus what was already paid and
			// what is paid from now on.
			jslx = (month * yhhk) - yhks - gyychke;
		}


		// Swaps the panels only after every early return above has been passed.
		result.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.calc_r_yyhk);
		tv.setText(String.format("%.2f 元", yhhk));

		// The last of the month payments falls month - 1 months after the first. Clone the date so
		// that this does not change cFirst.
		Calendar temp = (Calendar) cFirst.clone();
		temp.add(Calendar.MONTH, month - 1);
		tv = (TextView) findViewById(R.id.calc_r_ywkq);
		tv.setText(String.format("%d年%d月", temp.get(Calendar.YEAR), temp.get(Calendar.MONTH) + 1));

		tv = (TextView) findViewById(R.id.calc_r_yhks);
		tv.setText(String.format("%.2f 元", yhks));

		tv = (TextView) findViewById(R.id.calc_r_yhlx);
		tv.setText(String.format("%.2f 元", yhlx));

		tv = (TextView) findViewById(R.id.calc_r_gyychke);
		tv.setText(String.format("%.2f 元", gyychke));

		tv = (TextView) findViewById(R.id.calc_r_xyqyhke);
		tv.setText(String.format("%.2f 元", xyqyhke));

		tv = (TextView) findViewById(R.id.calc_r_jslx);
		tv.setText(String.format("%.2f 元", jslx));

		// 减少月还款额 keeps the term, so its last payment stays the original one (temp). Otherwise the
		// date is cloned only when it is shifted, so cHuan itself is never changed.
		if (mTab.getIndex() == 0 || cType == 0) temp = cHuan;
		if (index != 0) {
			temp = (Calendar) cHuan.clone();
			temp.add(Calendar.MONTH, index);
		}
		tv = (TextView) findViewById(R.id.calc_r_xdzhhkq);
		tv.setText(String.format("%d年%d月", temp.get(Calendar.YEAR), temp.get(Calendar.MONTH) + 1));
	}


}
