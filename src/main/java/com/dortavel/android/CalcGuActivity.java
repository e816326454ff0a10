/*
 * Estimates what house a family can afford. Only the repayment term is picked; the city label is
 * fixed text. On submit, showResult reads savings, monthly income, monthly expense and the desired
 * area. It passes the first three with the term to CalcUtils.calcCapability for a total price,
 * then divides that by the area for a per-square-metre price. Finally it hides the input panel and
 * shows both figures.
 */
package com.dortavel.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavel.android.util.CalcUtils;
import com.dortavel.android.util.ObjectPicker;

public class CalcGuActivity extends BaseModalActivity {

    View content, result;
    
    {
        // A field declared further down may be assigned here. time has no initializer of its own,
        // so 19 survives; adding one at its declaration would overwrite this value.
        time = 19;
    }

    
    int time;
    double income, expense, saving, totalBuyValue, size;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calc_gu);

        content = findViewById(R.id.content);
        result = findViewById(R.id.result);
        result.setVisibility(View.GONE);

        updateDisplay();
    }

    private void updateDisplay() {
    	TextView tv;
        
    	tv = (TextView) findViewById(R.id.calc_cs);
    	tv.setText("深圳");
    	
    	tv = (TextView) findViewById(R.id.calc_hknx);
        tv.setText(CalcUtils.daiTime.get(time).toString());
    }
    
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.submit:
                // A field holding no number, such as a lone ".", is told instead of crashing.
                try {
                    showResult();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入正确的数字", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.calc_hknx:
                new ObjectPicker<>(this, CalcUtils.daiTime, time).show(new ObjectPicker.OnObjectPickListener() {
                    @Override
                    public void onObjectPicked(int index) {
                        time = index;
                        updateDisplay();
                    }
                });
                break;
        }
    }
    
    private void showResult() {
    	EditText et;
    	String str;

    	et = (EditText) findViewById(R.id.calc_cyxj);
		str = et.getText().toString();
    	// Savings are optional: an empty field counts as 0, and entered values in 万元 become yuan,
    	// e.g. 50 → 500000.
    	saving = str.length() == 0 ? 0 : Double.parseDouble(str) * 10000D;
    	
    	et = (EditText) findViewById(R.id.calc_jtys);
    	str = et.getText().toString();
        if (str.length() == 0) {
            et.setError("不能为空");
            return;
        }
        income = str.length() == 0 ? 0 : Double.parseDouble(str);
        
        et = (EditText) findViewById(R.id.calc_myzc);
		str = et.getText().toString();
        if (str.length() == 0) {
            et.setError("不能为空");
            return;
        }
        expense = str.length() == 0 ? 0 : Double.parseDouble(str);

        et = (EditText) findViewById(R.id.calc_gmmj);
		str = et.getText().toString();
        if (str.length() == 0) {
            et.setError("不能为空");
            return;
        }
        size = str.length() == 0 ? 0 : Double.parseDouble(str);
        
        totalBuyValue = CalcUtils.calcCapability(income, expense, saving, time);
        // Price per square metre, e.g. 2,000,000 元 over 100 平米 gives 20,000 元/平米.
        double avgValue = totalBuyValue / size;
        
        result.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        
        TextView tv = (TextView) findViewById(R.id.calc_r_kgzj);
        tv.setText(String.format("%.2f 元", totalBuyValue));

        tv = (TextView) findViewById(R.id.calc_r_kgdj);
        tv.setText(String.format("%.2f 元/平米", avgValue));
    }
    
}
