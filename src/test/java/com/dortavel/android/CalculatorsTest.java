/*
 * Drives each calculator screen through its views under Robolectric: it types into EditTexts, taps
 * buttons, turns the wheels of whichever picker dialog a tap opened and reads the result
 * TextViews. Each tap and pick drains the main looper, so posted work is done before any assertion
 * reads the screen. Several tests start a fresh activity to get the default choices back instead
 * of undoing earlier input.
 */
package com.dortavel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

/**
 * The five calculators as MainActivity opens them, with the default tables (rate set 3: 4.90% a
 * year for commercial loans over 5 years; 20 years = 240 months). The expected figures were worked
 * out by hand from the formulas in the comments, r = 0.049 / 12.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {
	/**
	 * Read when the test instance is created; the date pickers count their years from the current
	 * one, so the expected dates are written relative to it.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Turns the wheels of the picker the last tap opened to the given rows, then OK. */
	static void pick(int[] wheelIds, int... rows) {
		// Relies on the previous tap having just opened this dialog; a tap that opened none would
		// leave an older dialog here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < wheelIds.length; i++) {
			((WheelView) dialog.findViewById(wheelIds[i])).setCurrentItem(rows[i]);
		}
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Single-wheel pickers use R.id.wheel; YEAR_MONTH drives the date pickers as year and month
	 * only.
	 */
	static final int[] WHEEL = { R.id.wheel };
	static final int[] YEAR_MONTH = { R.id.wheel_year, R.id.wheel_month };

	@Test
	public void loanTabsComputeTheirOwnMethod() {
		CalcDaiActivity dai = start(CalcDaiActivity.class);
		// Submitting with no amount must put an error on the field and keep the result hidden.
		tap(dai, R.id.submit);
		assertEquals("请输入贷款总额", ((EditText) dai.findViewById(R.id.calc_dkze)).getError().toString());
		assertEquals(View.GONE, dai.findViewById(R.id.result).getVisibility());

		assertEquals("4.90%", text(dai, R.id.calc_ll));
		tap(dai, R.id.calc_debx);
		// Amounts are entered in 万, so 100 means 1,000,000 元, as the 1000000.00元 total below
		// shows.
		type(dai, R.id.calc_dkze, "100");
		tap(dai, R.id.submit);
		// 等额本息: 1000000·r(1+r)^240 / ((1+r)^240 − 1) every month
		assertEquals("1月: 6544.44元", text(dai, R.id.calc_yjhk));
		// 240 × 6544.44 would be 1570665.60; the shown 1570665.72 comes from the unrounded
		// payment, so the figures are rounded only for display.
		assertEquals("1570665.72元", text(dai, R.id.calc_hkze));
		assertEquals("570665.72元", text(dai, R.id.calc_zflx));
		assertEquals("240 月", text(dai, R.id.calc_dkys));
		assertEquals("1000000.00元", text(dai, R.id.calc_rdkze));

		// 等额本金, the tab shown first: 1000000/240 plus the month's interest on what is left
		dai = start(CalcDaiActivity.class);
		type(dai, R.id.calc_dkze, "100");
		tap(dai, R.id.submit);
		// 1000000/240 = 4166.67 of principal plus 1000000·r = 4083.33 of interest.
		assertEquals("1月: 8250.00元", text(dai, R.id.calc_yjhk));
		// interest 1000000·r·241/2
		assertEquals("1492041.67元", text(dai, R.id.calc_hkze));
		assertEquals("492041.67元", text(dai, R.id.calc_zflx));
		// Tapping the monthly figure opens a one-wheel picker of months. Row 239 is the last
		// month, with interest only on the final 4166.67, which is 17.01.
		tap(dai, R.id.calc_yjhk);
		pick(WHEEL, 239);
		assertEquals("240月: 4183.68元", text(dai, R.id.calc_yjhk));
	}

	/** 100万 over 20 years, first paid in January five years ago: 60 payments of M = 6544.44 made. */
	private CalcHuanActivity prepayment(int tab, String amount) {
		CalcHuanActivity huan = start(CalcHuanActivity.class);
		tap(huan, tab);
		type(huan, R.id.calc_ykze, "100");
		type(huan, R.id.calc_tqhk, amount);
		tap(huan, R.id.calc_scsj);
		// 20 − 15 = 5, so the first payment falls in January five years ago.
		pick(YEAR_MONTH, 15, 0); // the years run from 20 years back
		tap(huan, R.id.calc_tqsj);
		// Row 5 counted from the first payment's year is this year, so the prepayment comes 60
		// months after the first payment.
		pick(YEAR_MONTH, 5, 0); // the years run from the first payment's
		return huan;
	}

	@Test
	public void prepaymentInFull() {
		// The full-repayment tab is given no amount.
		CalcHuanActivity huan = prepayment(R.id.calc_yctqhq, "");
		tap(huan, R.id.submit);
		assertEquals("6544.44 元", text(huan, R.id.calc_r_yyhk));
		// the 240th payment, 239 months after the first
		assertEquals((year + 14) + "年12月", text(huan, R.id.calc_r_ywkq));
		assertEquals("392666.43 元", text(huan, R.id.calc_r_yhks)); // 60·M
		// balance after 60 payments B = 1000000(1+r)^60 − M((1+r)^60 − 1)/r = 833056.09
		assertEquals("225722.52 元", text(huan, R.id.calc_r_yhlx)); // 60·M − (1000000 − B)
		assertEquals("836457.74 元", text(huan, R.id.calc_r_gyychke)); // B(1+r)
		assertEquals("341541.55 元", text(huan, R.id.calc_r_jslx)); // 180·M − B(1+r)
		// A full prepayment ends the loan in the prepayment month.
		assertEquals(year + "年1月", text(huan, R.id.calc_r_xdzhhkq));
	}

	@Test
	public void partialPrepaymentShortensTermOrLowersPayment() {
		// 20万 with this month's payment: B' = B − M − 200000 = 626511.65 is left
		CalcHuanActivity huan = prepayment(R.id.calc_bftqhk, "20");
		tap(huan, R.id.submit);
		// Due in the prepayment month: the regular M = 6544.44 plus the 200,000.
		assertEquals("206544.44 元", text(huan, R.id.calc_r_gyychke));
		// 缩短还款期限: at M, B' takes 122 payments; the code spreads it over 121, each
		// B'·r(1+r)^121 / ((1+r)^121 − 1), the last 121 months after the prepayment
		assertEquals("6572.17 元", text(huan, R.id.calc_r_xyqyhke));
		assertEquals("176222.40 元", text(huan, R.id.calc_r_jslx)); // 180·M − 206544.44 − 121·6572.17
		// 121 months after January this year is February ten years on.
		assertEquals((year + 10) + "年2月", text(huan, R.id.calc_r_xdzhhkq));
		// 82万 leaves B' = 6511.65, less than M: it is paid the next month, B'(1+r)
		huan = prepayment(R.id.calc_bftqhk, "82");
		tap(huan, R.id.submit);
		// 6511.65 × (1 + 0.049/12) = 6538.24.
		assertEquals("6538.24 元", text(huan, R.id.calc_r_xyqyhke));

		// 减少月还款额: B' over the remaining 180 months, and the last month stays
		huan = prepayment(R.id.calc_bftqhk, "20");
		tap(huan, R.id.calc_clfs);
		// Row 1 of the handling wheel switches from the default row 0, used above, to 减少月还款额.
		pick(WHEEL, 1);
		tap(huan, R.id.submit);
		// 626511.65 · r(1+r)^180 / ((1+r)^180 − 1).
		assertEquals("4921.84 元", text(huan, R.id.calc_r_xyqyhke));
		assertEquals("85523.77 元", text(huan, R.id.calc_r_jslx)); // 180·M − 206544.44 − 180·4921.84
		assertEquals((year + 14) + "年12月", text(huan, R.id.calc_r_xdzhhkq));
	}

	@Test
	public void prepaymentsThatCannotBeMadeAreRefused() {
		CalcHuanActivity huan = start(CalcHuanActivity.class);
		tap(huan, R.id.calc_bftqhk);
		type(huan, R.id.calc_ykze, "100");
		type(huan, R.id.calc_tqhk, "99");
		tap(huan, R.id.calc_scsj);
		pick(YEAR_MONTH, 19, 5); // June last year
		tap(huan, R.id.calc_tqsj);
		// A prepayment date before the first payment must be refused with a toast.
		pick(YEAR_MONTH, 0, 2); // March last year
		tap(huan, R.id.submit);
		assertEquals("预计提前还款时间与第一次还款时间有矛盾，请查实", ShadowToast.getTextOfLatestToast());

		// December: after 6 payments B(1+r) = 989104.21 is due, less than 99万 + M
		tap(huan, R.id.calc_tqsj);
		// December last year puts the dates in order, so this time the amount check is what
		// refuses the prepayment.
		pick(YEAR_MONTH, 0, 11);
		tap(huan, R.id.submit);
		assertEquals("您的提前还款额已足够还清所欠贷款！", ShadowToast.getTextOfLatestToast());
		// A refused prepayment leaves the result hidden.
		assertEquals(View.GONE, huan.findViewById(R.id.result).getVisibility());
	}

	@Test
	public void taxesFollowRatesAndTiers() {
		CalcShuiActivity shui = start(CalcShuiActivity.class);
		type(shui, R.id.calc_mj, "100");
		tap(shui, R.id.submit);
		// With only calc_mj filled, the error lands on calc_dj.
		assertEquals("不能为空", ((EditText) shui.findViewById(R.id.calc_dj)).getError().toString());

		type(shui, R.id.calc_dj, "9000");
		tap(shui, R.id.submit);
		// 9000 × 100 = 900,000.
		assertEquals("900000.00 元", text(shui, R.id.calc_r_fkzj));
		assertEquals("450.00 元", text(shui, R.id.calc_r_yhs)); // 0.05%
		assertEquals("2700.00 元", text(shui, R.id.calc_r_gzf)); // 0.3%
		assertEquals("13500.00 元", text(shui, R.id.calc_r_qs)); // 1.5% up to 9432 元/㎡
		// The same as 0.3% of 900,000.
		assertEquals("2700.00 元", text(shui, R.id.calc_r_cqsxf));
		assertEquals("500.00 元", text(shui, R.id.calc_r_mmsxf)); // up to 120 ㎡

		shui = start(CalcShuiActivity.class);
		type(shui, R.id.calc_dj, "20000");
		type(shui, R.id.calc_mj, "150");
		tap(shui, R.id.submit);
		assertEquals("3000000.00 元", text(shui, R.id.calc_r_fkzj));
		assertEquals("90000.00 元", text(shui, R.id.calc_r_qs)); // 3% above 9432 元/㎡
		// 150 ㎡ is past the 120 ㎡ tier, so the fee moves to the next step.
		assertEquals("1500.00 元", text(shui, R.id.calc_r_mmsxf)); // up to 5000 ㎡

		shui = start(CalcShuiActivity.class);
		// A lone "." is not a number, so the calculator shows a toast instead of field errors.
		type(shui, R.id.calc_dj, ".");
		type(shui, R.id.calc_mj, "100");
		tap(shui, R.id.submit);
		assertEquals("请输入正确的数字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void capabilityIsSavingsPlusTheLoanTheSurplusRepays() {
		CalcGuActivity gu = start(CalcGuActivity.class);
		assertEquals("深圳", text(gu, R.id.calc_cs));
		// 50万 in savings, 5000 in monthly expenses and 100 ㎡ to buy, with calc_jtys still empty.
		type(gu, R.id.calc_cyxj, "50");
		type(gu, R.id.calc_myzc, "5000");
		type(gu, R.id.calc_gmmj, "100");
		tap(gu, R.id.submit);
		assertEquals("不能为空", ((EditText) gu.findViewById(R.id.calc_jtys)).getError().toString());

		type(gu, R.id.calc_jtys, "20000");
		tap(gu, R.id.submit);
		// 500000 + 15000·((1+r)^240 − 1) / (r(1+r)^240)
		assertEquals("2792021.76 元", text(gu, R.id.calc_r_kgzj));
		// 2792021.76 divided by 100 ㎡, shown to two decimals.
		assertEquals("27920.22 元/平米", text(gu, R.id.calc_r_kgdj));
	}

	@Test
	public void providentFundLimit() {
		CalcChaActivity cha = start(CalcChaActivity.class);
		type(cha, R.id.calc_gjjgryjc, "30");
		type(cha, R.id.calc_grjcbl, "10");
		type(cha, R.id.calc_pgjzhsjgfk, "150");
		tap(cha, R.id.submit);
		// 30 / 10% = 300 a month
		assertEquals("家庭月收入低于400，不符合贷款条件", ShadowToast.getTextOfLatestToast());
		// The income check stops the calculation, so the result stays hidden.
		assertEquals(View.GONE, cha.findViewById(R.id.result).getVisibility());

		// 120 / 10% = 1200 a month: the 800 above the floor repays, at 3.25% over 240 months,
		// 800 / 56.72 per 万 = 14.1万
		type(cha, R.id.calc_gjjgryjc, "120");
		tap(cha, R.id.submit);
		assertEquals("14.00 万元", text(cha, R.id.calc_r_dked));

		// 1200 at 12% is 10,000 a month, well above the floor, so a cap rather than the income
		// sets the limit.
		type(cha, R.id.calc_gjjgryjc, "1200");
		type(cha, R.id.calc_grjcbl, "12");
		tap(cha, R.id.calc_xydj);
		pick(WHEEL, 2);
		assertEquals("A级", text(cha, R.id.calc_xydj));
		tap(cha, R.id.submit);
		// the 80万 cap × 0.8 for A级, under 150万 × 0.8 for 首套普通住房
		assertEquals("64.00 万元", text(cha, R.id.calc_r_dked));
	}
}
