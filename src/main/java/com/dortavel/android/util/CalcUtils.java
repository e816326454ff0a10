/*
 * Loads the calculators' option lists and rate tables from resources once, then turns a rate set,
 * a loan type and a term index into monthly figures. init must run before any other method,
 * because getMonthValue reads the years array and getRate reads the rates list that init builds.
 * The calc methods turn the daiTime index into months and an annual rate through getMonthValue and
 * getRate, then apply the annuity or the equal-principal formula. A rate lookup scans a set's
 * bands in stored order, so the first band whose term limit covers the months wins.
 */
package com.dortavel.android.util;

import android.content.Context;
import android.content.res.Resources;

import com.dortavel.android.R;
import com.dortavel.android.domain.KeyNameItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calculators' lists and loan formulas. The lists come from res/values/calc.xml; init fills
 * them once, from DortaVelApp.
 */
public class CalcUtils {

	/** One set of benchmark rates: an annual rate per loan type and term band. */
	public static class MorgageRates {
		String name;
		// Each band: {loan type, longest term in months (0 = no limit), annual rate as a fraction},
		// a type's bands from the shortest term up.
		List<double[]> bands = new ArrayList<double[]>();

		MorgageRates(String name) {
			this.name = name;
		}

		/**
		 * Returns the first matching band in list order, so a type's bands must be stored shortest
		 * term first. With {0, 60, a} before {0, 0, b}, 240 months skips the first (240 > 60) and
		 * takes b from the unbounded second. When no band matches, it throws instead of falling
		 * back to a default.
		 */
		double getRate(int type, int months) {
			for (double[] band : bands) {
				if (band[0] == type && (band[1] == 0 || months <= band[1])) {
					return band[2];
				}
			}
			throw new IllegalArgumentException("no rate for loan type " + type + " in " + name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static List<String> daiType; // 贷款类别
	public static List<String> daiTime; // 按揭年限
	public static List<MorgageRates> rates; // 利率类型
	public static List<String> adjustType; // 提前还款处理方式
	public static List<KeyNameItem> houseType; // 房屋性质, key: share of the price a loan may cover
	public static List<KeyNameItem> creditRate; // 信用等级, key: factor on the loan limit

	/**
	 * Filled by init; getMonthValue indexes it by the same position as daiTime, so the two stay
	 * aligned and an index past the end throws.
	 */
	private static int[] years; // daiTime's terms in years

	public static void init(Context context) {
		Resources res = context.getResources();
		daiType = Arrays.asList(res.getStringArray(R.array.calc_dai_type));
		adjustType = Arrays.asList(res.getStringArray(R.array.calc_adjust_type));

		years = res.getIntArray(R.array.calc_dai_years);
		daiTime = new ArrayList<String>();
		for (int y : years) {
			// For y = 20 the label is "20年(240期)".
			daiTime.add(String.format("%d年(%d期)", y, y * 12));
		}

		houseType = keyNameItems(res, R.array.calc_house_type_keys, R.array.calc_house_type);
		creditRate = keyNameItems(res, R.array.calc_credit_rate_keys, R.array.calc_credit_rate);

		rates = new ArrayList<MorgageRates>();
		for (String name : res.getStringArray(R.array.calc_rate_names)) {
			rates.add(new MorgageRates(name));
		}
		// Each row: rate set, loan type, longest term in months, annual rate in percent.
		for (String row : res.getStringArray(R.array.calc_rate_bands)) {
			// Fields are split on any run of whitespace after trimming, and the percent is divided
			// by 100, so "4.90" is stored as 0.049. f[0] must be a valid index into rates, so
			// every set a band names must also appear in calc_rate_names.
			String[] f = row.trim().split("\\s+");
			rates.get(Integer.parseInt(f[0])).bands.add(new double[] {
					Integer.parseInt(f[1]), Integer.parseInt(f[2]), Double.parseDouble(f[3]) / 100D });
		}
	}

	/**
	 * Pairs keys and names by position. The names array sets the length, so a keys array shorter
	 * than names throws, and extra keys are ignored.
	 */
	private static List<KeyNameItem> keyNameItems(Resources res, int keysId, int namesId) {
		String[] keys = res.getStringArray(keysId);
		String[] names = res.getStringArray(namesId);
		List<KeyNameItem> list = new ArrayList<KeyNameItem>();
		for (int i = 0; i < names.length; i++) {
			list.add(new KeyNameItem(keys[i], names[i]));
		}
		return list;
	}

	/** The number of months of the term at daiTime's index. */
	public static int getMonthValue(int time) {
		return years[time] * 12;
	}

	/** The annual rate as a fraction (0.049 for 4.90%). */
	public static double getRate(int rate, int type, int time) {
		return rates.get(rate).getRate(type, getMonthValue(time));
	}

	/** The annual rate as text, e.g. "4.90%". */
	public static String getPercentRateStr(int rate, int type, int time) {
		return String.format("%.2f%%", getRate(rate, type, time) * 100D);
	}

	/** 等额本息: the same payment every month, P·r(1+r)^n / ((1+r)^n − 1), r the monthly rate. */
	public static List<Double> calcDEBX(double total, int rate, int time, int type) {
		int n = getMonthValue(time);
		// The monthly rate is the annual fraction over 12, e.g. 0.049 / 12 ≈ 0.0040833.
		double r = getRate(rate, type, time) / 12D;
		double p = Math.pow(1 + r, n);
		// For 1,000,000 over 240 months at 4.90% this comes to about 6544.44, and every one of the
		// n entries is that same value.
		double pay = total * r * p / (p - 1);
		List<Double> list = new ArrayList<Double>();
		for (int i = 0; i < n; i++) {
			list.add(pay);
		}
		return list;
	}

	/** 等额本金: each month total/n of the principal plus the month's interest on what is left. */
	public static List<Double> calcDEBJ(double total, int rate, int time, int type) {
		int n = getMonthValue(time);
		double r = getRate(rate, type, time) / 12D;
		double principal = total / n;
		List<Double> list = new ArrayList<Double>();
		for (int i = 0; i < n; i++) {
			// Month i (counted from 0) pays interest only on the principal still owed after i
			// repayments, so each payment is principal·r lower than the one before. For 1,000,000
			// over 240 months at 4.90%, month 1 is 4166.67 + 4083.33 = 8250.00 and month 240 is
			// 4166.67 + 17.01 = 4183.68.
			list.add(principal + (total - principal * i) * r);
		}
		return list;
	}

	/**
	 * The total price one can afford: the savings plus the commercial loan (latest rate set) that
	 * the monthly income left after expenses repays over the term at daiTime's index.
	 */
	public static double calcCapability(double income, double expense, double saving, int time) {
		int n = getMonthValue(time);
		// Rate set index 3 and loan type 0 are fixed here, so the rates list must hold at least
		// four sets.
		double r = getRate(3, 0, time) / 12D;
		double p = Math.pow(1 + r, n);
		// A negative surplus counts as zero, so the result never falls below the savings.
		double pay = Math.max(income - expense, 0);
		// Present value of n payments of pay at rate r. For example, 15000 a month over 240 months
		// at 4.90% is about 2,292,021.76, and with 500,000 savings the result is 2,792,021.76.
		return saving + pay * (p - 1) / (r * p);
	}
}
