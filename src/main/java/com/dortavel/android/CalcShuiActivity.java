/*
 * Works out a home purchase's total price, stamp duty, deed tax and fixed fees from a unit price
 * and an area, then swaps the input panel for the result panel.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CalcShuiActivity extends BaseModalActivity {

	View content, result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calc_shui);

		content = findViewById(R.id.content);
		result = findViewById(R.id.result);
		result.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		switch(v.getId()) {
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
	
	/**
	 * Both fields are required; an empty one sets an error on that field and returns before
	 * anything is shown.
	 */
	private void showResult() {
		String str;
		EditText et = (EditText) findViewById(R.id.calc_dj);
		str = et.getText().toString();
		if (str.length() == 0) {
			et.setError("不能为空");
			return;
		}
		
		double dj = 0; // 单价
		if (str.length() == 0) {
			dj = 0;
		} else {
			// Text that is not a number makes parseDouble throw NumberFormatException, which
			// onClick tells.
			dj = Double.parseDouble(str);
		}
		
		et = (EditText) findViewById(R.id.calc_mj);
		str = et.getText().toString();
		if (str.length() == 0) {
			et.setError("不能为空");
			return;
		}
		
		double mj = 0; // 面积
		if (str.length() == 0) {
			mj = 0;
		} else {
			mj = Double.parseDouble(str);
		}
		
		double fkzj = dj * mj; // 房款总价
		// Stamp duty is 0.05% of the total; for example a price of 10000 and an area of 100 give a
		// total of 1,000,000 and a duty of 500.
		double yhs = dj * mj * 0.0005; // 印花税
		// The unit price, not the area, picks the rate: 9432 or less takes 1.5%, and above that
		// takes 3%, so 10000 * 100 gives 30000.
		double qs = (dj <= 9432) ? dj *  mj * 0.015 : dj * mj * 0.03; // 契税
		// For example 100 gives 500, 200 gives 1500 and 6000 gives 5000.
		double xmsxf = (mj <= 120) ? 500 : ((mj <= 5000) ? 1500 : 5000); // 按面积分档的固定费用
		double gzf = fkzj * 0.003; // 房款总价的 0.3%
		
		result.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		
		TextView tv = (TextView) findViewById(R.id.calc_r_fkzj);
		tv.setText(String.format("%.2f 元", fkzj));

		tv = (TextView) findViewById(R.id.calc_r_yhs);
		tv.setText(String.format("%.2f 元", yhs));

		tv = (TextView) findViewById(R.id.calc_r_gzf);
		tv.setText(String.format("%.2f 元", gzf));

		tv = (TextView) findViewById(R.id.calc_r_qs);
		tv.setText(String.format("%.2f 元", qs));
		
		tv = (TextView) findViewById(R.id.calc_r_cqsxf);
		tv.setText(String.format("%.2f 元", gzf));
		
		tv = (TextView) findViewById(R.id.calc_r_mmsxf);
		tv.setText(String.format("%.2f 元", xmsxf));
	}
	

}
